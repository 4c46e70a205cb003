/*
 * Writes batches of records from the cross-database reader into the target table over a supplied
 * connection. On MySQL each batch goes through replace into. On other databases the batch's keys
 * are first deleted in chunks and the rows then inserted, so a batch written twice leaves one
 * copy. The keys are fpkid for language tables and the primary key otherwise. After each batch the
 * progress description and the last pk reached are stored.
 */
package kd.bos.archive.sync.service.taskgroup.split;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.sync.DBUtil;
import kd.bos.archive.sync.service.taskgroup.SyncCrossWriterAbst;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;

public class SyncCrossDataWriter extends SyncCrossWriterAbst {

    private ArchiveSplitTaskEntity splitTaskEntity;
    private String targetTable;
    private String pkField;
    private boolean isLang;
    private boolean isReplace;
    private String columnFields;
    private String crossInsertSql;

    public SyncCrossDataWriter(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration,
                               ArchiveConfig config, String columnFields, IProgress progress) {
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        this.columnFields = columnFields;
        this.pkField = config.getPrimaryKey();
        this.isLang = config instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) config).isLangTableConfig();
        // isReplace must be set before getCrossInsertSql runs below, because it chooses between
        // replace into and insert into.
        this.isReplace = "mysql".equalsIgnoreCase(configuration.getConnectionType().getConnectionTypeCode());
        this.targetTable = config.getTable();
        this.crossInsertSql = getCrossInsertSql(this.columnFields, this.targetTable);
    }

    @Override
    public void doBatchInsert(Connection connection, List<RowRecord> writerBuffer) throws SQLException {
        // The buffer must hold at least one record, since get(0) is read. The first and last pks
        // only feed the progress message and toPk.
        Object fromPK = writerBuffer.get(0).getPk();
        Object toPK = writerBuffer.get(writerBuffer.size() - 1).getPk();
        int bufferSize = writerBuffer.size();
        StringBuilder sql = new StringBuilder(128);
        sql.setLength(0);
        // 事先按批删除已存在的数据
        if (!isReplace) {
            List<Object> pks;
            if (isLang) {
                pks = writerBuffer.stream().map(RowRecord::getPkId).collect(Collectors.toList());
            } else {
                pks = writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList());
            }
            // Each chunk becomes one delete statement. For example, a chunk of three keys on a
            // language table gives delete from T where fpkid in (?,?,?).
            List<List> splitList = deleteSplitList(pks);
            for (List range : splitList) {
                StringBuilder delSql = new StringBuilder();
                delSql.append("delete from ").append(targetTable).append(" where ");
                if (isLang) {
                    delSql.append("fpkid");
                } else {
                    delSql.append(pkField);
                }
                delSql.append(" in (");
                int n = range.size();
                for (int i = 0; i < n; i++) {
                    delSql.append("?");
                    if (i != n - 1) {
                        delSql.append(",");
                    }
                }
                delSql.append(")");
                DBUtil.execute(connection, delSql.toString(), range.toArray());
            }
        }

        // Each record's columns are bound in the order of columnFields, which matches the
        // placeholders of crossInsertSql.
        List<Object[]> fieldValuesList = writerBuffer.stream()
                .map(RowRecord::getColumns).collect(Collectors.toList());
        DBUtil.executeBatch(connection, this.crossInsertSql, fieldValuesList);

        progress.setProgressDesc_2(BosRes.get("bos-archive", "CrossMoveWork_3",
                "Cross-database migration, mvtable:{0},index={1},fromPK={2},toPK={3},size={4}",
                new Object[] { targetTable, splitTaskEntity.getIndex(), fromPK, toPK, bufferSize }));
        progress.setExecSql(sql.toString());
        progress.setToPk(toPK);
        progress.store();
    }

    /**
     * Builds one statement with a placeholder per field. For example, fields "fid,fname" on table
     * T give insert into T (fid,fname) values (?,?), or replace into on MySQL.
     */
    private String getCrossInsertSql(String fieldsString, String targetTable) {
        StringBuilder sql = new StringBuilder();
        sql.setLength(0);
        if (this.isReplace) {
            sql.append("replace into ").append(targetTable);
        } else {
            sql.append("insert into ").append(targetTable);
        }
        sql.append(" (").append(fieldsString).append(") values (");
        int n = fieldsString.split(",").length;
        for (int i = 0; i < n; i++) {
            sql.append("?");
            if (i != n - 1) {
                sql.append(",");
            }
        }
        sql.append(")");
        return sql.toString();
    }
}
