/*
 * Stand-in for the outside platform: the type of an entity's records, or of the rows of one of its entries: name,
 * table (the alias), database route, primary key and properties, as the entity's definition gives them
 * (kd.bos.entity.EntityMetadataCache reads the definitions). The primary key is also the first property.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final String alias;
    private final String dbRouteKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private ISimpleProperty primaryKey;
    private IDataEntityType parent;

    public DynamicObjectType(String name, String alias, String dbRouteKey) {
        this.name = name;
        this.alias = alias;
        this.dbRouteKey = dbRouteKey;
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
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Sets the primary key and adds it to the properties. */
    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
        properties.add(primaryKey);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
    }

    @Override
    public String toString() {
        return name + "(" + alias + ")";
    }
}
