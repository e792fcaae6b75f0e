// Stand-in for the form platform (host): a record whose values are kept by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            Object def = ((DynamicProperty) p).getDefaultValue();
            if (def instanceof java.util.Date) {
                def = new java.util.Date();
            }
            if (def != null) {
                values.put(p.getName(), def);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p instanceof EntryProp && !values.containsKey(name)) {
            values.put(name, new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this));
        }
        if (p != null && "refid".equals(p.getFieldType())) {
            DynamicObject ref = (DynamicObject) values.get(name.substring(0, name.length() - 3));
            return ref == null ? 0L : ref.getPkValue();
        }
        if (p == null && !values.containsKey(name)) {
            throw new IllegalArgumentException("no property " + name + " on " + type.getName());
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p != null && "refid".equals(p.getFieldType())) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        if (p == null) {
            throw new IllegalArgumentException("no property " + name + " on " + type.getName());
        }
        if (p instanceof MulBasedataProp && value instanceof Object[]) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), this);
            for (Object pk : (Object[]) value) {
                rows.addNew().set("fbasedataid", pk);
            }
            value = rows;
        }
        values.put(name, convert(p, value));
    }

    private static Object convert(DynamicProperty p, Object value) {
        if (value == null) {
            return null;
        }
        if (p instanceof BasedataProp && !(value instanceof DynamicObject)) {
            if ("".equals(value) || Long.valueOf(0L).equals(value)) {
                return null;
            }
            return BusinessDataServiceHelper.loadSingleFromCache(value, ((BasedataProp) p).getBaseEntityId());
        }
        if (p instanceof MuliLangTextProp && value instanceof String) {
            return new LocaleString((String) value);
        }
        Class<?> t = p.getPropertyType();
        if (t == BigDecimal.class && !(value instanceof BigDecimal)) {
            String s = value.toString().trim();
            return s.isEmpty() ? null : new BigDecimal(s);
        }
        if (t == Long.class && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (t == Long.class && value instanceof String && !((String) value).isEmpty()) {
            return Long.valueOf((String) value);
        }
        if (t == Integer.class && value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (t == Boolean.class && value instanceof String) {
            return Boolean.valueOf((String) value);
        }
        if (t == String.class && !(value instanceof String)) {
            return value.toString();
        }
        return value;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : get(type.getPrimaryKey().getName());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
