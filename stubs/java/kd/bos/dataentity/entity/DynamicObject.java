/*
 * Stand-in for the outside platform: one record of an entity, or one row of an entry, its values by property name,
 * following the entity's metadata (kd.bos.entity.EntityMetadataCache). A reference (base data) holds the referenced
 * record's primary key until it is read, when that record is loaded (kd.bos.data.BusinessDataReader); an entry
 * holds its rows. kd.bos.data.BusinessDataReader/Writer read and write records.
 */
package kd.bos.dataentity.entity;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get(type.getPrimaryKey().getName());
    }

    /** Whether the record was read from its table or written to it, so that a save updates its row. */
    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** A text given for a multi-language text property becomes its LocaleString. */
    public void set(String property, Object value) {
        IDataEntityProperty p = property(property);
        if (value instanceof String && p instanceof ISimpleProperty
                && ((ISimpleProperty) p).getPropertyType() == LocaleString.class) {
            value = new LocaleString((String) value);
        }
        values.put(p.getName(), value);
    }

    /** The value as set or read: a reference not yet read is its primary key. */
    public Object get(String property) {
        return values.get(property(property).getName());
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public long getLong(String property) {
        Object value = get(property);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public Date getDate(String property) {
        Object value = get(property);
        return value instanceof Calendar ? ((Calendar) value).getTime() : (Date) value;
    }

    public LocaleString getLocaleString(String property) {
        Object value = get(property);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    /** The referenced record, loaded on first read; null when none is set or it no longer exists. */
    public DynamicObject getDynamicObject(String property) {
        IDataEntityProperty p = property(property);
        Object value = values.get(p.getName());
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value)) {
            return null;
        }
        DynamicObject[] found = BusinessDataReader.load(new Object[]{value},
                ((DynamicComplexProperty) p).getComplexType(), Boolean.TRUE);
        if (found.length == 0) {
            return null;
        }
        values.put(p.getName(), found[0]);
        return found[0];
    }

    /** The rows of an entry; a new record starts with none. */
    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return (DynamicObjectCollection) values.computeIfAbsent(property(property).getName(),
                name -> new DynamicObjectCollection());
    }

    private IDataEntityProperty property(String name) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + name);
    }
}
