/*
 * Stand-in for the outside platform: a multi-language text property, whose texts live in the entity's "_l"
 * table.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;

public abstract class DynamicLocaleProperty implements ICollectionProperty {
}
