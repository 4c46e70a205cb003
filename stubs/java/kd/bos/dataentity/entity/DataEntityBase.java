/* Stand-in for the outside platform: the base of the platform's data entities, which have a primary key value. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
