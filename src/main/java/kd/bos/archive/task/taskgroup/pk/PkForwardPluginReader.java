/*
 * Sends every key produced by the archive plugin's iterator to the writer as a one-column record,
 * with no paging of its own, and closes the iterator on both normal completion and failure.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.framework.engine.ArchivePluginEngineFactory;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;

public class PkForwardPluginReader implements Reader {
	private DBConfiguration configuration;
	
	public PkForwardPluginReader(DBConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Override
	public void startRead(RecordSender recordSender) {
		Iterator iterator = ArchivePluginEngineFactory.get().parserIterator(this.configuration.getArchivePlugin());
		// Errors are caught as well as exceptions, so the iterator is closed before anything
		// propagates.
		try {
			while(iterator.hasNext()) {
				RowRecord rowRecord = new RowRecord(1);
				Object pkValue = iterator.next();
				// Elements may be a Row, whose first column is the key, or the key value itself.
				if(pkValue instanceof Row) {
					pkValue = ((Row)pkValue).get(0);
				}
				rowRecord.setPk(pkValue);
				rowRecord.setColumn(0, pkValue);
				recordSender.sendToWriter(rowRecord);
			}
		} catch(Exception|Error e) {
			//捕获插件或扫表异常，关闭迭代器后抛出
			this.close(iterator);
			throw ExceptionUtil.wrap(e);
		}
		this.close(iterator);
	}
	
	void close(Iterator iterator) {
		// Only iterators that implement AutoCloseable are closed, and exceptions from close are
		// ignored so they cannot replace the failure being rethrown.
		if(iterator instanceof AutoCloseable) {	
			try {
				((AutoCloseable)iterator).close();
			} catch(Exception e) {
			}
		}
	}

}
