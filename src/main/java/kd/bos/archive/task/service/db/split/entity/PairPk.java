/*
 * Holds two untyped values, headPk and tailPk, set and read through plain accessors;
 * SplitInfo.toList reads both, head first.
 */
package kd.bos.archive.task.service.db.split.entity;

public class PairPk
{
    private Object headPk;
    private Object tailPk;

    public Object getHeadPk() {
        return headPk;
    }

    public void setHeadPk(Object headPk) {
        this.headPk = headPk;
    }

    public Object getTailPk() {
        return tailPk;
    }

    public void setTailPk(Object tailPk) {
        this.tailPk = tailPk;
    }
}
