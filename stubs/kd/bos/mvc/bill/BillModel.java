// Stand-in for the form platform (host): the model of a bill; setValue fires propertyChanged unless between beginInit and endInit.
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel implements IDataModel {
    /** What the model tells its view: changes and entry rows added or deleted. */
    public interface Listener {
        void propertyChanged(IDataEntityProperty property, ChangeData change);

        void rowsAdded(EntryProp entry, int[] rows);

        void rowsDeleted(EntryProp entry, int[] rows);
    }

    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private Listener listener;

    public BillModel(MainEntityType type) {
        this.type = type;
        this.data = newData();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void createNewData() {
        data = newData();
    }

    /** New data with each entry's default rows; the current organisation creates it. */
    private DynamicObject newData() {
        DynamicObject obj = new DynamicObject(type);
        if (type.getProperty("createorg") instanceof BasedataProp) {
            obj.set("createorg", RequestContext.get().getOrgId());
        }
        for (EntityType entry : type.getAllEntities().values()) {
            if (entry.getParent() == type) {
                for (int i = 0; i < entry.getDefaultRows(); i++) {
                    obj.getDynamicObjectCollection(entry.getName()).addNew().set("seq", i + 1);
                }
            }
        }
        return obj;
    }

    /** Loads the record with this key from the store. */
    public void load(Object pk) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (obj != null) {
            data = obj;
        }
        currentRows.clear();
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The flag is ignored and the same object is returned; the platform's model loads the entry
     * rows first when it is true.
     */
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    public IDataEntityProperty getProperty(String name) {
        return type.getAllFields().get(name);
    }

    private EntityType owner(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("no field " + name + " on " + type.getName());
        }
        return (EntityType) p.getParent();
    }

    private boolean isEntry(DynamicObjectType t) {
        return t != type;
    }

    /** The rows of an entry; a sub-entry's rows are those of the given (or current) parent row. */
    /** The row of an entry at this index. */
    public DynamicObject getEntryEntity(String entryName, int row) {
        return getEntryRowEntity(entryName, row);
    }

    private DynamicObjectCollection rowsOf(String entryName, int parentRow) {
        EntityType entry = type.getAllEntities().get(entryName);
        DynamicObjectType parent = (DynamicObjectType) entry.getParent();
        if (parent == type) {
            return data.getDynamicObjectCollection(entryName);
        }
        DynamicObjectCollection parentRows = getEntryEntity(parent.getName());
        int p = parentRow < 0 ? getEntryCurrentRowIndex(parent.getName()) : parentRow;
        if (p < 0 || p >= parentRows.size()) {
            return new DynamicObjectCollection(entry, null);
        }
        return parentRows.get(p).getDynamicObjectCollection(entryName);
    }

    public DynamicObjectCollection getEntryEntity(String entryName) {
        return rowsOf(entryName, -1);
    }

    public DynamicObject getEntryRowEntity(String entryName, int row) {
        return getEntryRowEntity(entryName, row, -1);
    }

    public DynamicObject getEntryRowEntity(String entryName, int row, int parentRow) {
        DynamicObjectCollection rows = rowsOf(entryName, parentRow);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryCurrentRowIndex(String entryName) {
        Integer row = currentRows.get(entryName);
        return row == null ? 0 : row;
    }

    public void setEntryCurrentRowIndex(String entryName, int row) {
        currentRows.put(entryName, row);
    }

    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    private DynamicObject target(String name, int row, int parentRow) {
        EntityType owner = owner(name);
        if (!isEntry(owner)) {
            return data;
        }
        int r = row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row;
        return getEntryRowEntity(owner.getName(), r, parentRow);
    }

    public Object getValue(String name) {
        return getValue(name, -1, -1);
    }

    public Object getValue(String name, int row) {
        return getValue(name, row, -1);
    }

    public Object getValue(String name, int row, int parentRow) {
        DynamicObject obj = target(name, row, parentRow);
        return obj == null ? null : obj.get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    public void setValue(String name, Object value, int row) {
        setValue(name, value, row, -1);
    }

    public void setValue(String name, Object value, int row, int parentRow) {
        EntityType owner = owner(name);
        int r = isEntry(owner) && row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row;
        DynamicObject obj = target(name, r, parentRow);
        if (obj == null) {
            return;
        }
        Object oldValue = obj.get(name);
        obj.set(name, value);
        Object newValue = obj.get(name);
        if (initDepth == 0 && listener != null && !same(oldValue, newValue)) {
            int p = parentRow;
            DynamicObjectType parent = (DynamicObjectType) owner.getParent();
            if (p < 0 && parent != null && parent != type) {
                p = getEntryCurrentRowIndex(parent.getName());
            }
            listener.propertyChanged(getProperty(name), new ChangeData(isEntry(owner) ? r : 0, p, obj, oldValue, newValue));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if ("".equals(a) && b == null || a == null && "".equals(b)) {
            return true;
        }
        return Objects.equals(a, b);
    }

    private EntryProp entryProp(String entryName) {
        EntityType entry = type.getAllEntities().get(entryName);
        return (EntryProp) ((DynamicObjectType) entry.getParent()).getProperty(entryName);
    }

    public int createNewEntryRow(String entryName) {
        return insertEntryRow(entryName, getEntryRowCount(entryName));
    }

    public int insertEntryRow(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, new DynamicObject(rows.getDynamicObjectType()));
        renumber(rows);
        if (listener != null) {
            listener.rowsAdded(entryProp(entryName), new int[]{at});
        }
        return at;
    }

    public int[] batchCreateNewEntryRow(String entryName, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            added[i] = rows.size() - 1;
        }
        renumber(rows);
        if (listener != null && count > 0) {
            listener.rowsAdded(entryProp(entryName), added);
        }
        return added;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    public void deleteEntryRow(String entryName, int row) {
        deleteEntryRows(entryName, new int[]{row});
    }

    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        if (getEntryCurrentRowIndex(entryName) >= rows.size()) {
            setEntryCurrentRowIndex(entryName, Math.max(0, rows.size() - 1));
        }
        if (listener != null) {
            listener.rowsDeleted(entryProp(entryName), sorted);
        }
    }

    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        setEntryCurrentRowIndex(entryName, 0);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * Here it only renumbers the seq of the given rows; the platform's method refreshes the
     * model's cached rows of the entry.
     */
    public void updateEntryCache(DynamicObjectCollection rows) {
        renumber(rows);
    }

    /**
     * This is empty in this stub; the platform's model writes the current data back to its cache,
     * so changes made straight on the data entity show.
     */
    public void updateCache() {
    }
}
