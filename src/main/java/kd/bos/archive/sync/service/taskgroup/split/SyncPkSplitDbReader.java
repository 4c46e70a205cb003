/*
 * Reads the main pk intermediate table, named with the config entity's suffix, for one split task.
 * It returns only fids between the task's head and tail pks that carry the task's index, in
 * ascending order and in pages of PAGE_SIZE. Each fid goes to the writer as a one-column RowRecord
 * carrying the index, and reading stops once a page comes back short.
 */
package kd.bos.archive.sync.service.taskgroup.split;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.archive.ArchiveName;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * 拆分任务存档pk读取器
 */
public class SyncPkSplitDbReader implements Reader {

	private WriterConfiguration configuration;
	private Object lastPk;
	private ArchiveSplitTaskEntity splitTaskEntity;
	private String mainMvTable;
	private PkTypeEnum pkTypeEnum;

	public SyncPkSplitDbReader(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration,
			Object lastPk) {
		this.splitTaskEntity = splitTaskEntity;
		this.configuration = configuration;
		this.lastPk = lastPk;
		this.mainMvTable = ArchiveName.of(configuration.getMainTable())
				.getArchivePkmTable(configuration.getConfigEntity().getSuffix());
		// The pk type decides whether the head and tail pks are bound as longs or left as strings;
		// a non-numeric pk under the long type fails in Long.parseLong.
		this.pkTypeEnum = ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber());
	}

	@Override
	public void startRead(RecordSender recordSender) {
		Object fromPK = lastPk;
		AtomicInteger finalSize;
		do {
			List<Object> paramList = new ArrayList<>(2);
			StringBuilder sql = new StringBuilder(128);
			sql.append("select top ").append(ArchiveConstant.PAGE_SIZE).append(" fid ");
			sql.append(" from ").append(this.mainMvTable);
			sql.append(" where ");
			// Without lastPk the first page includes headpk itself. Later pages start strictly
			// after the last fid read, so no fid is sent twice.
			if (fromPK != null) {
				sql.append(" fid > ? ");
				paramList.add(fromPK);
			} else {
				sql.append(" fid >= ? ");
				paramList.add(pkTypeEnum == PkTypeEnum.pk_long ? Long.parseLong(splitTaskEntity.getHeadpk())
						: splitTaskEntity.getHeadpk());
			}

			// The tail bound and the index stay the same on every page, so paging never leaves the
			// task's range.
			sql.append(" and fid <= ? ");
			paramList.add(pkTypeEnum == PkTypeEnum.pk_long ? Long.parseLong(splitTaskEntity.getTailpk())
					: splitTaskEntity.getTailpk());

			sql.append(" and findex = ? ");
			paramList.add(splitTaskEntity.getIndex());

			sql.append(" order by fid asc ");

			String wrappedSql = ArchiveUtil.wrapSQL(sql.toString(), false, true);
			finalSize = new AtomicInteger();

			try (DataSet dataSet = DB.queryDataSet("PkSplitDbReader", configuration.getRoute(),
					wrappedSql, paramList.toArray())) {
				for (Row row : dataSet) {
					RowRecord rowRecord = new RowRecord(1);
					fromPK = row.get(0);
					rowRecord.setPk(fromPK);
					rowRecord.setIndex(splitTaskEntity.getIndex());
					rowRecord.setColumn(0, fromPK);
					recordSender.sendToWriter(rowRecord);
					finalSize.getAndIncrement();
				}
			}
		} while (finalSize.get() >= ArchiveConstant.PAGE_SIZE);
	}
}
