/*
 * Abstract record queue between reader and writer. The public push and pull methods delegate to
 * the protected hooks that subclasses implement, and capacity is kept for those subclasses to
 * enforce.
 */
package kd.bos.archive.transport.channel;

import java.util.Collection;

import kd.bos.archive.transport.record.Record;
import kd.bos.archive.transport.record.TerminateRecord;

public abstract class Channel {

	protected int capacity;
	
	public Channel(int capacity) {
		this.capacity = capacity;
	}

	public int getCapacity() {
		return capacity;
	}
	
	public void push(final Record r) {
		doPush(r);
	}

	/**
	 * The terminate record travels through the same doPush as ordinary records, so it reaches the
	 * consumer in order behind them.
	 */
	public void pushTerminate(final TerminateRecord r) {
		doPush(r);
	}

	public void pushAll(final Collection<Record> rs) {
		doPushAll(rs);
	}

	public Record pull(){
		return doPull();
	}

	public void pullAll(final Collection<Record> rs){
		doPullAll(rs);
	}

	protected abstract void doPush(Record r);
	protected abstract void doPushAll(Collection<Record> r);
	protected abstract Record doPull();
	protected abstract void doPullAll(Collection<Record> rs);
	
	public abstract void clear();
}
