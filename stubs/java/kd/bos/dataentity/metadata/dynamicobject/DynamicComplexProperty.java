/*
 * Stand-in for the outside platform: a reference to one record of another entity (base data), kept as that
 * record's primary key in a column of this entity. The referenced type is read from the metadata when first asked.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private final String entityName;

    public DynamicComplexProperty(String name, String alias, String entityName) {
        super(name, alias, null);
        this.entityName = entityName;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
