package kd.bos.archive.transport.exchanger;

import kd.bos.archive.transport.record.Record;

/**
 * Writing side of an exchanger.
 */
public abstract interface RecordSender
{
  public abstract void sendToWriter(Record paramRecord);

  /**
   * Ends the stream after any buffered records are sent.
   */
  public abstract void terminate();

  public abstract void flush();

  public abstract void shutDown();
}
