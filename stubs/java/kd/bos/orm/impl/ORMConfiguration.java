/* Stand-in for the outside platform: the ORM's own lookup of entity types. It belongs to a later job. */
package kd.bos.orm.impl;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public final class ORMConfiguration {

    private ORMConfiguration() {
    }

    /** {@code cache}: types already read, or null for none. */
    public static IDataEntityType innerGetDataEntityType(String entityName, Map<String, IDataEntityType> cache) {
        throw new UnsupportedOperationException("issue 4: ORM entity type of " + entityName);
    }
}
