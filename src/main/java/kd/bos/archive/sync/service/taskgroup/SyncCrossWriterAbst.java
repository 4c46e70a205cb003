/*
 * Splits a stream of row records into batches of bufferSize and passes each batch to a subclass
 * insert method. All batches share one JDBC connection, opened from the destination settings when
 * startWrite begins and closed when reading ends or fails. Subclasses supply doBatchInsert. They
 * can also use deleteSplitList to break a primary key list into chunks for deletion.
 */
package kd.bos.archive.sync.service.taskgroup;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.sync.DBUtil;
import kd.bos.archive.sync.DestinationConfig;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.transport.exchanger.RecordReceiver;
import kd.bos.archive.transport.record.Record;
import kd.bos.archive.transport.record.RowRecord;

public abstract class SyncCrossWriterAbst implements Writer {
    protected IProgress progress;
    /**
     * The maximum number of records per batch, which defaults to INSERT_PAGE_SIZE. It is read on
     * every add, so setBufferSize takes effect for later comparisons.
     */
    protected int bufferSize;
    protected WriterConfiguration configuration;

    public SyncCrossWriterAbst(WriterConfiguration configuration, IProgress progress) {
        this.configuration = configuration;
        this.progress = progress;
        this.bufferSize = ArchiveConstant.INSERT_PAGE_SIZE;
    }

    @Override
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public void startWrite(RecordReceiver recordReceiver) throws SQLException {
        DestinationConfig destinationConfig = configuration.getDestinationConfig();
        // One connection is opened per startWrite call and reused for every batch. The finally
        // block closes it even if a batch insert throws.
        Connection connection = DBUtil.getConnection(configuration.getConnectionType(), destinationConfig.getJdbcUrl(), destinationConfig.getUsername(),
                destinationConfig.getPassword());
        try {
            List<RowRecord> writerBuffer = new ArrayList<>(this.bufferSize);
            Record record;
            // A null from getFromReader ends the stream. Every record is cast to RowRecord, so any
            // other Record type fails with ClassCastException.
            while ((record = recordReceiver.getFromReader()) != null) {
                writerBuffer.add((RowRecord) record);
                // For example, with bufferSize 500 and 1200 records, this flushes 500 and 500
                // here, and the last 200 after the loop.
                if (writerBuffer.size() >= this.bufferSize) {
                    // 执行插入
                    doBatchInsert(connection, writerBuffer);
                    // The list is cleared and reused, so a subclass that keeps the reference after
                    // doBatchInsert would see its contents vanish.
                    writerBuffer.clear();
                }
            }
            // Flushes the final partial batch. It is skipped when the input was empty or an exact
            // multiple of bufferSize.
            if (!writerBuffer.isEmpty()) {
                // 执行插入
                doBatchInsert(connection, writerBuffer);
                writerBuffer.clear();
            }
        } finally {
            DBUtil.closeDBResources(null, null, connection);
        }
    }

    /**
     * Receives a nonempty buffer and the connection shared across batches. It must not close that
     * connection.
     */
    protected abstract void doBatchInsert(Connection connection, List<RowRecord> writerBuffer) throws SQLException;

    /**
     * 删除分拆集合
     */
    protected List<List> deleteSplitList(List<Object> pks) {
        List<List> ranges = new ArrayList<>(10);
        int pageSize = ArchiveConstant.DELETE_SPLIT_SIZE;
        // Splitting happens only when the config switch is on and there are more keys than
        // DELETE_SPLIT_SIZE. Otherwise the result is a single range holding the original list.
        if (ArchiveServiceConfig.isArchiveSplitDelEnable() && pks.size() > pageSize) {
            int total = pks.size();
            int i = 0;
            int toIndex;
            do {
                int fromIndex = i;
                i += pageSize;
                // toIndex is an inclusive end. With a page size of 1000 and 2500 keys, the ranges
                // are 0–999, 1000–1999 and 2000–2499, and the loop stops once toIndex reaches
                // 2499.
                toIndex = Math.min(i, total) - 1;
                // subList returns views backed by pks, so the caller must not change pks while the
                // ranges are in use.
                List<Object> range = pks.subList(fromIndex, toIndex + 1);
                ranges.add(range);
            } while (toIndex != total - 1);
        } else {
            ranges.add(pks);
        }
        return ranges;
    }
}
