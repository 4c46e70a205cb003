/*
 * Streams the rows of one table whose keys are in the split task's pk intermediate table. It pages
 * through an inner join in ascending FID order and hands each row to the writer as a RowRecord.
 * The constructor fixes the pk table name, the column count and where the row key sits. startRead
 * then queries page after page, starting each page from the first column of the last row read. In
 * sharded mode it reads the shard table for the task index and sends nothing if that table does
 * not exist.
 */
package kd.bos.archive.sync.service.taskgroup.split;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;

public class SyncCrossDataReader implements Reader {
	private WriterConfiguration configuration;
	private ArchiveSplitTaskEntity splitTaskEntity;
	private ArchiveConfig config;
	private Object lastPk;
	private ArchiveConfig keyConfig;
	private String keyMvTable;
	private String pkField;
	private boolean isLang;
	private String columnFields;
	private int columnLength;
	private int pkidPosition;
	private boolean isShardHandle;

	public SyncCrossDataReader(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration,
			ArchiveConfig config, ArchiveConfig keyConfig, String columnFields, Object lastPk) {
		this.splitTaskEntity = splitTaskEntity;
		this.configuration = configuration;
		this.config = config;
		this.keyConfig = keyConfig;
		// The pk table is named from the key config's table and the split task's seq, the same
		// naming SyncPkSplitWriter uses when it fills pk tables.
		this.keyMvTable = ArchiveName.of(this.keyConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
		this.lastPk = lastPk;
		this.columnFields = columnFields;
		this.pkField = config.getPrimaryKey();
		String[] fields = this.columnFields.split(",");
		this.columnLength = fields.length;
		this.isLang = config instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) config).isLangTableConfig();
		// For language tables the row key is fpkid, so its 1-based position in the column list is
		// kept; if fpkid is absent pkidPosition stays 0 and reading pkid would fail at row.get(-1).
		if (this.isLang) {
			for(int i = 0; i < fields.length; i++) {
				if(fields[i].equalsIgnoreCase("fpkid")) {
					this.pkidPosition = i + 1;
					break;
				}
			}
		} else {
			this.pkidPosition = 1;
		}
		this.isShardHandle = this.configuration.isXdb();
	}

	@Override
	public void startRead(RecordSender recordSender) {
		String oriTable = config.getTable();
		String shardTable = isShardHandle ? TableName.of(oriTable).getShardingTable(splitTaskEntity.getIndex())
				: oriTable;
		if (isShardHandle) {
			boolean isExist = false;
			try {
				isExist = TableManager.get().existTable(configuration.getRoute(), shardTable);
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
			if (!isExist) {
				return;
			}

		}
		// When resuming, reading starts from lastPk; null means the first page has no lower bound.
		Object fromPK = lastPk;
		AtomicInteger finalSize;
		// A page with fewer rows than CROSS_PAGE_SIZE ends the loop. For example, with a page size
		// of 1000 and 2500 matching rows, pages of 1000, 1000 and 500 are read; with exactly 2000
		// rows a third query returns nothing and stops it.
		do {
			List<Object> paramList = new ArrayList<>(2);
			StringBuilder sql = new StringBuilder(128);
			sql.append("select top ").append(ArchiveConstant.CROSS_PAGE_SIZE).append(" ");
			sql.append(packJoinField(columnFields)).append(" from ").append(keyMvTable).append(" A inner join ")
					.append(shardTable).append(" B on B.").append(pkField).append("=A.FID ");
			if (fromPK != null) {
				sql.append(" where A.FID");
				// Language rows resume with >= so that, if several rows share one FID and a page
				// ends among them, the rest of that FID is read again rather than skipped.
				if (isLang) {
					sql.append(" >= ?");
				} else {
					sql.append(" > ?");
				}
				paramList.add(fromPK);
			}
			sql.append(" order by A.FID").append(" asc ");
			String wrappedSql = ArchiveUtil.wrapSQL(sql.toString(), false, true);
			finalSize = new AtomicInteger();
			try (DataSet dataSet = DB.queryDataSet("CrossDataReader", configuration.getRoute(), wrappedSql,
					paramList.toArray())) {
				for (Row row : dataSet) {
					RowRecord rowRecord = new RowRecord(columnLength);
					if(isLang) {
						rowRecord.setPkId(row.get(pkidPosition - 1));
					}
					// Column 0 must hold the value joined to A.FID, because it becomes the lower
					// bound of the next page.
					fromPK = row.get(0);
					rowRecord.setPk(fromPK);
					rowRecord.setColumn(0, fromPK);
					rowRecord.setIndex(splitTaskEntity.getIndex());
					// Column 0 was already set from the pk above, so copying starts at index 1.
					for (int i = 1; i < columnLength; i++) {
						rowRecord.setColumn(i, row.get(i));
					}
					recordSender.sendToWriter(rowRecord);
					finalSize.getAndIncrement();
				}
			}
		} while (finalSize.get() >= ArchiveConstant.CROSS_PAGE_SIZE);

	}

	/**
	 * Prefixes each comma-separated field with the join alias B, so "fid,fname" becomes
	 * "B.fid,B.fname"; names are not trimmed.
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
