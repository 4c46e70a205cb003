/*
 * Reads the pks of one split task from the main pk intermediate table and sends each one to the
 * writer as a RowRecord. It pages in ascending fid order, PAGE_SIZE rows per query. Each query is
 * bounded by the task's head and tail pk and its findex. Each page starts strictly after the last
 * fid already sent, and paging stops once a page comes back short.
 */
package kd.bos.archive.task.taskgroup.pk;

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
import kd.bos.xdb.tablemanager.PkTypeEnum;

public class PkSplitDbReader implements Reader {

    private DBConfiguration configuration;
    private ArchiveSplitTaskEntity splitTaskEntity;
    private Object lastPk;
    private String mainMvTable;
    private PkTypeEnum pkTypeEnum;

    public PkSplitDbReader(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, Object lastPk) {
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        this.lastPk = lastPk;

        ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
        this.mainMvTable = mainTN.getArchivePkmTable(configuration.getConfigEntity().getSuffix());
        // Decides whether the task's head and tail pk strings are parsed as long before being
        // bound; a non-numeric string then throws NumberFormatException.
        this.pkTypeEnum = ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber());
    }

    @Override
    public void startRead(RecordSender recordSender) {
        // A non-null lastPk resumes strictly after that pk; null starts at the task's head pk
        // inclusively.
        Object fromPK = this.lastPk;
        AtomicInteger finalSize;
        do {
            List<Object> paramList = new ArrayList<>(2);
            StringBuilder sql = new StringBuilder(128);
            sql.append("select top ").append(ArchiveConstant.PAGE_SIZE).append(" fid ");
            sql.append(" from ").append(this.mainMvTable);
            sql.append(" where ");
            if (fromPK != null) {
                sql.append(" fid > ? ");
                paramList.add(fromPK);
            } else {
                //第一次读取用>=，以免错过第一条数据
                sql.append(" fid >= ? ");
                paramList.add(pkTypeEnum == PkTypeEnum.pk_long ? Long.parseLong(this.splitTaskEntity.getHeadpk()) : this.splitTaskEntity.getHeadpk());
            }
            sql.append(" and fid <= ? ");
            paramList.add(pkTypeEnum == PkTypeEnum.pk_long ? Long.parseLong(this.splitTaskEntity.getTailpk()) : this.splitTaskEntity.getTailpk());
            sql.append(" and findex = ? ");
            paramList.add(this.splitTaskEntity.getIndex());
            sql.append(" order by fid asc ");
            String s = ArchiveUtil.wrapSQL(sql.toString(), false, true);
            // Reset for every page. Example with PAGE_SIZE 1000: a page of 1000 rows loops again
            // from its last fid, and a page of 400 ends reading. A range that ends exactly on a
            // full page costs one extra query that returns 0 rows.
            finalSize = new AtomicInteger();

            try (DataSet dataSet = DB.queryDataSet("PkSplitDbReader", this.configuration.getFromRoute(), s, paramList.toArray())) {
                for (Row row : dataSet) {
                    RowRecord rowRecord = new RowRecord(1);
                    Object pkValue = row.get(0);
                    fromPK = pkValue;
                    rowRecord.setPk(pkValue);
                    rowRecord.setIndex(this.splitTaskEntity.getIndex());
                    // The pk is also stored as column 0, and the index comes from the task rather
                    // than from the row.
                    rowRecord.setColumn(0, pkValue);
                    recordSender.sendToWriter(rowRecord);
                    finalSize.getAndIncrement();

                }
            }
        } while (finalSize.get() >= ArchiveConstant.PAGE_SIZE);
    }


}
