/*
 * Stand-in for the outside platform (loaded by name): writes whole records of an entity through its metadata. A
 * record read from its table (or written before) updates its row, a new one is inserted, getting a primary key when
 * it has none; so do the rows of its entries. Rows taken out of an entry's list are not deleted (no caller does
 * that). A reference is written as the referenced primary key, a multi-language text as its text. Delete removes
 * records with their entry rows.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public final class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    public static void save(IDataEntityType type, Object[] objs) {
        for (Object obj : objs) {
            write((DynamicObject) obj, null);
        }
    }

    public static void update(IDataEntityType type, Object[] objs) {
        save(type, objs);
    }

    /** Deletes the records of the primary keys, with the rows of their entries. */
    public static void delete(IDataEntityType type, Object[] pks) {
        deleteRows(type, new ArrayList<>(List.of(pks)));
    }

    private static void write(DynamicObject obj, Object parentPk) {
        IDataEntityType type = obj.getDataEntityType();
        String pkName = type.getPrimaryKey().getName();
        Object pk = obj.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || "".equals(pk)) {
            obj.set(pkName, type.getPrimaryKey().getPropertyType() == String.class ? ID.genStringId() : ID.genLongId());
        }
        List<IDataEntityProperty> columns = BusinessDataReader.columns(type);
        List<Object> params = new ArrayList<>();
        StringJoiner names = new StringJoiner(", ");
        StringJoiner sets = new StringJoiner(", ");
        for (IDataEntityProperty p : columns) {
            if (!p.getName().equals(pkName)) {
                names.add(p.getAlias());
                sets.add(p.getAlias() + " = ?");
                params.add(column(obj.get(p.getName())));
            }
        }
        String sql;
        if (obj.isFromDatabase()) {
            sql = "/*dialect*/update " + type.getAlias() + " set " + sets + " where " + type.getPrimaryKey().getAlias()
                    + " = ?";
        } else {
            if (parentPk != null) {
                names.add(type.getParent().getPrimaryKey().getAlias());
                params.add(parentPk);
            }
            names.add(type.getPrimaryKey().getAlias());
            sql = "/*dialect*/insert into " + type.getAlias() + " (" + names + ") values ("
                    + String.join(", ", Collections.nCopies(params.size() + 1, "?")) + ")";
        }
        params.add(obj.getPkValue());
        DB.execute(DBRoute.of(type.getDBRouteKey()), sql, params.toArray());
        obj.setFromDatabase(true);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    write(row, obj.getPkValue());
                }
            }
        }
    }

    private static Object column(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof LocaleString) {
            LocaleString text = (LocaleString) value;
            return text.getLocaleValue() != null ? text.getLocaleValue() : text.getItem("GLang");
        } else if (value instanceof Calendar) {
            return ((Calendar) value).getTime();
        }
        return value;
    }

    private static void deleteRows(IDataEntityType type, List<Object> pks) {
        if (pks.isEmpty()) {
            return;
        }
        String pk = type.getPrimaryKey().getAlias();
        String where = " where " + pk + " in (" + String.join(",", Collections.nCopies(pks.size(), "?")) + ")";
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                IDataEntityType item = ((ICollectionProperty) p).getItemType();
                deleteRows(item, DB.query(DBRoute.of(item.getDBRouteKey()), "/*dialect*/select "
                        + item.getPrimaryKey().getAlias() + " from " + item.getAlias() + where, pks.toArray(), rs -> {
                            List<Object> rows = new ArrayList<>();
                            while (rs.next()) {
                                rows.add(rs.getObject(1));
                            }
                            return rows;
                        }));
            }
        }
        DB.execute(DBRoute.of(type.getDBRouteKey()), "/*dialect*/delete from " + type.getAlias() + where, pks.toArray());
    }
}
