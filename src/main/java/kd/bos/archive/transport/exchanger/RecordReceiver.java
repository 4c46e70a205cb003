package kd.bos.archive.transport.exchanger;

import kd.bos.archive.transport.record.Record;

/**
 * Reading side of an exchanger.
 */
public abstract interface RecordReceiver
{
  /**
   * Returns the next record, or null once the stream is terminated.
   */
  public abstract Record getFromReader();

  public abstract void shutDown();

  public abstract void receive();
}
