/*
 * Moves records in batches between a producer and a consumer through a Channel. The sending side
 * collects records in a local list and pushes them as one batch when the list fills or on
 * terminate. The receiving side pulls a whole batch and hands it out one record at a time. A
 * TerminateRecord pushed after the last flush marks the end, and the reader turns it into null.
 */
package kd.bos.archive.transport.exchanger;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.transport.channel.Channel;
import kd.bos.archive.transport.record.Record;
import kd.bos.archive.transport.record.TerminateRecord;

public class BufferedRecordExchanger
  implements RecordSender, RecordReceiver
{
  private int bufferSize;
  private int bufferIndex = 0;

  private final List<Record> buffer;
  private final Channel channel;
  private volatile boolean shutDown = false;

  public BufferedRecordExchanger(Channel channel, boolean isCross)
  {
    this.channel = channel;

    // This is the sending capacity; receive() later overwrites it with the size of each pulled
    // batch.
    this.bufferSize = (isCross ? ArchiveConstant.CROSS_BUFFER_SIZE : ArchiveConstant.BUFFER_SIZE);

    this.buffer = new ArrayList<>(this.bufferSize);
  }

  public Record getFromReader()
  {
    if (this.shutDown) {
    }
    boolean isEmpty = this.bufferIndex >= this.buffer.size();
    if (isEmpty) {
      receive();
    }

    Record r = this.buffer.get(this.bufferIndex);
    this.bufferIndex += 1;
    if ((r instanceof TerminateRecord)) {
      return null;
    }
    return r;
  }

  public void sendToWriter(Record r)
  {
    if (this.shutDown) {
    }
    // With a size of 3, the fourth send flushes the first three records and starts a new batch
    // holding the fourth.
    boolean isFull = this.bufferIndex >= this.bufferSize;
    if (isFull) {
      flush();
    }

    this.buffer.add(r);
    this.bufferIndex += 1;
  }

  public void terminate()
  {
    if (this.shutDown) {
    }
    flush();
    this.channel.pushTerminate(TerminateRecord.get());
  }

  public void flush()
  {
    this.channel.pushAll(this.buffer);
    this.bufferIndex = 0;
    this.buffer.clear();
  }

  public void receive()
  {
    this.channel.pullAll(this.buffer);
    this.bufferIndex = 0;
    this.bufferSize = this.buffer.size();
  }

  public void shutDown()
  {
    this.shutDown = true;
    this.buffer.clear();
    this.channel.clear();
  }
}
