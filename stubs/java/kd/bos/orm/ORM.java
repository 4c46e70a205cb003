/*
 * Stand-in for the outside platform: entity-level reads through the metadata (kd.bos.entity.EntityMetadataCache).
 * A query selects fields of the entity by property name (each comes back under the name as written), filters
 * with QFilters on the entity's own fields (the primary key included) turned into SQL with parameters, and runs
 * on the entity's database route. Fields of entries, and columns kept in a table group's extra table, can't be
 * queried here. Records (DynamicObject) are read whole through kd.bos.data.BusinessDataReader.
 */
package kd.bos.orm;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.ShardingHintContext;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /**
     * The type of an entity, or of one of its entries (or multi-select base data) when given as a path
     * {@code entity.entry[.subentry...]}.
     */
    public IDataEntityType getDataEntityType(String entityName) {
        String[] path = entityName.split("\\.");
        IDataEntityType type = EntityMetadataCache.getDataEntityType(path[0]);
        for (int i = 1; i < path.length; i++) {
            IDataEntityProperty property = find(type, path[i]);
            if (!(property instanceof ICollectionProperty)) {
                throw new EntityNotExistsException("Entity " + entityName + " does not exist: " + type.getName()
                        + " has no entry " + path[i]);
            }
            type = ((ICollectionProperty) property).getItemType();
        }
        return type;
    }

    /** A new record of an entity, or a new row of one of its entries ({@code entity.entry}). */
    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject((DynamicObjectType) getDataEntityType(entityName));
    }

    /** The first matching record, or null. */
    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The whole record here, whatever fields are selected. */
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return queryOne(entityName, filters);
    }

    /** Whole matching records (kd.bos.data.BusinessDataReader), by primary key. Null filters select every row. */
    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        DynamicObjectType type = (DynamicObjectType) getDataEntityType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(Arrays.asList(BusinessDataReader.load(primaryKeys("ORM#query", entityName, filters).toArray(),
                type, Boolean.TRUE)));
        return result;
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return primaryKeys(algoKey, entityName, filters).size();
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return count("ORM#exists", entityName, filters) > 0;
    }

    private List<Object> primaryKeys(String algoKey, String entityName, QFilter[] filters) {
        String pk = getDataEntityType(entityName).getPrimaryKey().getName();
        List<Object> pks = new ArrayList<>();
        try (DataSet rows = queryDataSet(algoKey, entityName, pk, filters, pk, -1)) {
            rows.forEach(row -> pks.add(row.get(0)));
        }
        return pks;
    }

    /** {@code selectFields}: property names separated by commas. Null filters select every row. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    /**
     * At most {@code top} rows (a negative top: all), in {@code orderBy} order: property names separated by
     * commas, each optionally followed by asc or desc (for example {@code "id asc"}).
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        IDataEntityType type = getDataEntityType(entityName);
        if (type.getParent() != null) {
            throw new UnsupportedOperationException("ORM query on the entry " + entityName + ": only entities here");
        }
        StringJoiner select = new StringJoiner(", ");
        for (String field : selectFields.split(",")) {
            String name = field.trim();
            select.add(column(type, name) + " \"" + name + "\"");
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("/*dialect*/select ").append(select).append(" from ")
                .append(ShardingHintContext.tableFor(DBRoute.of(type.getDBRouteKey()), type.getAlias()))
                .append(where(type, filters, params));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            StringJoiner order = new StringJoiner(", ");
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                String direction = words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "asc";
                if (words.length > 2 || !(direction.equals("asc") || direction.equals("desc"))) {
                    throw new IllegalArgumentException("ORM order by: can't read \"" + item.trim() + "\"");
                }
                order.add(column(type, words[0]) + " " + direction);
            }
            sql.append(" order by ").append(order);
        }
        if (top >= 0) {
            sql.append(" limit ").append(top);
        }
        return DB.queryDataSet(algoKey, DBRoute.of(type.getDBRouteKey()), sql.toString(), params.toArray());
    }

    /** The filters joined by AND, as {@code " where ..."}, or "" for none. */
    private static String where(IDataEntityType type, QFilter[] filters, List<Object> params) {
        StringJoiner where = new StringJoiner(" and ");
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    where.add(toSql(type, filter, params));
                }
            }
        }
        return where.length() == 0 ? "" : " where " + where;
    }

    /** The filter and those joined to it, left to right. */
    private static String toSql(IDataEntityType type, QFilter filter, List<Object> params) {
        String sql = condition(type, filter, params);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            sql = "(" + sql + (nest.isAnd() ? " and " : " or ") + toSql(type, nest.getFilter(), params) + ")";
        }
        return sql;
    }

    private static String condition(IDataEntityType type, QFilter filter, List<Object> params) {
        String column = column(type, filter.getProperty());
        String cp = filter.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Object value = filter.getValue();
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
                params.add(value);
                return "(" + column + " " + cp + " ?)";
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return cp.equals("in") ? "(1 = 0)" : "(1 = 1)";
                }
                StringJoiner marks = new StringJoiner(",", "(", ")");
                for (Object v : values) {
                    marks.add("?");
                    params.add(v);
                }
                return "(" + column + " " + cp + " " + marks + ")";
            case "is null":
            case "is not null":
                return "(" + column + " " + cp + ")";
            default:
                throw new IllegalArgumentException("QFilter: unknown compare \"" + filter.getCP() + "\" on "
                        + filter.getProperty());
        }
    }

    /** The values of an in-list: a collection, an array, or one value. */
    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    /** The column of one of the entity's own fields, by property name. */
    private static String column(IDataEntityType type, String name) {
        IDataEntityProperty property = find(type, name);
        if (property == null || property instanceof ICollectionProperty || property.getAlias() == null
                || property.getAlias().trim().isEmpty()) {
            throw new IllegalArgumentException("ORM: " + type.getName() + " has no field " + name
                    + " with a column of its own");
        }
        if (property.getTableGroup() != null && !property.getTableGroup().isEmpty()) {
            throw new UnsupportedOperationException("ORM: the field " + name + " of " + type.getName()
                    + " is in a table group's table, which queries here don't join");
        }
        return property.getAlias();
    }

    private static IDataEntityProperty find(IDataEntityType type, String name) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }
}
