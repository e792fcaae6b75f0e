// Stand-in for the form platform (host): the in-memory data store behind the service helpers (preset data from data/<entity>.json).
package kd.bos.servicehelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class StandInStore {
    /**
     * All records live in this process only and are lost when it ends, unlike the platform's
     * database.
     */
    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Empties the store; preset data is read again on next use. */
    public static synchronized void clear() {
        DATA.clear();
    }

    static synchronized Map<Object, DynamicObject> table(String entity) {
        Map<Object, DynamicObject> table = DATA.get(entity);
        if (table == null) {
            table = new LinkedHashMap<>();
            DATA.put(entity, table);
            InputStream in = StandInStore.class.getResourceAsStream("/data/" + entity + ".json");
            if (in != null) {
                try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
                    JSONArray records = JSON.parseArray(scanner.useDelimiter("\\A").next());
                    MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                    for (int i = 0; i < records.size(); i++) {
                        DynamicObject obj = fromJson(type, records.getJSONObject(i));
                        table.put(obj.getPkValue(), obj);
                    }
                }
            }
        }
        return table;
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : json.keySet()) {
            DynamicProperty p = type.getProperty(key);
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                JSONArray rows = json.getJSONArray(key);
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(key);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = fromJson(((EntryProp) p).getDynamicCollectionItemPropertyType(), rows.getJSONObject(i));
                    row.set("seq", i + 1);
                    coll.add(row);
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(key);
                for (Object pk : json.getJSONArray(key)) {
                    coll.addNew().set("fbasedataid", pk);
                }
            } else {
                obj.set(key, json.get(key));
            }
        }
        return obj;
    }

    /** Stores copies of the objects, giving new ids to objects and rows that have none. */
    public static synchronized Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            assignIds(obj);
            table(obj.getDataEntityType().getName()).put(obj.getPkValue(), copy(obj));
        }
        return objects;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk) || "".equals(pk)) {
            obj.set(obj.getDataEntityType().getPrimaryKey().getName(), nextId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (!(p instanceof MulBasedataProp) && row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(pk);
    }

    /** A deep copy: entry rows are copied, referenced base data is shared, as the store holds it now. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject obj = new DynamicObject(src.getDataEntityType());
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            if ("refid".equals(((DynamicProperty) p).getFieldType())) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection to = obj.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : src.getDynamicObjectCollection(p.getName())) {
                    to.add(copy(row));
                }
            } else {
                Object value = src.get(p.getName());
                DynamicObject stored = p instanceof BasedataProp && value != null ? find(((BasedataProp) p).getBaseEntityId(), value) : null;
                obj.set(p.getName(), stored != null ? stored : value);
            }
        }
        return obj;
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        DynamicObject obj = table(entity).get(pk);
        if (obj == null && pk != null) {
            for (Map.Entry<Object, DynamicObject> e : table(entity).entrySet()) {
                if (e.getKey().toString().equals(pk.toString())) {
                    obj = e.getValue();
                }
            }
        }
        return obj;
    }

    /** The stored records that have at least one (joined) row matching all filters, as copies. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (QFilter f : nonNull(filters)) {
            paths.addAll(f.collectProperties());
        }
        for (DynamicObject obj : table(entity).values()) {
            for (Map<String, DynamicObject> ctx : joinRows(obj, paths)) {
                if (matches(obj, ctx, filters)) {
                    result.add(copy(obj));
                    break;
                }
            }
        }
        sort(result, orderBy);
        return result;
    }

    /** Flat rows, one per matching joined row, keyed by the selector text. */
    public static synchronized DynamicObjectCollection query(String entity, String selectors, QFilter[] filters, String orderBy) {
        List<String> keys = new ArrayList<>();
        for (String s : selectors.split(",")) {
            if (!s.trim().isEmpty()) {
                // Each selector's text, any alias clause included, becomes a column name as
                // written, while the platform reads 'x as y' as a column named y.
                keys.add(s.trim());
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String key : keys) {
            rowType.registerProperty(new DynamicProperty(key, Object.class));
        }
        List<String> paths = new ArrayList<>(keys);
        for (QFilter f : nonNull(filters)) {
            paths.addAll(f.collectProperties());
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            for (Map<String, DynamicObject> ctx : joinRows(obj, paths)) {
                if (matches(obj, ctx, filters)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String key : keys) {
                        Object v = resolve(obj, ctx, key);
                        row.set(key, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                    rows.add(row);
                }
            }
        }
        sort(rows, orderBy);
        return new DynamicObjectCollection(rowType, null, rows);
    }

    private static QFilter[] nonNull(QFilter[] filters) {
        return filters == null ? new QFilter[0] : filters;
    }

    private static boolean matches(DynamicObject obj, Map<String, DynamicObject> ctx, QFilter[] filters) {
        for (QFilter f : nonNull(filters)) {
            if (f != null && !f.test(path -> resolve(obj, ctx, path))) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        // Only the first field and its direction are used, while the platform sorts by every
        // listed field.
        String[] parts = orderBy.trim().split("\\s+");
        Comparator<DynamicObject> cmp = Comparator.comparing(o -> (Comparable) plainValue(o, parts[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
        rows.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? cmp.reversed() : cmp);
    }

    private static Object plainValue(DynamicObject o, String path) {
        Object v = o.containsProperty(path) ? o.get(path) : resolve(o, new HashMap<>(), path);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The entries that a path passes through, by name. */
    private static void entriesOf(MainEntityType main, String path, Collection<String> into) {
        DynamicObjectType type = main;
        for (String seg : path.split("\\.")) {
            DynamicProperty p = type.getProperty(seg);
            EntityType entry = main.getAllEntities().get(seg);
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                type = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            } else if (p == null && entry != null && entry != main) {
                type = entry;
            } else {
                continue;
            }
            for (DynamicObjectType t = type; t != null && t != main; t = (DynamicObjectType) t.getParent()) {
                if (!into.contains(t.getName())) {
                    into.add(t.getName());
                }
            }
        }
    }

    private static List<Map<String, DynamicObject>> joinRows(DynamicObject obj, List<String> paths) {
        MainEntityType main = (MainEntityType) obj.getDataEntityType();
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            entriesOf(main, path, entries);
        }
        entries.sort(Comparator.comparingInt(e -> depth(main.getAllEntities().get(e))));
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new HashMap<>());
        for (String entry : entries) {
            DynamicObjectType parent = (DynamicObjectType) main.getAllEntities().get(entry).getParent();
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                DynamicObject owner = parent == main ? obj : ctx.get(parent.getName());
                List<DynamicObject> rows = owner == null ? new ArrayList<>() : owner.getDynamicObjectCollection(entry);
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(entry, null);
                    next.add(c);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(entry, row);
                    next.add(c);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    private static int depth(DynamicObjectType t) {
        int d = 0;
        for (; t != null; t = (DynamicObjectType) t.getParent()) {
            d++;
        }
        return d;
    }

    /** The value of a dotted path on a record, entries read from the joined row. */
    public static Object resolve(DynamicObject obj, Map<String, DynamicObject> ctx, String path) {
        MainEntityType main = (MainEntityType) obj.getDataEntityType();
        DynamicObject cur = obj;
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            DynamicProperty p = cur.getDataEntityType().getProperty(seg);
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp) || p == null && main.getAllEntities().containsKey(seg)) {
                cur = ctx.get(seg);
                if (cur == null) {
                    return null;
                }
                continue;
            }
            if (p == null) {
                return null;
            }
            Object v = cur.get(seg);
            if (i == segs.length - 1) {
                return v;
            }
            if (!(v instanceof DynamicObject)) {
                return null;
            }
            cur = (DynamicObject) v;
        }
        return cur;
    }
}
