/*
 * Default write loop shared by writers: records are pulled from a receiver until it returns null,
 * grouped into lists of at most bufferSize, and each group goes to the subclass's doBatchInsert.
 * bufferSize starts at ArchiveConstant.INSERT_PAGE_SIZE and can be changed with setBufferSize
 * before writing.
 */
package kd.bos.archive.task.taskgroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.transport.exchanger.RecordReceiver;
import kd.bos.archive.transport.record.Record;
import kd.bos.archive.transport.record.RowRecord;

/**
 * description: 数据写入抽象类实现
 */
public abstract class WriterAbst implements Writer {

    protected BaseConfiguration configuration;

    protected IProgress progress;

    protected int bufferSize;

    public WriterAbst(BaseConfiguration configuration, IProgress progress) {
        this.configuration = configuration;
        this.progress = progress;
        this.bufferSize = ArchiveConstant.INSERT_PAGE_SIZE;
    }

    @Override
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * 开始写数据
     *
     * @param recordReceiver
     * @throws SQLException
     */
    public void startWrite(RecordReceiver recordReceiver) throws SQLException {
        List<RowRecord> writerBuffer = new ArrayList<RowRecord>(bufferSize);
        Record record = null;
        // 获取数据，达到缓存大小，写入数据
        while ((record = recordReceiver.getFromReader()) != null) {
            writerBuffer.add((RowRecord) record);
            if (writerBuffer.size() >= bufferSize) {
                this.doBatchInsert(writerBuffer);
                writerBuffer.clear();
            }
        }
        // 缓存中还有剩余数据，写入收集的数据
        if (!writerBuffer.isEmpty()) {
            this.doBatchInsert(writerBuffer);
            writerBuffer.clear();
        }
    }

    /**
     * 批量写入
     *
     * @param writerBuffer
     * @throws SQLException
     */
    protected abstract void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException;

}
