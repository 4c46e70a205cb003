/*
 * Stand-in for the outside platform: entity-level reads through the metadata (entity types, new objects, queries
 * by filter). The reads belong to a later job.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** The type of an entity, or of one of its entries when given as {@code entity.entry}. */
    public IDataEntityType getDataEntityType(String entityName) {
        throw new UnsupportedOperationException("issue 4: ORM entity type of " + entityName);
    }

    public DynamicObject newDynamicObject(String entityName) {
        throw new UnsupportedOperationException("issue 4: ORM new object of " + entityName);
    }

    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 4: ORM queryOne on " + entityName);
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 4: ORM queryOne on " + entityName);
    }

    /** Null filters select every row. */
    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 4: ORM query on " + entityName);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 4: ORM count on " + entityName);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 4: ORM exists on " + entityName);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 4: ORM queryDataSet on " + entityName);
    }

    /** At most {@code top} rows, in {@code orderBy} order (for example {@code "fid asc"}). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        throw new UnsupportedOperationException("issue 4: ORM queryDataSet on " + entityName);
    }
}
