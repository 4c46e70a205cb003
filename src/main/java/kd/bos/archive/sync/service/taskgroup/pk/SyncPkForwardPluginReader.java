/*
 * Pulls primary keys from an iterator that the archive plugin engine builds from the configured
 * plugin, and forwards each key as a one-column RowRecord. Elements that are Row objects are
 * reduced to their first column, and other values pass through unchanged. When the iterator is
 * AutoCloseable, it is closed both after normal completion and before a wrapped failure is
 * rethrown.
 */
package kd.bos.archive.sync.service.taskgroup.pk;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.framework.engine.ArchivePluginEngineFactory;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;

/**
 * 使用插件(可选)
 * <pre>
 *     支持可遍历结构 关闭接口
 * </pre>
 */
public class SyncPkForwardPluginReader implements Reader {


    private WriterConfiguration configuration;


    public SyncPkForwardPluginReader(WriterConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void startRead(RecordSender recordSender) {
        Iterator iterator = ArchivePluginEngineFactory.get().parserIterator(configuration.getArchivePlugin());
        try {
            while (iterator.hasNext()) {
                RowRecord rowRecord = new RowRecord(1);
                Object pkValue = iterator.next();
                // Plugins may yield whole rows or bare key values. For a Row, only column 0 is
                // used as the key.
                if (pkValue instanceof Row) {
                    pkValue = ((Row) pkValue).get(0);
                }
                rowRecord.setPk(pkValue);
                rowRecord.setColumn(0, pkValue);
                recordSender.sendToWriter(rowRecord);
            }
        } catch (Exception | Error e) {
            close(iterator);
            throw ExceptionUtil.wrap(e);
        }
        close(iterator);
    }

    /**
     * Exceptions from close are ignored, so a close failure never replaces the original failure or
     * breaks a normal finish.
     */
    void close(Iterator iterator) {
        if (iterator instanceof AutoCloseable) {
            try {
                ((AutoCloseable) iterator).close();
            } catch (Exception ignored) {
            }
        }
    }
}
