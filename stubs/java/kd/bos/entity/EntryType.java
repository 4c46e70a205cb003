/* Stand-in for the outside platform: the type of the rows of an entry, kept in a table of their own. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType implements IEntryType {

    public EntryType(String name, String alias, String dbRouteKey) {
        super(name, alias, dbRouteKey);
    }
}
