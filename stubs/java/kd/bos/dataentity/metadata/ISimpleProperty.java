/* Stand-in for the outside platform: a property with a plain value, such as a primary key. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    Class<?> getPropertyType();
}
