/* Stand-in for the outside platform: the metadata of one property of an entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The column name. */
    String getAlias();

    /** The extra table the column lives in ({@code <table>_<group>}), or null or empty for the entity's table. */
    String getTableGroup();
}
