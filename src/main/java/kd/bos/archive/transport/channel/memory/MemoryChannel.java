package kd.bos.archive.transport.channel.memory;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.exception.ArchiveException;
import kd.bos.archive.transport.channel.Channel;
import kd.bos.archive.transport.record.Record;

/**
 * Bounded in-memory FIFO between one reader thread and one writer thread. Pushing waits while the
 * channel is full and pulling waits while it is empty.
 */
public class MemoryChannel extends Channel {

	/**
	 * Guarded by lock. ArrayDeque rejects null elements, so pushing a null record throws.
	 */
	private final ArrayDeque<Record> queue;
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition notEmpty = lock.newCondition();
	private final Condition notFull = lock.newCondition();

	public MemoryChannel(boolean isCross) {
		super(isCross ? ArchiveConstant.CROSS_CHANNEL_CAPACITY : ArchiveConstant.CHANNEL_CAPACITY);
		// Initial size only; the bound is kept by the waits below, not by the deque.
		this.queue = new ArrayDeque<>(this.capacity);
	}

	@Override
	protected void doPush(Record r) {
		lock.lock();
		try {
			while (queue.size() >= capacity) {
				// The loop rechecks after every wakeup, so spurious or shared signalAll wakeups do
				// no harm.
				await(notFull);
			}
			queue.addLast(r);
			notEmpty.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The records are copied, since the caller reuses its list. A batch larger than the capacity
	 * is still taken once the channel is empty.
	 */
	@Override
	protected void doPushAll(Collection<Record> rs) {
		if (rs.isEmpty()) {
			return;
		}
		lock.lock();
		try {
			// For example, with capacity 10 and 4 queued, a batch of 7 waits; once the queue is
			// empty, even a batch of 15 goes in.
			while (!queue.isEmpty() && queue.size() + rs.size() > capacity) {
				await(notFull);
			}
			queue.addAll(rs);
			notEmpty.signalAll();
		} finally {
			lock.unlock();
		}
	}

	@Override
	protected Record doPull() {
		lock.lock();
		try {
			while (queue.isEmpty()) {
				await(notEmpty);
			}
			Record r = queue.pollFirst();
			notFull.signalAll();
			return r;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Replaces the content of rs with every queued record, waiting until there is at least one.
	 */
	@Override
	protected void doPullAll(Collection<Record> rs) {
		rs.clear();
		lock.lock();
		try {
			while (queue.isEmpty()) {
				await(notEmpty);
			}
			rs.addAll(queue);
			queue.clear();
			notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void clear() {
		lock.lock();
		try {
			queue.clear();
			// Wakes pushers blocked on a full queue. Pullers keep waiting until new records
			// arrive.
			notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}

	private static void await(Condition condition) {
		try {
			condition.await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the unchecked throw, so callers up the stack
			// still see it.
			Thread.currentThread().interrupt();
			throw new ArchiveException("interrupted while waiting on the archive channel", e);
		}
	}
}
