package kd.bos.archive.transport.record;

/**
 * End-of-stream marker: one shared instance whose setters ignore their input, so it carries no
 * data and is recognized by its type.
 */
public class TerminateRecord
  implements Record
{
  private static final TerminateRecord SINGLE = new TerminateRecord();

  public static TerminateRecord get()
  {
    return SINGLE;
  }

  public void setPk(Object obj)
  {
  }

  public void setPkId(Object pkId)
  {
  }

  public void setColumn(int i, Object obj)
  {
  }
}
