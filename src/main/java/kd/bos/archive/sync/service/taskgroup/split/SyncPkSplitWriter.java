/*
 * Fills the pk intermediate tables for one split task from batches of main fids. Each batch first
 * writes (fid, findex) rows into the main pk table. Then, for each child config in getSortKey
 * order, it inserts the child's keys by joining the child's table with its parent's pk table over
 * the batch's fid range. Deeper children read their parent's pk table, so that parent must be
 * filled earlier in the same loop. After a restart flagged by progress, rows in the batch's range
 * are deleted before writing, for the first four batches only.
 */
package kd.bos.archive.sync.service.taskgroup.split;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.sync.service.taskgroup.SyncWriterAbst;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;

public class SyncPkSplitWriter extends SyncWriterAbst {
	private ArchiveSplitTaskEntity splitTaskEntity;
	private int loop = 0;

	public SyncPkSplitWriter(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration,
			IProgress progress) {
		super(configuration, progress);
		this.splitTaskEntity = splitTaskEntity;
	}

	@Override
	public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {

		// 归档主表pk中间表
		ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());

		String splitMainMvTable = mainTN.getArchivePkmTable(splitTaskEntity.getSeq());

		int size = writerBuffer.size();

		// The range from the first to the last pk covers the batch only because the reader sends
		// fids in ascending order.
		Object fromPk = writerBuffer.get(0).getPk();
		Object lastPk = writerBuffer.get(size - 1).getPk();

		List<Object[]> paramsList = writerBuffer.stream().map(RowRecord::getPkAndIndex).collect(Collectors.toList());
		StringBuilder sql = new StringBuilder(128);
		sql.setLength(0);
		// MySQL's replace into overwrites rows already present; other databases delete duplicates
		// first, but only while a restart is flagged.
		if (DBType.MySQL == dbType) {
			sql.append("replace into ").append(splitMainMvTable).append("(fid, findex) values(?, ?)");
		} else {
			if (progress.isNeedDel()) {
				deleteDuplicate(splitMainMvTable, "fid",
						writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
			}
			sql.append("insert into ").append(splitMainMvTable).append("(fid, findex) values(?, ?)");
		}

		DB.executeBatch(configuration.getRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);

		// 归档从表pk中间表
		for (ArchiveConfig archiveConfig : configuration.getSortKey()) {
			if (archiveConfig == configuration.getMainArchiveConfig()) {
				continue;
			}

			String entryPKField = archiveConfig.getPrimaryKey();
			ChildrenArchiveConfig childrenConfig = (ChildrenArchiveConfig) archiveConfig;

			ArchiveName entryTN = ArchiveName.of(childrenConfig.getTable());
			String entryPkmTable = entryTN.getArchivePkmTable(splitTaskEntity.getSeq());
			ArchiveConfig parentConfig = childrenConfig.getParent();
			boolean isFirstLevel = parentConfig instanceof MainArchiveConfig;
			String joinField = childrenConfig.getJoinField();

			boolean isArchive = configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
			// Sharding applies only when archiving. Unarchiving reads the logical table, and
			// unsharded archiving reads the configured table.
			boolean isShardHandle = configuration.isXdb() && isArchive;
			String oriTable = childrenConfig.getTable();
			String logicTable = childrenConfig.getLogicTable();
			String shardTable = isShardHandle ? TableName.of(oriTable).getShardingTable(splitTaskEntity.getIndex())
					: isArchive ? oriTable : logicTable;

			if (isShardHandle) {
				boolean isExist = TableManager.get().existTable(configuration.getRoute(), shardTable);
				// A missing shard table for this index means the child has no rows to copy here,
				// so it is skipped.
				if (!isExist) {
					continue;
				}
			}

			// A re-run batch first clears the child pks it may have written before the interruption.
			if (progress.isNeedDel()) {
				DB.execute(configuration.getRoute(), "/*dialect*//*XDB:NO_SHARDING*/delete from " + entryPkmTable
						+ " where fbillid >= ? and fbillid <= ?", new Object[] { fromPk, lastPk });
			}
			sql.setLength(0);
			sql.append("/*dialect*/");
			sql.append("/*XDB:NO_SHARDING*/");
			sql.append("insert into ").append(entryPkmTable).append("(findex,fid,fbillid)");
			// The task index is written into the SQL as a literal, while the fid range is bound as
			// parameters.
			sql.append(" select ").append(splitTaskEntity.getIndex()).append(", C.").append(entryPKField);
			// First-level children take fbillid from their join field, which equals the main fid.
			// Deeper levels copy fbillid from the parent pk table, so every level carries the main
			// fid and can be filtered and deleted by that range.
			if (isFirstLevel) {
				sql.append(", C.").append(joinField);
				sql.append(" from ").append(splitMainMvTable).append(" A");
				sql.append(" inner join ").append(shardTable).append(" C on A.FID=C.").append(joinField);
				sql.append(" where A.FID >= ? and A.FID <=?");
			} else {
				String parentTable = ArchiveName.of(parentConfig.getTable())
						.getArchivePkmTable(splitTaskEntity.getSeq());
				sql.append(", A.fbillid");
				sql.append(" from ").append(parentTable).append(" A").append(" inner join ").append(shardTable)
						.append(" C on A.FID=C.").append(joinField);
				sql.append(" where A.fbillid >= ? and A.fbillid <=?");
			}
			DB.execute(configuration.getRoute(), sql.toString(), new Object[] { fromPk, lastPk });
		}
		// loop counts batches written while a restart is flagged. Batches 1 to 3 leave the flag
		// set, and the fourth still deletes and then clears it, so later batches skip the deletes.
		if (progress.isNeedDel()) {
			if (++loop > 3) {
				progress.setNeedDel(false);
			}
		}
		progress.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_5",
				"pk intermediate table data generation:fromPK={0}, toPK={1}, pks={2}",
				new Object[] { fromPk, lastPk, size }));

		progress.setToPk(lastPk);
		progress.store();
	}
}
