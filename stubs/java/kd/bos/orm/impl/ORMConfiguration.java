/* Stand-in for the outside platform: the ORM's own lookup of entity types, from the entity metadata. */
package kd.bos.orm.impl;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

public final class ORMConfiguration {

    private ORMConfiguration() {
    }

    /** {@code cache}: types already read, which the one read here joins; or null for none. */
    public static IDataEntityType innerGetDataEntityType(String entityName, Map<String, IDataEntityType> cache) {
        if (cache == null) {
            return EntityMetadataCache.getDataEntityType(entityName);
        }
        return cache.computeIfAbsent(entityName, EntityMetadataCache::getDataEntityType);
    }
}
