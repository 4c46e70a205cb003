/*
 * Reads the bill ids recorded in t_cbs_archi_reverse_mvrcd for the current task on the base route,
 * in ascending order and PAGE_SIZE per query. Each id goes to the writer as a one-column key
 * record. The cursor starts at lastPk and moves to the last id read on every page.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.PkTypeEnum;

public class PkReverseDbReader implements Reader {

	private DBConfiguration configuration;
	private Object lastPk;

	// 扫描主键类型转换
	private PkTypeEnum pkTypeEnum;

	public PkReverseDbReader(DBConfiguration configuration, Object lastPk) {
		this.configuration = configuration;
		this.lastPk = lastPk;
		// Resolved once from the entity so each row can be converted to the entity's key type.
		this.pkTypeEnum = ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber());
	}

	@Override
	public void startRead(RecordSender recordSender) {
		Object fromPK = this.lastPk;
		AtomicInteger finalSize = null;
		do {
			StringBuilder sql = new StringBuilder(128);
			sql.append(" select top ").append(ArchiveConstant.PAGE_SIZE).append(" fbillid from t_cbs_archi_reverse_mvrcd ");
			sql.append(" where ftaskid = ? ");
			List<Object> paramList = new ArrayList<Object>(1);
			paramList.add(configuration.getTaskEntity().getId());
			if (fromPK != null) {
				sql.append(" and fbillid > ? ");
				// The cursor is bound in its string form, whether it holds a Long or a string.
				paramList.add(fromPK.toString());
			}
			sql.append(" order by fbillid ");

			String s = ArchiveUtil.wrapSQL(sql.toString(), false, true);

			// Paging ends once a query returns fewer than PAGE_SIZE ids.
			finalSize = new AtomicInteger();
			try (DataSet dataSet = DB.queryDataSet("PkReverseDbReader", DBRoute.base, s, paramList.toArray())) {
				for (Row row : dataSet) {
					RowRecord rowRecord = new RowRecord(1);
					Object pkValue = row.get(0);
					// For long keys the value is parsed with Long.parseLong, so a non-numeric id
					// throws NumberFormatException out of startRead.
					if (pkTypeEnum == PkTypeEnum.pk_long) {
						pkValue = Long.parseLong(pkValue.toString());
					}
					fromPK = pkValue;
					rowRecord.setPk(pkValue);
					rowRecord.setColumn(0, pkValue);
					recordSender.sendToWriter(rowRecord);
					finalSize.getAndIncrement();
				}
			}
		} while (finalSize.get() >= ArchiveConstant.PAGE_SIZE);
	}
}
