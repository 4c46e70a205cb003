/*
 * Stand-in for the outside platform: the entity type of a DynamicObject. The metadata that makes one belongs to
 * a later job.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DynamicObjectType implements IDataEntityType {
}
