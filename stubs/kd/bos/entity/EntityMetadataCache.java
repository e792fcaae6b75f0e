// Stand-in for the form platform (host): reads the form metadata files (metadata/<name>.json on the class path).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * Builds each entity type from a JSON file on the class path the first time it is asked for, then
 * keeps it for the life of the class. An entity with no file throws IllegalArgumentException.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = CACHE.get(entityName);
        if (type == null) {
            type = load(entityName);
            CACHE.put(entityName, type);
        }
        return type;
    }

    public static boolean exists(String entityName) {
        return CACHE.containsKey(entityName) || EntityMetadataCache.class.getResource("/metadata/" + entityName + ".json") != null;
    }

    private static MainEntityType load(String entityName) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entityName + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + entityName);
            }
            JSONObject json = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            MainEntityType main = new MainEntityType(entityName);
            main.setDBRouteKey(json.getString("dbRouteKey") == null ? "qmc" : json.getString("dbRouteKey"));
            for (String key : new String[]{"plugins", "listPlugins"}) {
                JSONArray names = json.getJSONArray(key);
                if (names != null) {
                    (key.equals("plugins") ? main.getPlugins() : main.getListPlugins()).addAll(names.toJavaList(String.class));
                }
            }
            Class<?> pkClass = "string".equals(json.getString("pkType")) ? String.class : Long.class;
            fill(main, main, json, null, pkClass, "fid");
            return main;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void fill(MainEntityType main, EntityType type, JSONObject json, EntityType parent, Class<?> pkClass, String pkAlias) {
        type.setAlias(json.containsKey("alias") ? json.getString("alias") : "t_" + type.getName());
        type.setDisplayName(new LocaleString(json.getString("caption") == null ? type.getName() : json.getString("caption")));
        type.setParent(parent);
        if (parent != null) {
            type.setDBRouteKey(main.getDBRouteKey());
        }
        DynamicProperty id = new DynamicProperty("id", pkClass);
        id.setAlias(pkAlias);
        id.setDefaultValue(pkClass == Long.class ? (Object) 0L : "");
        type.registerProperty(id);
        type.setPrimaryKey("id");
        if (parent != null) {
            DynamicProperty seq = new DynamicProperty("seq", Integer.class);
            seq.setAlias("fseq");
            seq.setDefaultValue(0);
            type.registerProperty(seq);
        }
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            DynamicProperty p = field(type, fields.getJSONObject(i));
            type.registerProperty(p);
            if (p instanceof BasedataProp) {
                DynamicProperty refId = new DynamicProperty(p.getName() + "_id", Long.class);
                refId.setAlias(p.getAlias());
                refId.setFieldType("refid");
                type.registerProperty(refId);
            }
        }
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntityType entry = new EntityType(e.getString("name"));
            entry.setDefaultRows(e.getIntValue("rows"));
            fill(main, entry, e, type, Long.class, parent == null ? "fentryid" : "fdetailid");
            main.getAllEntities().put(entry.getName(), entry);
            type.registerProperty(new EntryProp(entry.getName(), entry));
        }
    }

    private static DynamicProperty field(EntityType owner, JSONObject f) {
        String name = f.getString("name");
        String kind = f.getString("type") == null ? "text" : f.getString("type");
        DynamicProperty p;
        Object def = null;
        switch (kind) {
            case "decimal":
                p = new DynamicProperty(name, BigDecimal.class);
                def = BigDecimal.ZERO;
                break;
            case "integer":
                p = new DynamicProperty(name, Integer.class);
                def = 0;
                break;
            case "long":
            case "bigint":
                p = new DynamicProperty(name, Long.class);
                def = 0L;
                break;
            case "boolean":
                p = new DynamicProperty(name, Boolean.class);
                def = Boolean.FALSE;
                break;
            case "date":
                p = new DynamicProperty(name, Date.class);
                break;
            case "basedata":
                p = new BasedataProp(name, f.getString("base"));
                break;
            case "mulbasedata":
                EntityType item = new EntityType(name);
                DynamicProperty pk = new DynamicProperty("pkid", Long.class);
                pk.setAlias("fpkid");
                pk.setDefaultValue(0L);
                item.registerProperty(pk);
                item.setPrimaryKey("pkid");
                BasedataProp ref = new BasedataProp("fbasedataid", f.getString("base"));
                ref.setAlias("fbasedataid");
                item.registerProperty(ref);
                DynamicProperty refId = new DynamicProperty("fbasedataid_id", Long.class);
                refId.setAlias("fbasedataid");
                refId.setFieldType("refid");
                item.registerProperty(refId);
                p = new MulBasedataProp(name, f.getString("base"), item);
                item.setParent(owner);
                break;
            case "mltext":
                p = new MuliLangTextProp(name);
                ((MuliLangTextProp) p).setGL(f.getBooleanValue("gl"));
                break;
            default:
                p = new DynamicProperty(name, String.class);
        }
        p.setFieldType(kind);
        p.setAlias(f.containsKey("alias") ? f.getString("alias") : ("mulbasedata".equals(kind) ? "t_" + name : "f" + name));
        p.setTableGroup(f.getString("group"));
        if (f.getString("caption") != null) {
            p.setDisplayName(new LocaleString(f.getString("caption")));
        }
        Object given = f.get("default");
        p.setDefaultValue(given != null ? given : def);
        if (given != null && p.getPropertyType() == BigDecimal.class) {
            p.setDefaultValue(new BigDecimal(given.toString()));
        }
        return p;
    }
}
