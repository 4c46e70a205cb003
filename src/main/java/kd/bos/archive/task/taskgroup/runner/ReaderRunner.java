/*
 * Runs a Reader on its own thread and feeds its records into a RecordSender that must be set
 * beforehand. When reading ends the sender is terminated. Any throwable is recorded as a failure,
 * and this runner never marks success.
 */
package kd.bos.archive.task.taskgroup.runner;

import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;

/**
 * 包装 Reader 至一个 Runnable 当中
 */
public class ReaderRunner extends AbstractRunner implements Runnable{
    private Reader taskReader;
    private RecordSender recordSender;

    public ReaderRunner(Reader reader){
        taskReader = reader;
    }


    public void setRecordSender(RecordSender recordSender){
        this.recordSender = recordSender;
    }

    @Override
    public void run() {
        try {
            taskReader.startRead(recordSender);
            recordSender.terminate();
        }catch (Throwable e){
            super.markFailed(e);
        }
    }

    @Override
    protected void shutDown() {
      recordSender.shutDown();
    }
}
