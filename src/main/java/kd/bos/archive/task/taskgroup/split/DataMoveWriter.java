/*
 * Copies one split task's rows into transit tables within the same database. Each buffered batch
 * of key records gives a FID range, and for every child table configured under the key table an
 * INSERT…SELECT joins the key table with the source table over that range. Progress is stored
 * after each statement and each batch, and a recovery mode deletes duplicates from the transit
 * table before inserting.
 */
package kd.bos.archive.task.taskgroup.split;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;

public class DataMoveWriter extends DBWriterAbst {

	private ArchiveSplitTaskEntity splitTaskEntity;
	private ArchiveConfig keyConfig;
	private List<ArchiveConfig> valueConfigs;
	private String keyMvTable;
	private boolean isShardHandle;
	private boolean isArchive;
	private int loop=0;

	public DataMoveWriter(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, ArchiveConfig keyConfig,
			IProgress progress) {
		super(configuration, progress);
		this.splitTaskEntity = splitTaskEntity;
		this.keyConfig = keyConfig;
		this.valueConfigs = (List) this.configuration.getMultimap().get(this.keyConfig);
		// Key table for this split's seq. PkKeyTableReader pages FIDs from the same table, and
		// every insert below joins it as A.
		this.keyMvTable = ArchiveName.of(this.keyConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
		this.isArchive = this.configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
		this.isShardHandle = this.configuration.isXdb() && isArchive;
	}

	@Override
	public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
		// The buffer must hold at least one record. Its first and last pks bound the range, which
		// relies on the ascending FID order in which PkKeyTableReader sends records.
		Object fromPK = writerBuffer.get(0).getPk();
		Object toPk = writerBuffer.get(writerBuffer.size() - 1).getPk();
		int bufferSize = writerBuffer.size();
		for (ArchiveConfig archiveConfig : valueConfigs) {
			String pkField = archiveConfig.getPrimaryKey();
			String table = archiveConfig.getTable();
			String logicTable = archiveConfig.getLogicTable();
			String oriTable = archiveConfig.getTable();
			// XDB archive reads the shard for the split's index, plain archive reads the
			// configured table, and unarchive reads the logical table; a missing shard means there
			// is nothing to copy.
			String shardTable = isShardHandle ? TableName.of(oriTable).getShardingTable(splitTaskEntity.getIndex())
					: isArchive ? oriTable : logicTable;
			if (isShardHandle) {
				boolean isExist = TableManager.get().existTable(configuration.getFromRoute(), shardTable);
				if (!isExist)
					continue;
			}
			String tranTable = ArchiveName.of(table).getArchiveTranTable(splitTaskEntity.getSeq());
			String fieldsString = getColumns(tranTable, pkField);
			StringBuilder sql = new StringBuilder(128);
			sql.setLength(0);
			// MySQL's replace into overwrites rows whose keys already exist. Other databases use a
			// plain insert and depend on the deletion in recovery mode.
			if (DBType.MySQL == this.dbType) {
				sql.append("replace into ").append(tranTable);
			} else {
				if(progress.isNeedDel()) {//先清除中间表中与本批主键重复的数据
					deleteDuplicate(tranTable, pkField, writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
					progress.setProgressDesc_2(BosRes.get("bos-archive","DataMoveWork_2","Abnormal recovery of data migration in the same database, clear abnormal data, mvtable:{0},fromPK={1},toPK={2},size={3}",tranTable, fromPK,toPk,bufferSize));
					progress.store();
				}
				sql.append("insert into ").append(tranTable);
			}
				
			// With fields FPK,FA and pk FPK this gives: insert into tran (FPK,FA) select
			// B.FPK,B.FA from key A inner join source B on B.FPK=A.FID where A.FID>=? and A.FID<=?
			sql.append(" (").append(fieldsString).append(") ").append(" select ")
					.append(packJoinField(fieldsString)).append(" from ").append(keyMvTable).append(" A inner join ")
					.append(shardTable).append(" B on B.").append(pkField).append("=A.FID")
					.append(" where A.FID>=? and A.FID<=? ");
			DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true),
					new Object[] { fromPK, toPk });
			progress.setProgressDesc_2(BosRes.get("bos-archive","DataMoveWork_3","Same database migration, mvtable:{0},index={1},fromPK={2},toPK={3},size={4}",shardTable, splitTaskEntity.getIndex(),fromPK,toPk,bufferSize));
			progress.setExecSql(sql.toString());
			progress.store();
		}
		// loop counts the batches run in recovery mode. Starting from 0, the fourth such batch
		// takes it to 4 and clears the flag, so later batches insert without deleting.
		if(progress.isNeedDel()) {//超过三批后不再清除重复数据
			loop++;
			if(loop>3)
				progress.setNeedDel(false);
		}	
		// toPk is stored only after every child table has been copied for this batch.
		progress.setToPk(toPk);
		progress.setExecSql(null);
		progress.setProgressDesc_2(BosRes.get("bos-archive","DataMoveWork_4","Same database migration, task table: {0}, index={1}, fromPK={2} Before data migration is completed, continue to the next stage of migration",keyConfig.getTable(), splitTaskEntity.getIndex(), toPk));
		progress.store();
	}

	/**
	 * Moves pkField to the front of the list. For columns FA,FB,FPK with pk FPK, the loop builds
	 * "FA,FB,", trims the trailing comma when the pk comes last, and the prefix gives FPK,FA,FB.
	 */
	private String getColumns(String table, String pkField) throws SQLException {
		List<Column> columnList = TableManager.get().getColumns(configuration.getFromRoute(), table);
		StringBuilder columnStr = new StringBuilder();
		int n = columnList.size();
		for (int i = 0; i < n; i++) {
			String columnName = columnList.get(i).getColumnName();
			if (columnName.equalsIgnoreCase(pkField)) {
				if (i == n - 1 && columnStr.length() > 0) {// 主键是最后一个字段
					columnStr.setLength(columnStr.length() - 1);
				}
				continue;
			}
			columnStr.append(columnList.get(i).getColumnName());
			if (i != n - 1) {
				columnStr.append(',');
			}
		}
		columnStr.insert(0, pkField + ',');
		return columnStr.toString();
	}

	/**
	 * Prefixes each column with the join alias B, so FPK,FA becomes B.FPK,B.FA and the select list
	 * lines up with the insert list.
	 */
	private String packJoinField(String fieldsString) {
		StringBuilder sql = new StringBuilder();
		String[] columnList = fieldsString.split(",");
		int n = columnList.length;
		for (int i = 0; i < n; i++) {
			sql.append('B').append('.').append(columnList[i]);
			if (i != n - 1) {
				sql.append(',');
			}
		}
		return sql.toString();
	}

}
