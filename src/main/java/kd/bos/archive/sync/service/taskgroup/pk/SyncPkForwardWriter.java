/*
 * Writes each batch of (fid, findex) pairs into a table derived from the main table name. In a new
 * transaction it then adds the batch size to the task's pending count in t_cbs_archi_task and
 * stores progress. On MySQL the write is a replace. Elsewhere it is a plain insert, preceded by a
 * chunked delete of the same keys while progress asks for deletion. Without a plugin, batches are
 * skipped once the tracked count reaches EXCEED_LIMIT_SIZE, matching the stop in the ORM key
 * reader.
 */
package kd.bos.archive.sync.service.taskgroup.pk;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.sync.service.taskgroup.SyncWriterAbst;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Pk迁移使用
 * <pre>
 *     fid,findex
 * </pre>
 **/
public class SyncPkForwardWriter extends SyncWriterAbst {

    /**
     * Counts batches written while deletion is requested. The fourth such batch turns deletion
     * off.
     */
    private int loop = 0;
    /**
     * A cached copy of the pending count, where 0 means not yet known. It feeds the limit check at
     * the start of each batch.
     */
    private long totalCount = 0L;
    private static final String queryTotalSql = "select fpendingcount from t_cbs_archi_task where fid = ? ";

    public SyncPkForwardWriter(WriterConfiguration configuration, IProgress progress) {
        super(configuration, progress);
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        // The limit applies only without a plugin. Plugin-driven runs write every batch they
        // receive.
        if (configuration.getArchivePlugin() == null && totalCount >= ArchiveConstant.EXCEED_LIMIT_SIZE) {
            return;
        }
        ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
        String mainMvTable = mainTN.getArchivePkmTable(0L);
        int size = writerBuffer.size();
        // The base class never passes an empty buffer, so the first and last elements both exist.
        Object fromPk = writerBuffer.get(0).getPk();
        Object lastPk = writerBuffer.get(size - 1).getPk();
        // getPkAndIndex supplies each row's two values for the (fid,findex) placeholders.
        List<Object[]> paramsList = writerBuffer.stream().map(RowRecord::getPkAndIndex).collect(Collectors.toList());
        StringBuilder sql = new StringBuilder(128);
        sql.setLength(0);
        if (DBType.MySQL == dbType) {
            // replace into overwrites rows with the same key, so the MySQL branch never calls
            // deleteDuplicate.
            sql.append("replace into ").append(mainMvTable).append("(fid,findex) values(?,?)");
        } else {
            if (progress.isNeedDel()) {
                // Removes rows with these keys, in chunks, so the plain insert that follows does
                // not meet them again.
                deleteDuplicate(mainMvTable, "fid", writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
            }
            sql.append("insert into ").append(mainMvTable).append("(fid,findex) values(?,?)");
        }
        DB.executeBatch(configuration.getRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);

        if (progress.isNeedDel()) {
            // On the fourth batch loop becomes 4, which exceeds 3, and the flag is cleared. Later
            // batches then skip both the delete and this count query.
            loop++;
            if (loop > 3) {
                progress.setNeedDel(false);
            }
            // Read before this batch's increment below, so it does not yet include size.
            totalCount = DB.query(DBRoute.base,
                    ArchiveUtil.wrapSQL(queryTotalSql, true, true),
                    new Object[]{configuration.getTaskEntity().getId()},
                    rs -> {
                        if (rs.next()) {
                            return rs.getLong(1);
                        }
                        return 0L;
                    });
        }

        progress.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_5", "pk intermediate table data generation:fromPK={0}, toPK={1}, pks={2}", new Object[]{fromPk, lastPk, size}));
        // Records the batch's largest key so that a resumed run can start after it.
        progress.setToPk(lastPk);
        String incrSql = "update t_cbs_archi_task set fpendingcount = fpendingcount + ? where fid =? ";
        Object[] params = new Object[]{size, configuration.getTaskEntity().getId()};
        // The count increment and progress.store commit together in a new transaction, independent
        // of any caller transaction.
        try (TXHandle tx = TX.requiresNew("incrToTalRecordAndStore")) {
            // 递增待归档总数
            DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(incrSql, true, true), params);
            progress.store();
            // A known nonzero count is advanced locally. A zero count is queried after the
            // increment, so the query result already includes this batch.
            if (totalCount != 0L) {
                totalCount += size;
            } else {
                totalCount = DB.query(DBRoute.base,
                        ArchiveUtil.wrapSQL(queryTotalSql, true, true),
                        new Object[]{configuration.getTaskEntity().getId()},
                        rs -> {
                            if (rs.next()) {
                                return rs.getLong(1);
                            }
                            return 0L;
                        });
            }
        }
    }
}
