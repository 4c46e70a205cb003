/*
 * Runs one reader and one writer on two threads joined by an in-memory channel. The constructor
 * wraps each side in a runner, gives the reader a sender and the writer a receiver over the same
 * channel, and names the threads after the group mark and task id. doStart then starts the writer
 * before the reader, fails fast if the shared communication already reports failure, and blocks
 * until that communication reports the task finished.
 */
package kd.bos.archive.task.taskgroup;

import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.runner.ReaderRunner;
import kd.bos.archive.task.taskgroup.runner.WriterRunner;
import kd.bos.archive.transport.channel.Channel;
import kd.bos.archive.transport.channel.memory.MemoryChannel;
import kd.bos.archive.transport.exchanger.BufferedRecordExchanger;
import kd.bos.archive.transport.exchanger.RecordReceiver;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.xdb.util.Threads;

/**
 * description: 分组任务执行者
 */
public class TaskGroupExecutor {

	private BaseConfiguration taskConfig;

	private String taskGroupMark;

	private Channel channel;

	private Thread threadWriter;
	private Thread threadReader;

	private WriterRunner writerRunner;
	private ReaderRunner readerRunner;

	private Communication taskCommunication;

	/**
	 * 创建非跨库的分组任务执行者
	 *
	 * @param writer
	 * @param reader
	 * @param configuration
	 * @return
	 */
	public static TaskGroupExecutor taskGroup(Writer writer, Reader reader, BaseConfiguration configuration,
											  Communication communication, String taskGroupMark) {
		// Non-cross shorthand: false reaches both the channel and the two exchangers.
		return new TaskGroupExecutor(writer, reader, configuration, communication, taskGroupMark, false);
	}

	/**
	 * 创建分组任务执行者，最后一个参数控制是否跨库
	 *
	 * @param writer
	 * @param reader
	 * @param configuration
	 * @return
	 */
	public static TaskGroupExecutor taskGroup(Writer writer, Reader reader, BaseConfiguration configuration,
											  Communication communication, String taskGroupMark, boolean isCross) {
		return new TaskGroupExecutor(writer, reader, configuration, communication, taskGroupMark, isCross);
	}

	public TaskGroupExecutor(Writer writer, Reader reader, BaseConfiguration configuration,
							 Communication communication, String taskGroupMark, boolean isCross) {
		this.writerRunner = new WriterRunner(writer);
		this.readerRunner = new ReaderRunner(reader);
		this.taskConfig = configuration;
		this.taskCommunication = communication;
		this.taskGroupMark = taskGroupMark;
		this.channel = new MemoryChannel(isCross);

		// 为 reader 绑定 channel 数据交换部分
		RecordSender recordSender = new BufferedRecordExchanger(channel, isCross);
		readerRunner.setRecordSender(recordSender);
		readerRunner.setRunnerCommunication(taskCommunication);
		readerRunner.setTaskId(taskConfig.getTaskEntity().getId());
		// 同样为 writer 也绑定 channel 数据交换部分
		RecordReceiver recordReceiver = new BufferedRecordExchanger(channel, isCross);
		writerRunner.setRecordReceiver(recordReceiver);
		writerRunner.setRunnerCommunication(taskCommunication);
		writerRunner.setTaskId(taskConfig.getTaskEntity().getId());

		// Threads are only created here; nothing runs until doStart.
		threadWriter = new Thread(Threads.wrapRunnable(this.writerRunner),
				String.format("archive-writer-%s-%d", this.taskGroupMark, this.writerRunner.getTaskId()));
		threadReader = new Thread(Threads.wrapRunnable(this.readerRunner),
				String.format("archive-reader-%s-%d", this.taskGroupMark, this.readerRunner.getTaskId()));
	}

	public void doStart() throws InterruptedException {
		// If the writer is not alive right after start, or the communication is already FAILED,
		// its stored throwable is rethrown inside a RuntimeException and the reader is never
		// started.
		threadWriter.start();
		// 检查线程是否启动成功
		if (!threadWriter.isAlive() || taskCommunication.getState() == State.FAILED) {
			throw new RuntimeException(taskCommunication.getThrowable());
		}
		threadReader.start();
		if (taskCommunication.getState() == State.FAILED) {
			throw new RuntimeException(taskCommunication.getThrowable());
		}

		// 等待线程结束
		while (!taskCommunication.isFinished()) {
			Thread.sleep(2000);
		}
	}

}
