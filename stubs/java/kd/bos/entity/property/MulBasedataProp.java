/*
 * Stand-in for the outside platform (loaded by name): a multi-select base data field, whose selections are rows
 * of a table of their own, linked to the record by the record's primary key column.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, IDataEntityType itemType) {
        super(name, itemType);
    }
}
