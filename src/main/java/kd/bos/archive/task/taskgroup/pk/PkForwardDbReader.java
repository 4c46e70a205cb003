/*
 * Scans the primary keys of the configured main table in ascending order, PAGE_SIZE at a time, and
 * passes each key to the writer as a one-column record. When a maximum modify time is configured,
 * only rows with a later modify-time field are read. Paging uses a key cursor: each query asks for
 * keys greater than the last one seen, starting after lastPk when resuming.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.db.PkInsertService;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;

public class PkForwardDbReader implements Reader {

    private DBConfiguration configuration;
    private Object lastPk;

    public PkForwardDbReader(DBConfiguration configuration, Object lastPk) {
        this.configuration = configuration;
        this.lastPk = lastPk;
    }

    @Override
    public void startRead(RecordSender recordSender) {
        Date maxModifytime = configuration.getMaxModifytime();
        String pkField = configuration.getRootDT().getPrimaryKey().getAlias();
        // 若有上次执行的游标，从上次的游标继续执行
        Object fromPK = lastPk;
        AtomicInteger finalSize = null;
        do {
            StringBuilder condition = new StringBuilder(256);
            List<Object> paramList = new ArrayList<Object>(2);
            // The modify-time filter is added first so that its parameter precedes the cursor's in
            // paramList, matching the placeholder order.
            if (maxModifytime != null) {
                condition.append(" ").append(PkInsertService.getModifyTimeField(configuration.getTaskEntity().getConfigid(), configuration.getEntitynumber())).append(" > ? ");
                paramList.add(maxModifytime);
            }
            if (fromPK != null) {
                // With both filters the clause reads "<modify field> > ? and <pk> > ?" with
                // parameters [maxModifytime, fromPK]; with neither, no where clause is added.
                if (condition.toString().length() > 0) {
                    condition.append(" and ");
                }
                condition.append(pkField).append(">?");
                paramList.add(fromPK);
            }

            if (condition.toString().length() > 0) {
                condition.insert(0, " where ");
            }

            StringBuilder sql = new StringBuilder(128);
            sql.append("select top ").append(ArchiveConstant.PAGE_SIZE).append(" ").append(pkField);
            sql.append(" from ").append(configuration.getMainTable());
            if (condition != null && condition.length() > 0) {
                sql.append(condition);
            }
            sql.append(" order by ").append(pkField);
            String s = ArchiveUtil.wrapSQL(sql.toString(), false, false);

            // A full page of PAGE_SIZE rows means more keys may remain, so the loop reruns from
            // the last key read, while fewer rows end the scan.
            finalSize = new AtomicInteger();
            try (DataSet dataSet = DB.queryDataSet("PkForwardDbReader", configuration.getFromRoute(), s, paramList.toArray())) {
                for (Row row : dataSet) {
                    RowRecord rowRecord = new RowRecord(1);
                    Object pkValue = row.get(0);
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
