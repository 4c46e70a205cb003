/*
 * Streams, page by page, the primary keys of main-table rows whose join field matches a key stored
 * in the parent cascade entity's archive pk table, and hands each key to the writer as a
 * one-column record. The constructor resolves the table names and column aliases once. startRead
 * then issues keyset-paged queries. Each query resumes after the last key sent, and the first one
 * starts after lastPk when that is given.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.archive.ArchiveName;
import kd.bos.orm.ORM;

public class PkCascadeReader implements Reader {

    private DBConfiguration configuration;
    /**
     * Resume cursor from an earlier run; null means the scan starts at the smallest key.
     */
    private Object lastPk;

    private String mainMvTable;
    private String mainTable;
    private String joinField;
    private String pkField;

    public PkCascadeReader(DBConfiguration configuration, Object lastPk) {
        this.configuration = configuration;
        this.lastPk = lastPk;

        ArchiveName mainTn = ArchiveName
                .of(ORM.create().getDataEntityType(configuration.getParentCascadeConfigEntity().getEntitynumber())
                        .getAlias());
        // Parent keys come from the archive pk table of the parent cascade entity's alias, chosen
        // by the config entity's suffix.
        mainMvTable = mainTn.getArchivePkmTable(configuration.getConfigEntity().getSuffix());
        // Non-ARCHIVE tasks read the main table name with the config's logic suffix appended,
        // while ARCHIVE tasks use the name unchanged.
        mainTable = configuration.getMainTable() + (configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.ARCHIVE ? "" : configuration.getConfigEntity().getLogicSuffix());

        // joinField is the column alias of the cascade config's join property on the root type,
        // and the query matches it against fid of the parent pk table.
        this.joinField = configuration.getRootDT().getProperties().get(configuration.getCascadeConfigEntity().getJoinfield()).getAlias();
        this.pkField = configuration.getRootDT().getPrimaryKey().getAlias();
    }

    @Override
    public void startRead(RecordSender recordSender) {
        Object fromPK = lastPk;
        AtomicInteger finalSize = null;
        do {
            List<Object> paramList = new ArrayList<Object>(2);
            StringBuilder sql = new StringBuilder(128);
            sql.append("select top ").append(ArchiveConstant.PAGE_SIZE).append(" B.").append(this.pkField);
            sql.append(" from ").append(this.mainMvTable).append(" A");
            sql.append(" inner join ").append(this.mainTable).append(" B");
            sql.append(" on ").append("B.").append(this.joinField).append(" = ").append("A.fid");
            // Without a cursor the first page has no where clause and starts at the lowest key.
            if (fromPK != null) {
                sql.append(" where ");
                sql.append(" B.").append(pkField).append(" > ? ");
                paramList.add(fromPK);
            }
            sql.append(" order by ").append(" B.").append(pkField).append(" asc ");
            String s = ArchiveUtil.wrapSQL(sql.toString(), false, false);

            // A page of PAGE_SIZE rows triggers another query and a shorter page ends the scan, so
            // a full final page costs one extra empty query.
            finalSize = new AtomicInteger();
            try (DataSet dataSet = DB.queryDataSet("PkSplitDbReader", configuration.getFromRoute(), s, paramList.toArray())) {
                for (Row row : dataSet) {
                    RowRecord rowRecord = new RowRecord(1);
                    Object pkValue = row.get(0);
                    // The cursor moves to every key read, so after the page it holds the largest
                    // one, which the next query resumes after.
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
