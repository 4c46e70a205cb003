/*
 * Stand-in for the outside platform: what every property of an entity type has: its name, its column (the alias;
 * none for a collection) and the table group whose extra table ({@code <table>_<group>}) holds the column.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;
    private final String tableGroup;

    protected DynamicProperty(String name, String alias, String tableGroup) {
        this.name = name;
        this.alias = alias;
        this.tableGroup = tableGroup;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    @Override
    public String toString() {
        return name;
    }
}
