// Host stand-in: a record that holds whatever is set on it, keys ignoring case. A dotted name
// reads through a reference ("form.number"), and an entry row's seq is its index + 1.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    DynamicObjectCollection collection;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if ("seq".equals(key) && collection != null) {
            return collection.indexOf(this) + 1;
        }
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object ref = get(key.substring(0, dot));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(key.substring(dot + 1));
            }
            // a reference held by its pk answers its own id
            return "id".equals(key.substring(dot + 1)) ? ref : null;
        }
        IDataEntityProperty property = type.getProperties().get(key);
        if (property instanceof DynamicProperty && ((DynamicProperty) property).getItemType() != null) {
            return getDynamicObjectCollection(key);
        }
        // A name that is neither set nor a declared entry gives null here; the platform's
        // DynamicObject throws for a property its type does not declare.
        return null;
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name.toLowerCase()) || type.getProperties().get(name) != null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase();
        Object value = values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        IDataEntityProperty property = type.getProperties().get(key);
        DynamicObjectType itemType = property instanceof DynamicProperty ? ((DynamicProperty) property).getItemType() : null;
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType == null ? new DynamicObjectType(key) : itemType, this);
        values.put(key, rows);
        return rows;
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(values.keySet());
    }

    public Object getPkValue() {
        // The pk is always read from the field named id here, whereas the platform reads the
        // primary key property its type declares.
        return get("id");
    }

    /** A copy whose entries are copied too; references stay shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(key);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            } else {
                copy.values.put(key, value);
            }
        });
        return copy;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
