/*
 * Consumer side of a record exchange: pull batches, read records, abort.
 */
package kd.bos.archive.transport.exchanger;

import kd.bos.archive.transport.record.Record;

public interface RecordReceiver
{
  public Record getFromReader();

  public void shutDown();

  public void receive();
}
