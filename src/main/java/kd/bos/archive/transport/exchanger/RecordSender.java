package kd.bos.archive.transport.exchanger;

import kd.bos.archive.transport.record.Record;

/**
 * Producer side of a record exchange: queue records, flush batches, signal the end, abort.
 */
public interface RecordSender
{
  public void sendToWriter(Record r);

  public void terminate();

  public void flush();

  public void shutDown();
}
