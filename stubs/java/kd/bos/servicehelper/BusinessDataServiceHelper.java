/*
 * Stand-in for the outside platform (loaded by name): the records of an entity that match filters, read whole
 * (kd.bos.orm.ORM), whatever fields are selected.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().query(entityName, filters).toArray(new DynamicObject[0]);
    }
}
