/*
 * Writes each batch of primary keys into the main table's pk intermediate table as (fid, findex)
 * pairs. When the configuration is sharded (xdb), the constructor resolves the main table's
 * sharding fields and strategy once. Each doBatchInsert then re-reads the sharding column values
 * for the batch's pks from the source table and computes every row's shard index. The re-read rows
 * replace the incoming buffer before the write. After the write, the last written pk and a
 * progress text are stored through the shared progress object.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

public class PkReverseWriter extends DBWriterAbst {
    private ShardingConfig mainShardingConfig;
    private String[] fields;
    /**
     * One FilterType per sharding field, all eq, so shardingIndex treats every sharding column
     * value as an exact match.
     */
    private FilterType[] fts;
    private AbstractShardingStrategy mainShardingStrategy;
    /**
     * Size of the incoming batch, set at the start of doBatchInsert before queryShardValues reads
     * it as the query's top limit and list capacity.
     */
    private int bufferSize;
    /**
     * loop is a counter, it is used to count the number of times the thread goes through the write,
     * When the count value is greater than 3, progress.isNeedDel() is set to false, avoided always delete the retrieved pks.
     */
    private int loop = 0;

    public PkReverseWriter(DBConfiguration configuration, IProgress progress) {
        super(configuration, progress);
        // Without xdb these sharding fields stay null; only the xdb branch of doBatchInsert reads
        // them.
        if (this.configuration.isXdb()) {
            mainShardingConfig = XDBConfig.getShardingConfigProvider().getConfig(this.configuration.getMainTable());
            fields = mainShardingConfig.getShardingFields();
            fts = new FilterType[fields.length];
            for (int i = 0; i < fields.length; i++) {
                fts[i] = FilterType.eq;
            }
            mainShardingStrategy = (AbstractShardingStrategy) mainShardingConfig.getShardingStrategy();
            try (final XDBExternal xdbe = XDBExternal.notSupportedAlways("PkReverseWriter");
                 final Cache cc = CacheContext.get().createExecutorCache()) {
                // Runs ensureTableInited inside the table manager context of the target route, so
                // the strategy is ready before doBatchInsert calls shardingIndex.
                DB.__setupExtContextForUsingXdbTableManager(this.configuration.getToRoute(), false, () -> {
                    mainShardingStrategy.ensureTableInited();
                    return null;
                });
            } catch (Exception exception) {
                throw ExceptionUtil.asRuntimeException(exception);
            }
        }
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        this.bufferSize = writerBuffer.size();

        if (configuration.isXdb()) {
            List<Object> pks = writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList());
            // Only pks still found in the source table come back, in the order the query returns
            // them, so the buffer can shrink or become empty.
            List<RowRecord> rowRecordList = queryShardValues(pks);
            try (final XDBExternal xdbe = XDBExternal.notSupportedAlways("PkReverseWriter.doBatchInsert");
                 final Cache cc = CacheContext.get().createExecutorCache();
                 ShardingContext ctx = ShardingContext.create()) {
                ctx.setStatementType(StatementType.insert);

                DB.__setupExtContextForUsingXdbTableManager(this.configuration.getToRoute(), false, () -> {
                    // shardingIndex returns an array of indexes; the first one becomes the row's
                    // findex.
                    rowRecordList.forEach(item -> item.setIndex(mainShardingStrategy.shardingIndex(fts, item.getColumns())[0]));
                    return null;
                });
            } catch (Exception exception) {
                throw ExceptionUtil.asRuntimeException(exception);
            }
            writerBuffer = rowRecordList;
        }

        // Reached with an empty list when none of the batch's pks were found in xdb mode;
        // returning here also keeps the get(0) below from failing.
        if (writerBuffer.isEmpty()) {
            return;
        }

        ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
        String mainMvTable = mainTN.getArchivePkmTable(configuration.getConfigEntity().getSuffix());

        List<Object[]> paramsList = writerBuffer.stream().map(RowRecord::getPkAndIndex).collect(Collectors.toList());
        StringBuilder sql = new StringBuilder(128);
        sql.setLength(0);
        // On MySQL, replace into overwrites a row with the same key, so a re-run needs no delete;
        // other databases insert plainly and remove earlier copies only while progress still asks
        // for deletion.
        if (DBType.MySQL == dbType) {
            //防重处理
            sql.append("replace into ").append(mainMvTable).append("(fid,findex) values(?,?)");
        } else {
            if (progress.isNeedDel()) {
                deleteDuplicate(mainMvTable, "fid",
                        writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
            }
            sql.append("insert into ").append(mainMvTable).append("(fid,findex) values(?,?)");
        }
        DB.executeBatch(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);
        // Taken after the xdb replacement, so it is the last row actually written, not the last
        // incoming one.
        Object lastPk = writerBuffer.get(writerBuffer.size() - 1).getPk();

        //进度处理
        if (progress.isNeedDel()) {
            // Counts only batches written while deletion is on: batches 1 to 4 delete first, then
            // loop becomes 4 (> 3), deletion is switched off, and batch 5 onward only inserts.
            loop++;
            if (loop > 3) {
                progress.setNeedDel(false);
            }
        }
        // The pks figure is the incoming batch size, which in xdb mode can exceed the number of
        // rows written.
        progress.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_5",
                "pk intermediate table data generation:fromPK={0}, toPK={1}, pks={2}", writerBuffer.get(0).getPk(), lastPk, this.bufferSize));
        progress.setToPk(lastPk);
        progress.store();
    }

    /**
     * From the current batch data, query the shard column values from main table.
     * Supplement RowRecord.
     *
     * @param pks processing pk object list
     * @return returns the processed RowRecord collection
     */
    private List<RowRecord> queryShardValues(List<Object> pks) {
        // The pk alias is selected first, so result column 1 is the pk and columns 2..n hold the
        // sharding fields in the order of fields.
        String pkField = this.configuration.getRootDT().getPrimaryKey().getAlias();
        String fieldsAppend = ArchiveUtil.joinArray(this.fields, ",");

        String fromTable = this.configuration.getMainTable();
        // Archiving reads the main archive config's table and unarchiving its logic table; with no
        // MainArchiveConfig the main table is kept.
        boolean isArchive = this.configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
        for (ArchiveConfig config : this.configuration.getConfigs()) {
            if (config instanceof MainArchiveConfig) {
                fromTable = isArchive ? config.getTable() : config.getLogicTable();
                break;
            }
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("/*XDB:NO_SHARDING*/");
        sqlBuilder.append("select top ").append(this.bufferSize + "").append(" ").
                append(pkField).append(",").
                append(fieldsAppend).
                append(" from ").
                append(fromTable).
                append(" where ").
                appendIn(pkField, pks);
        // Example: two sharding fields give n = 3, so result columns 2 and 3 go to RowRecord
        // columns 0 and 1.
        int n = fields.length + 1;
        return DB.query(this.configuration.getFromRoute(),
                sqlBuilder,
                rs -> {
                    List<RowRecord> rowRecordList = new ArrayList<>(this.bufferSize);
                    while (rs.next()) {
                        RowRecord rowRecord = new RowRecord(n - 1);
                        Object pkValue = rs.getObject(1);
                        rowRecord.setPk(pkValue);
                        for (int i = 2; i <= n; i++) {
                            rowRecord.setColumn(i - 2, rs.getObject(i));
                        }
                        rowRecordList.add(rowRecord);
                    }
                    return rowRecordList;
                });
    }
}
