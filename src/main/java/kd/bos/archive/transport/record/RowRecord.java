package kd.bos.archive.transport.record;

import kd.bos.id.ID;

/**
 * Holds one transferred row as a fixed-size column array plus its primary key, key id and a
 * position index, and builds parameter arrays from them.
 */
public class RowRecord
  implements Record
{
  private Object pk;
  private Object pkId;
  /**
   * Stays -1 until setIndex is called.
   */
  private long index = -1L;
  private Object[] columns;

  public RowRecord(int n)
  {
    this.columns = new Object[n];
  }

  public void setPk(Object obj)
  {
    this.pk = obj;
  }

  public void setPkId(Object pkId)
  {
    this.pkId = pkId;
  }

  public void setColumn(int i, Object obj)
  {
    // i must be below the width given to the constructor, or the array access throws.
    this.columns[i] = obj;
  }

  public Object getPk()
  {
    return this.pk;
  }

  public Object getPkId()
  {
    return this.pkId;
  }

  public long getIndex()
  {
    return this.index;
  }

  public void setIndex(long index)
  {
    this.index = index;
  }

  public Object[] getColumns() {
    return this.columns;
  }

  /**
   * Returns the key, then the index, e.g. {pk, -1} before any index is set.
   */
  public Object[] getPkAndIndex()
  {
    return new Object[] { this.pk, Long.valueOf(this.index) };
  }

  public Object[] getNewIdAndPk(long taskId)
  {
    return new Object[] { Long.valueOf(ID.genLongId()), Long.valueOf(taskId), this.pk };
  }
}
