/*
 * Writes batches of scanned primary keys into the main table's archive pk table and keeps the
 * task's fpendingcount and stored progress in step with each batch. Each call inserts the keys
 * with their index and updates the progress description and cursor. It then adds the batch size to
 * fpendingcount and stores progress under a new transaction. totalCount caches the pending count;
 * once it passes EXCEED_LIMIT_SIZE, top-level archive and clean tasks without a plugin skip
 * further batches.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class PkForwardWriter extends DBWriterAbst {

	// 写入数据批次
	private int loop = 0;
	// 已归档任务累计数量
	private long totalCount = 0;

	// 查询已归档数量SQL
	private static final String queryTotalSql = "select fpendingcount from t_cbs_archi_task where fid = ? ";

	public PkForwardWriter(DBConfiguration configuration, IProgress progress) {
		super(configuration, progress);
	}

	@Override
	public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
		// 超过上限（EXCEED_LIMIT_SIZE）时，无插件且无父任务的归档或清理任务停止写入主键
		if (configuration.getArchivePlugin() == null && totalCount >= ArchiveConstant.EXCEED_LIMIT_SIZE
				&& configuration.getTaskEntity().getParentid() == 0
				&& (ArchiveTaskTypeEnum.ARCHIVE == configuration.getTaskEntity().getTasktype()
				|| ArchiveTaskTypeEnum.DATACLEAN == configuration.getTaskEntity().getTasktype())) {
			// Skipped batches are neither written nor counted, so the pending count stops growing
			// once the limit is reached.
			return;
		}

		// 物理分表
		ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
		String mainMvTable = mainTN.getArchivePkmTable(configuration.getConfigEntity().getSuffix());
		// The buffer must hold at least one record: get(0) and get(size - 1) give the first and
		// last keys, which are the smallest and largest because the readers send keys in ascending
		// order.
		int size = writerBuffer.size();
		// pk 最小值
		Object fromPk = writerBuffer.get(0).getPk();
		// pk 最大值
		Object lastPk = writerBuffer.get(size - 1).getPk();

		// writerBuffer数据集
		List<Object[]> paramsList = writerBuffer.stream().map(RowRecord::getPkAndIndex).collect(Collectors.toList());

		StringBuilder sql = new StringBuilder(128);
		sql.setLength(0);
		// On MySQL, replace into overwrites a row with the same unique key, so no separate
		// duplicate removal is needed; other databases delete keys already present first while
		// needDel is on.
		if (DBType.MySQL == dbType) {
			sql.append("replace into ").append(mainMvTable).append("(fid,findex) values(?,?)");
		} else {
			if (progress.isNeedDel()) {
				// 去除重复的数据
				deleteDuplicate(mainMvTable, "fid", writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
			}
			sql.append("insert into ").append(mainMvTable).append("(fid,findex) values(?,?)");
		}

		// 批量执行
		DB.executeBatch(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);

		// needDel时，累计写入批次
		if (progress.isNeedDel()) {
			// loop counts batches written while needDel is on; after the fourth such batch loop is
			// 4, which is greater than 3, so duplicate removal is turned off.
			loop++;
			// 若累计批次大于3，不做后续去重复动作
			if (loop > 3) {
				progress.setNeedDel(false);
			}
			// 重新查询任务已归档数量
			totalCount = DB.query(DBRoute.base,
					ArchiveUtil.wrapSQL(queryTotalSql, true, true),
					new Object[] {configuration.getTaskEntity().getId()}, (rs) -> {
						if (rs.next()) {
							return rs.getLong(1);
						}
						return 0L;
					});
		}

		// 更新进度描述
		progress.setProgressDesc_1(
				BosRes.get("bos-archive", "ArchivePkInsertService_5", "pk intermediate table data generation:fromPK={0}, toPK={1}, pks={2}",
						new Object[] {fromPk, lastPk, size}));
		// The last key of the batch becomes the resume cursor saved by progress.store below.
		progress.setToPk(lastPk);

		// 事务处理-归档扫描pk
		String incrSql = "update t_cbs_archi_task set fpendingcount = fpendingcount + ? where fid =? ";
		Object[] params = new Object[] {size, configuration.getTaskEntity().getId()};
		// The counter increment and progress.store run under one new transaction handle, separate
		// from any outer transaction.
		try (TXHandle tx = TX.requiresNew("incrToTalRecordAndStore")) {
			// 更新归档任务总量
			DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(incrSql, true, true), params);
			// 保存扫描进度缓存
			progress.store();
			// 计算已扫描量
			if (totalCount != 0) {
				// Once known, totalCount is advanced locally by the batch size; while it is still
				// 0 it is read back from the task row, after this batch's increment has been
				// executed in the same transaction.
				totalCount = totalCount + size;
			} else {
				totalCount = DB.query(DBRoute.base,
						ArchiveUtil.wrapSQL(queryTotalSql, true, true),
						new Object[] {configuration.getTaskEntity().getId()}, (rs) -> {
							if (rs.next()) {
								return rs.getLong(1);
							}
							return 0L;
						});
			}
		}
	}
}
