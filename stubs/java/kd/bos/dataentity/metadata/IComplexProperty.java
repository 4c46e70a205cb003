/* Stand-in for the outside platform: a property referring to one other record. */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
}
