/*
 * Reads primary keys through the ORM for the configured entity, applying the config entity's
 * filter plus a key cursor, and sends each key to the writer as a one-column record. Before every
 * page it reads the task's fpendingcount from the base route and stops once that reaches
 * EXCEED_LIMIT_SIZE; PkForwardWriter increments the same counter. For XDB tasks with a
 * non-negative index it first resolves a key that identifies the target shard table. Each page
 * then runs under a sharding hint on that key, so only that shard is scanned.
 */
package kd.bos.archive.task.taskgroup.pk;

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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.indexpk.QueryIndexPKAction;
import kd.bos.xdb.sharding.sql.FilterType;

public class PkForwardOrmReader implements Reader {

    private DBConfiguration configuration;
    private Object lastPk;

    // 主表过滤条件转换
    private QFilter conditionQFilter;

    // 查询已归档数量SQL
    private static final String queryTotalSql = "select fpendingcount from t_cbs_archi_task where fid = ? ";

    public PkForwardOrmReader(DBConfiguration configuration, Object lastPk) {
        this.configuration = configuration;
        this.lastPk = lastPk;
        // Parsed once; startRead copies it for each page so cursor conditions never pile up on
        // this base filter.
        this.conditionQFilter = ArchiveUtil.parse2QFilter(this.configuration.getConfigEntity());
    }

    @Override
    public void startRead(RecordSender recordSender) {
        // Stays null unless the XDB shard branch below runs, and a null value selects the unhinted
        // query path.
        Object hintPk = null;

        // 根据index与切片信息获取指定分表pk值
        if (configuration.isXdb() && configuration.getTaskEntity().getIndex() >= 0) {
            try {
                // The index lookup runs inside the XDB table-manager context for the source route,
                // and any checked failure is rethrown as a runtime exception.
                hintPk = DB.__setupExtContextForUsingXdbTableManager(configuration.getFromRoute(), false, () -> {
                    return QueryIndexPKAction._queryPk(this.configuration.getMainTable(),
                        this.configuration.getTaskEntity().getIndex());
                });
            } catch (Exception e) {
                throw ExceptionUtil.asRuntimeException(e);
            }
        }

        // 扫表PK字段
        String pkField = configuration.getRootDT().getPrimaryKey().getName();
        // 扫表游标
        Object fromPk = lastPk;
        // Counts the rows of the current page and is reset after a full page, so each page is
        // measured on its own.
        int size = 0;
        do {
            // 超过上限，停止扫描pk
            long totalCount = DB.query(DBRoute.base,
                ArchiveUtil.wrapSQL(queryTotalSql, true, true),
                new Object[] {configuration.getTaskEntity().getId()}, (rs) -> {
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                    return 0L;
                });
            // A task whose pending count has reached the limit stops before querying, even if more
            // keys remain.
            if (totalCount >= ArchiveConstant.EXCEED_LIMIT_SIZE) {
                break;
            }

            // Each page starts from a fresh copy of the base filter; adding the cursor to the
            // shared filter would stack one "> key" condition per page.
            QFilter curQFilter = this.conditionQFilter.copy();
            // 若有上次执行的游标，继续再上次的游标继续执行
            if (fromPk != null) {
                curQFilter.and(pkField, ">", fromPk);
            }
            // The hint puts an equality on the primary key's column alias to hintPk, which routes
            // the ORM query to the shard table holding that key, while the query itself uses the
            // property name pkField.
            if (hintPk != null) {
                // 查询分表时，通过分片hint执行查询
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet(configuration.getMainTable(),
                    new HintCondition(configuration.getRootDT().getPrimaryKey().getAlias(), FilterType.eq, hintPk))) {
                    try (DataSet dataset = ORM.create().queryDataSet("PkForwardOrmReader.startRead",
                        configuration.getEntitynumber(),
                        pkField,
                        curQFilter.toArray(),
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
                        // continue jumps to the while(true) test and starts the next page, which
                        // rereads the pending count; a page short of PAGE_SIZE ends the scan.
                        if (size >= ArchiveConstant.PAGE_SIZE) {
                            size = 0;
                            // 本页已满，继续查询下一页
                            continue;
                        } else {
                            // 不足一页，查询结束
                            break;
                        }
                    }
                }
            } else {
                // Same paging as the hinted branch, without a sharding hint.
                try (DataSet dataset = ORM.create().queryDataSet("PkForwardOrmReader.startRead",
                    configuration.getEntitynumber(),
                    pkField,
                    curQFilter.toArray(),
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
                    if (size >= ArchiveConstant.PAGE_SIZE) {
                        size = 0;
                        // 本页已满，继续查询下一页
                        continue;
                    } else {
                        // 不足一页，查询结束
                        break;
                    }
                }
            }
        } while (true);
    }
}
