/* Stand-in for the outside platform: the metadata of an entity or of one of its entries. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    /** The table name. */
    String getAlias();

    ISimpleProperty getPrimaryKey();

    /** The type that holds this entry, or null for an entity. */
    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    String getDBRouteKey();
}
