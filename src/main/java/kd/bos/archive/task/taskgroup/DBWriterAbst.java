/*
 * Base for writers that batch rows into a database. It reads the source database type from the
 * configuration's from route and collects received records into batches of bufferSize for the
 * subclass's doBatchInsert. It also gives subclasses two key helpers: a one-key existence query on
 * a given route, and a delete of listed keys on the from route, split into pages when split
 * deletion is enabled.
 */
package kd.bos.archive.task.taskgroup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.transport.exchanger.RecordReceiver;
import kd.bos.archive.transport.record.Record;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.MCArchive;

/**
 * description: 数据写入抽象类
 */
public abstract class DBWriterAbst extends WriterAbst {

    protected DBType dbType;

    protected DBConfiguration configuration;

    public DBWriterAbst(BaseConfiguration configuration, IProgress progress) {
        super(configuration, progress);
        // Kept as a DBConfiguration so getFromRoute is reachable; any other configuration type
        // fails here with a ClassCastException.
        this.configuration = (DBConfiguration) configuration;
        this.dbType = DB.getDBType(this.configuration.getFromRoute());
    }

    @Override
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * 开始写数据
     * @param recordReceiver
     * @throws SQLException
     */
    public void startWrite(RecordReceiver recordReceiver) throws SQLException {
        // As in WriterAbst, a batch is flushed when it reaches bufferSize and any leftover is
        // flushed once after the receiver returns null, so doBatchInsert never gets an empty list.
        List<RowRecord> writerBuffer = new ArrayList<RowRecord>(bufferSize);
        Record record = null;
        // 获取数据，达到缓存大小，写入数据
        while ((record = recordReceiver.getFromReader()) != null) {
            writerBuffer.add((RowRecord) record);
            if (writerBuffer.size() >= bufferSize) {
                this.doBatchInsert(writerBuffer);
                writerBuffer.clear();
            }
        }
        // 缓存中还有剩余数据，写入收集的数据
        if (!writerBuffer.isEmpty()) {
            this.doBatchInsert(writerBuffer);
            writerBuffer.clear();
        }
    }

    /**
     * 批量写入
     *
     * @param writerBuffer
     * @throws SQLException
     */
    protected abstract void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException;

    /**
     * 判断主键是否已经存在
     *
     * @param route
     * @param tableName
     * @param pkField
     * @param pkValue
     * @return
     */
    protected boolean existsPK(DBRoute route, String tableName, String pkField, Object pkValue) {
        String sql = "select 1 from " + tableName + " where " + pkField + "=?";
        // On an archive route the query is first passed through ArchiveUtil.wrapSQL; the method
        // returns true when at least one row matches.
        if (MCArchive.isArchiveRoute(route.getRouteKey())) {
            sql = ArchiveUtil.wrapSQL(sql, true, true);
        }
        return DB.query(route, sql, new Object[] {pkValue}, (ResultSet rs) -> {
            return rs.next();
        });
    }

    protected void deleteDuplicate(String tableName, String pkField, List<Object> pks) {
        List<List> splitList = deleteSplitList(pks);
        for (List range : splitList) {
            SqlBuilder delSqlBuilder = new SqlBuilder();
            delSqlBuilder.append("/*dialect*/", new Object[0]);
            delSqlBuilder.append("/*XDB:NO_SHARDING*/", new Object[0]);
            delSqlBuilder.append("delete from ", new Object[0]).append(tableName, new Object[0]);
            // Each range becomes its own delete statement, run on the from route rather than on a
            // caller-given route.
            delSqlBuilder.append(" where ", new Object[0]).appendIn(pkField, range);
            ArchiveUtil.wrapSqlBuilderExecute(configuration.getFromRoute(), delSqlBuilder);
        }
    }

    protected List<List> deleteSplitList(List<Object> pks) {
        List<List> ranges = new ArrayList<>(10);
        int pageSize = ArchiveConstant.DELETE_SPLIT_SIZE;
        // Keys are paged only when split deletion is on and there are more keys than the page
        // size, otherwise the whole list, even an empty one, is one range. With a page size of 500
        // and 1200 keys the loop yields index ranges 0–499, 500–999 and 1000–1199, stopping once
        // toIndex is the last index.
        if (ArchiveServiceConfig.isArchiveSplitDelEnable() && pks.size() > pageSize) {
            int total = pks.size();
            int i = 0;
            int toIndex;
            do {
                int fromIndex = i;
                i += pageSize;
                toIndex = Math.min(i, total) - 1;
                // subList is a view backed by pks, so pks must not be structurally changed while
                // the ranges are in use.
                List<Object> range = pks.subList(fromIndex,  toIndex + 1);
                ranges.add(range);
            } while (toIndex != total - 1);
        } else {
            ranges.add(pks);
        }
        return ranges;
    }

}
