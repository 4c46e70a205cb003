/*
 * Stand-in for the outside platform: a property holding many rows of another type, such as an entry; it has no
 * column of its own.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private final IDataEntityType itemType;

    public DynamicCollectionProperty(String name, IDataEntityType itemType) {
        super(name, null, null);
        this.itemType = itemType;
    }

    @Override
    public IDataEntityType getItemType() {
        return itemType;
    }
}
