/* Stand-in for the outside platform: the type of an entry, the rows a record holds in a table of their own. */
package kd.bos.dataentity.metadata;

public interface IEntryType extends IDataEntityType {
}
