/* Stand-in for the outside platform: a property holding many items, such as an entry. */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
