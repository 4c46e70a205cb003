package kd.bos.archive.transport.record;

/**
 * One row of an archive transfer, filled by primary key, key id and column index.
 */
public interface Record
{
  public void setPk(Object pk);

  public void setPkId(Object pkId);

  public void setColumn(int i, Object obj);
}
