/*
 * Splits records from a receiver into batches of bufferSize and passes each batch to a subclass's
 * doBatchInsert, which writes through the configured DBRoute rather than an explicit connection.
 * Helpers let subclasses check whether a primary key exists in a table and delete rows by key in
 * chunks, so a batch can be written again without duplicate keys. The database type is resolved
 * once from the route in the constructor, for subclasses that choose SQL per dialect.
 */
package kd.bos.archive.sync.service.taskgroup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.transport.exchanger.RecordReceiver;
import kd.bos.archive.transport.record.Record;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.MCArchive;

public abstract class SyncWriterAbst implements Writer {
    protected IProgress progress;
    protected int bufferSize;
    protected DBType dbType;
    protected WriterConfiguration configuration;

    public SyncWriterAbst(WriterConfiguration configuration, IProgress progress) {
        this.configuration = configuration;
        this.progress = progress;
        this.bufferSize = ArchiveConstant.INSERT_PAGE_SIZE;
        // Resolved once per writer from the configured route. Subclasses branch on it for every
        // batch.
        this.dbType = DB.getDBType(this.configuration.getRoute());
    }

    @Override
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public void startWrite(RecordReceiver recordReceiver) throws SQLException {
        List<RowRecord> writerBuffer = new ArrayList<>(this.bufferSize);
        Record record;
        // A null from the reader ends the stream. Each record must be a RowRecord or the cast
        // throws.
        while ((record = recordReceiver.getFromReader()) != null) {
            writerBuffer.add((RowRecord) record);
            // A full buffer is flushed immediately. For example, with bufferSize 500 and 1200
            // records, the flushes are 500 and 500, then 200 after the loop.
            if (writerBuffer.size() >= this.bufferSize) {
                // 执行插入
                doBatchInsert(writerBuffer);
                // The same list is cleared and refilled, so doBatchInsert must not hold on to it.
                writerBuffer.clear();
            }
        }
        // Flushes any remainder. An empty stream never calls doBatchInsert, so subclasses always
        // get at least one record.
        if (!writerBuffer.isEmpty()) {
            // 执行插入
            doBatchInsert(writerBuffer);
            writerBuffer.clear();
        }
    }

    protected abstract void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException;

    /**
     * 判断PK是否存在
     *
     * @param route 路由
     */
    protected boolean existsPK(DBRoute route, String tableName, String pkField, Object pkValue) {
        // Table and column names are spliced into the SQL text, and only pkValue is bound as a
        // parameter.
        String sql = "select 1 from " + tableName + " where " + pkField + "=?";
        // Archive routes get their SQL passed through ArchiveUtil.wrapSQL first. Other routes run
        // it as built.
        if (MCArchive.isArchiveRoute(route.getRouteKey())) {
            sql = ArchiveUtil.wrapSQL(sql, true, true);
        }
        // Using ResultSet::next as the handler yields true when at least one row matches and false
        // when none does.
        return DB.query(route, sql, new Object[]{pkValue}, ResultSet::next);
    }

    /**
     * 根据主键将数据删除
     */
    protected void deleteDuplicate(String tableName, String pkField, List<Object> pks) {
        // Each chunk produced by deleteSplitList becomes its own delete statement.
        List<List> splitList = deleteSplitList(pks);
        for (List range : splitList) {
            // A fresh builder per chunk keeps each statement limited to its own IN list.
            SqlBuilder delSqlBuilder = new SqlBuilder();
            delSqlBuilder.append("/*dialect*/");
            delSqlBuilder.append("/*XDB:NO_SHARDING*/");
            delSqlBuilder.append("delete from ").append(tableName);
            delSqlBuilder.append(" where ").appendIn(pkField, range);
            // Runs on the configured route, not on any route a caller passed to existsPK.
            ArchiveUtil.wrapSqlBuilderExecute(configuration.getRoute(), delSqlBuilder);
        }
    }

    /**
     * 删除分拆集合
     */
    protected List<List> deleteSplitList(List<Object> pks) {
        List<List> ranges = new ArrayList<>(10);
        int pageSize = ArchiveConstant.DELETE_SPLIT_SIZE;
        // Splits only when the switch is on and the key count exceeds DELETE_SPLIT_SIZE. Otherwise
        // one range holds pks itself.
        if (ArchiveServiceConfig.isArchiveSplitDelEnable() && pks.size() > pageSize) {
            int total = pks.size();
            int i = 0;
            int toIndex;
            do {
                int fromIndex = i;
                i += pageSize;
                // toIndex is inclusive. With a page size of 1000 and 2500 keys, the ranges cover
                // 0–999, 1000–1999 and 2000–2499, and the loop stops when toIndex equals 2499.
                toIndex = Math.min(i, total) - 1;
                // Each range is a subList view backed by pks, not a copy.
                List<Object> range = pks.subList(fromIndex, toIndex + 1);
                ranges.add(range);
            } while (toIndex != total - 1);
        } else {
            ranges.add(pks);
        }
        return ranges;
    }
}
