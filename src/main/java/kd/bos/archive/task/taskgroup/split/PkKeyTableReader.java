/*
 * Streams the FIDs of a split's key table to a writer through keyset paging. Each query fetches up
 * to PAGE_SIZE ids greater than the last one seen, in ascending order, and sends each id as a
 * single-column RowRecord tagged with the split index. Reading starts after the lastPk given to
 * the constructor, or at the beginning when it is null.
 */
package kd.bos.archive.task.taskgroup.split;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;

public class PkKeyTableReader implements Reader {

	private DBConfiguration configuration;
	private ArchiveSplitTaskEntity splitTaskEntity;
	private ArchiveConfig keyConfig;
	private Object lastPk;
	private String keyMvTable;

	public PkKeyTableReader(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration,
			ArchiveConfig keyConfig, Object lastPk) {
		this.splitTaskEntity = splitTaskEntity;
		this.configuration = configuration;
		this.keyConfig = keyConfig;
		this.lastPk = lastPk;
		this.keyMvTable = ArchiveName.of(this.keyConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
	}

	@Override
	public void startRead(RecordSender recordSender) {
		Object fromPK = lastPk;
		do {
			List<Object> paramList = new ArrayList<>(2);
			StringBuilder sql = new StringBuilder(128);
			sql.append("select top ").append(ArchiveConstant.PAGE_SIZE).append(" fid ");
			sql.append(" from ").append(keyMvTable);
			if (fromPK != null) {
				sql.append(" where fid > ? ");
				paramList.add(fromPK);
			}
			sql.append(" order by fid asc ");
			String s = ArchiveUtil.wrapSQL(sql.toString(), false, true);
			final AtomicInteger finalSize = new AtomicInteger();
			try(DataSet dataSet = DB.queryDataSet("PkKeyTableReader", configuration.getFromRoute(), s, paramList.toArray())){
				for (Row row : dataSet) {
					RowRecord rowRecord = new RowRecord(1);
					Object pkValue = row.get(0);
					// fromPK advances row by row, so the next page's "fid > ?" resumes right after
					// the last id sent.
					fromPK = pkValue;
					rowRecord.setPk(pkValue);
					rowRecord.setIndex(splitTaskEntity.getIndex());
					rowRecord.setColumn(0, pkValue);
					recordSender.sendToWriter(rowRecord);
					finalSize.getAndIncrement();
				}
			}
	
			// A short page means the table is exhausted. For example, with a page size of 1000 and
			// 2500 ids, the pages hold 1000, 1000 and 500 rows. If the count is an exact multiple,
			// one final empty page ends the loop.
			if (finalSize.get() < ArchiveConstant.PAGE_SIZE) {// 读完了
				return;
			}
		} while (true);
	}
}
