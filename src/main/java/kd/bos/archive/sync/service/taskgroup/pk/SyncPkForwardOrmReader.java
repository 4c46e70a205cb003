/*
 * Reads the configured entity's primary keys in ascending pages through ORM queries, starting
 * after a given key, and sends each key to the writer as a one-column RowRecord. Before every page
 * it reads the task's pending count from t_cbs_archi_task and stops once that count reaches
 * EXCEED_LIMIT_SIZE. The paired writer raises that count as batches land, so reading halts at the
 * limit. For XDB tasks with a non-negative index, it first queries a hint key and runs every page
 * inside a sharding hint context fixed to that key. Paging ends when a page returns fewer than
 * PAGE_SIZE rows.
 */
package kd.bos.archive.sync.service.taskgroup.pk;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.indexpk.QueryIndexPKAction;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * Pk迁移使用(常规)
 **/
public class SyncPkForwardOrmReader implements Reader {

    private WriterConfiguration configuration;
    /**
     * The key to resume after. When it is null, the first page starts with no lower bound.
     */
    private Object lastPk;
    /**
     * Parsed once from the config entity. Each page works on a copy so the key bound is not added
     * to this shared filter again and again.
     */
    private QFilter conditionQFilter;
    private static final String queryTotalSql = "select fpendingcount from t_cbs_archi_task where fid = ? ";


    public SyncPkForwardOrmReader(WriterConfiguration configuration, Object lastPk) {
        this.configuration = configuration;
        this.lastPk = lastPk;
        this.conditionQFilter = ArchiveUtil.parse2QFilter(configuration.getConfigEntity());
    }

    @Override
    public void startRead(RecordSender recordSender) {

        Object hintPk = null;
        // The hint lookup runs only for XDB configurations whose task index is zero or more.
        // Otherwise hintPk stays null and the plain query branch is used.
        if (configuration.isXdb() && configuration.getTaskEntity().getIndex() >= 0) {
            try {
                // Runs the index key query within the XDB table manager context on the source
                // route. Any exception is rethrown unchecked.
                hintPk = DB.__setupExtContextForUsingXdbTableManager(configuration.getFromRoute(), false,
                        () -> QueryIndexPKAction._queryPk(configuration.getMainTable(), configuration.getTaskEntity().getIndex()));
            } catch (Exception e) {
                throw ExceptionUtil.asRuntimeException(e);
            }
        }

        String pkField = configuration.getRootDT().getPrimaryKey().getName();
        // A cursor advanced to the last key sent, so each page starts after the previous one.
        Object fromPk = lastPk;
        int size = 0;
        while (true) {
            // The pending count is reread before every page, including the first. It is 0 when the
            // task row is missing.
            long totalCount = DB.query(DBRoute.base,
                    ArchiveUtil.wrapSQL(queryTotalSql, true, true),
                    new Object[]{configuration.getTaskEntity().getId()},
                    rs -> {
                        if (rs.next()) {
                            return rs.getLong(1);
                        }
                        return 0L;
                    });
            // Once the count is at or above the limit, reading ends without sending anything
            // further.
            if (totalCount >= ArchiveConstant.EXCEED_LIMIT_SIZE) {
                return;
            }
            QFilter curQFilter = conditionQFilter.copy();
            if (fromPk != null) {
                // The strict greater-than keeps the last key of the previous page from being sent
                // twice.
                curQFilter.and(pkField, ">", fromPk);
            }
            if (hintPk != null) {
                // The hint context is closed by try-with-resources after each page, so it never
                // outlives one query.
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet(configuration.getMainTable(),
                        new HintCondition[]{new HintCondition(configuration.getRootDT().getPrimaryKey().getAlias(), FilterType.eq, hintPk)})) {
                    try (DataSet dataset = ORM.create().queryDataSet("PkForwardOrmReader.startRead",
                            configuration.getEntitynumber(), pkField, curQFilter.toArray(),
                            pkField + " asc", ArchiveConstant.PAGE_SIZE)) {
                        for (Row row : dataset) {
                            RowRecord rowRecord = new RowRecord(1);
                            Object pkValue = row.get(pkField);
                            fromPk = pkValue;
                            size++;
                            rowRecord.setPk(pkValue);
                            rowRecord.setColumn(0, pkValue);
                            recordSender.sendToWriter(rowRecord);
                        }
                        // size counts rows in this page only. For example, with PAGE_SIZE 1000, a
                        // full page resets size to 0 and continues, while a page of 400 returns.
                        if (size < ArchiveConstant.PAGE_SIZE) {
                            return;
                        } else {
                            size = 0;
                        }
                    }
                }
            } else {
                // The same page query as above, without a sharding hint.
                try (DataSet dataset = ORM.create().queryDataSet("PkForwardOrmReader.startRead",
                        configuration.getEntitynumber(), pkField, curQFilter.toArray(),
                        pkField + " asc", ArchiveConstant.PAGE_SIZE)) {
                    for (Row row : dataset) {
                        RowRecord rowRecord = new RowRecord(1);
                        Object pkValue = row.get(pkField);
                        fromPk = pkValue;
                        size++;
                        rowRecord.setPk(pkValue);
                        rowRecord.setColumn(0, pkValue);
                        recordSender.sendToWriter(rowRecord);
                    }
                }
                // A short page means no keys are left under the filter, so reading stops. A full
                // page resets the counter for the next loop.
                if (size < ArchiveConstant.PAGE_SIZE) {
                    return;
                } else {
                    size = 0;
                }
            }
        }
    }
}
