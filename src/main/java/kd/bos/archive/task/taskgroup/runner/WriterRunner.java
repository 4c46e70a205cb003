/*
 * Runs a Writer on its own thread and drains records from a RecordReceiver that must be set
 * beforehand. The runner marks success once startWrite returns, or marks failure with the
 * throwable if it throws.
 */
package kd.bos.archive.task.taskgroup.runner;

import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.transport.exchanger.RecordReceiver;

/**
 * 包装 Writer 至一个 Runnable 当中
 */
public class WriterRunner extends AbstractRunner implements Runnable {
    private Writer taskWriter;
    private RecordReceiver recordReceiver;

    public WriterRunner(Writer writer){
       taskWriter = writer;
    }


    public void setRecordReceiver(RecordReceiver recordReceiver){
        this.recordReceiver = recordReceiver;
    }

    @Override
    public void run() {
        try{
            taskWriter.startWrite(recordReceiver);
            super.markSuccess();
        }catch (Throwable e){
            super.markFailed(e);
        }
    }

    @Override
    protected void shutDown(){
        recordReceiver.shutDown();
    }
}
