/*
 * Stand-in for the outside platform (loaded by name): reads whole records of an entity by primary key through its
 * metadata: the entity's own columns (those of a table group's extra table aside) and the rows of its entries, each
 * entry's rows in seq order when it has a seq field. A reference holds the referenced primary key until it is read
 * (kd.bos.dataentity.entity.DynamicObject), so the flag that asks for reference data changes nothing here.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** The records of the primary keys that exist, in the order of the keys. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        Map<String, DynamicObject> found = new HashMap<>();
        for (Object[] row : read(type, type.getPrimaryKey().getAlias(), Arrays.asList(pks))) {
            found.put(String.valueOf(row[0]), (DynamicObject) row[1]);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = found.get(String.valueOf(pk));
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The record of the primary key; an IllegalStateException when there is none. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] found = load(new Object[]{pk}, type, Boolean.TRUE);
        if (found.length == 0) {
            throw new IllegalStateException("The data of " + type.getName() + " with primary key " + pk
                    + " does not exist");
        }
        return found[0];
    }

    /** The properties of a type kept in a column of its own table. */
    static List<IDataEntityProperty> columns(IDataEntityType type) {
        List<IDataEntityProperty> columns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof ICollectionProperty) && p.getAlias() != null && !p.getAlias().trim().isEmpty()
                    && (p.getTableGroup() == null || p.getTableGroup().isEmpty())) {
                columns.add(p);
            }
        }
        return columns;
    }

    /** Rows of the type whose keyColumn is one of keys, each as {key, record}, with their entries filled. */
    private static List<Object[]> read(DynamicObjectType type, String keyColumn, List<Object> keys) {
        List<Object[]> rows = new ArrayList<>();
        if (keys.isEmpty()) {
            return rows;
        }
        List<IDataEntityProperty> columns = columns(type);
        StringJoiner select = new StringJoiner(", ");
        columns.forEach(p -> select.add(p.getAlias()));
        IDataEntityProperty seq = type.getProperties().get("seq");
        String sql = "/*dialect*/select " + select + ", " + keyColumn + " from " + type.getAlias() + " where "
                + keyColumn + " in (" + String.join(",", Collections.nCopies(keys.size(), "?")) + ") order by "
                + (seq == null ? "" : seq.getAlias() + ", ") + type.getPrimaryKey().getAlias();
        DB.query(DBRoute.of(type.getDBRouteKey()), sql, keys.toArray(), rs -> {
            while (rs.next()) {
                DynamicObject obj = new DynamicObject(type);
                for (int i = 0; i < columns.size(); i++) {
                    obj.set(columns.get(i).getName(), value(columns.get(i), rs.getObject(i + 1)));
                }
                obj.setFromDatabase(true);
                rows.add(new Object[]{rs.getObject(columns.size() + 1), obj});
            }
            return null;
        });
        List<Object> pks = new ArrayList<>();
        Map<String, DynamicObject> parents = new HashMap<>();
        for (Object[] row : rows) {
            DynamicObject parent = (DynamicObject) row[1];
            pks.add(parent.getPkValue());
            parents.put(String.valueOf(parent.getPkValue()), parent);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                DynamicObjectType item = (DynamicObjectType) ((ICollectionProperty) p).getItemType();
                for (Object[] child : read(item, type.getPrimaryKey().getAlias(), pks)) {
                    parents.get(String.valueOf(child[0])).getDynamicObjectCollection(p.getName())
                            .add((DynamicObject) child[1]);
                }
            }
        }
        return rows;
    }

    private static Object value(IDataEntityProperty p, Object v) {
        if (v == null || !(p instanceof ISimpleProperty)) {
            return v;
        }
        Class<?> type = ((ISimpleProperty) p).getPropertyType();
        if (type == Long.class) {
            return ((Number) v).longValue();
        } else if (type == Integer.class) {
            return ((Number) v).intValue();
        } else if (type == String.class) {
            return v.toString();
        } else if (type == Date.class) {
            return new Date(((Date) v).getTime());
        } else if (type == Boolean.class) {
            return "1".equals(v.toString()) || Boolean.TRUE.equals(v);
        } else if (type == LocaleString.class) {
            return new LocaleString(v.toString());
        }
        return v;
    }
}
