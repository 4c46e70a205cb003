package kd.bos.archive.transport.record;

/**
 * Row passed between reader and writer through a channel.
 */
public abstract interface Record
{
  public abstract void setPk(Object paramObject);

  public abstract void setPkId(Object paramObject);

  public abstract void setColumn(int paramInt, Object paramObject);
}
