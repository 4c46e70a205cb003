/* Stand-in for the outside platform: a property with a plain value in one column, such as a primary key. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private final Class<?> propertyType;

    public DynamicSimpleProperty(String name, String alias, Class<?> propertyType, String tableGroup) {
        super(name, alias, tableGroup);
        this.propertyType = propertyType;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }
}
