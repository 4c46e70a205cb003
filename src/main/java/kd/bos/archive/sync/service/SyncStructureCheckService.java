/*
 * Prepares the destination database's table structures before data is synced into it. doArchive
 * opens one JDBC connection from the destination config and checks each configured table. A
 * missing table is created under a per-table lock, with its columns, its primary key and, when
 * source and destination are the same kind, its other indexes. For an existing table, columns
 * missing on the destination are added and extra ones are only logged. Source metadata is read
 * through route; destination metadata and, in the mixed case, the DDL text come from the
 * Destination.
 */
package kd.bos.archive.sync.service;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.sync.DBUtil;
import kd.bos.archive.sync.DestinationConfig;
import kd.bos.archive.sync.spi.destination.Destination;
import kd.bos.archive.tablemanager.ArchiveLockCreateCall;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.util.DisCardUtil;
import kd.bos.util.JSONUtils;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public class SyncStructureCheckService extends TaskServiceAbst {
    /**
     * Route of the source database; every source-side metadata lookup (columns, primary key,
     * indexes) goes through it.
     */
    private final DBRoute route;
    private WriterConfiguration configuration;
    private Destination destination;

    /**
     * 同步模式
     *
     * @param configuration 写入配置
     */
    public SyncStructureCheckService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.TBSTRUCTCHK);
        this.configuration = configuration;
        this.route = this.configuration.getRoute();
        this.destination = configuration.getDestination();
    }

    /**
     * 对单据所有子表、主表建立
     */
    @Override
    public boolean doArchive() throws Exception {
        // The connection opened here is shared by every existence check, CREATE and ALTER below,
        // and is closed in the finally block even when a table step throws.
        DestinationConfig destinationConfig = configuration.getDestinationConfig();
        // 获取数据库连接
        Connection connection = DBUtil.getConnection(configuration.getConnectionType(), destinationConfig.getJdbcUrl(),destinationConfig.getUsername(), destinationConfig.getPassword());
        try {
            for (ArchiveConfig archiveConfig : configuration.getConfigs()) {
                String oriTable = archiveConfig.getTable();
                // Each configured table takes exactly one branch: create it when absent, otherwise
                // reconcile its columns.
                boolean isExist = existTable(connection, oriTable);
                if (!isExist) {
                    createCrossTable(connection,oriTable);
                }else{
                    // 表已存在则：字段增量同步校验
                    checkColumnSame(connection,oriTable);
                }
            }
            mp.setProgressDesc_1(BosRes.get("bos-archive", "TbStructureCheckService_0", "Structural Migration Complete"));
            // Progress is cleared and stored once all tables are handled; the method then reports
            // false to its caller.
            mp.setToPk(null);
            mp.store();
            return false;
        } finally {
            DBUtil.closeDBResources(null, null, connection);
        }
    }

    /**
     * 字段增量同步校验
     */
    private void checkColumnSame(Connection connection, String oriTable) throws SQLException {
        // Source columns come from the source route, while destination columns are read over the
        // shared connection by getColumns.
        List<Column> oriColumns = TableManager.get().getColumns(route, oriTable);
        List<Column> archiColumns = getColumns(connection,oriTable);

        // Each column returned here is added with its own ALTER statement, so a failure partway
        // leaves the earlier columns already added.
        List<Column> lackedColumn = TableManager.get().findLackedColumn(oriColumns, archiColumns);
        if (lackedColumn.size() > 0) {
            //补充缺少的column
            for (Column column : lackedColumn) {
                addColumn(connection,oriTable, column);
            }
        }

        // Surplus columns are never dropped or altered; they are only written to the log as JSON,
        // and a serialisation failure is swallowed.
        List<Column> surplusColumn = TableManager.get().findSurplusColumn(oriColumns, archiColumns);
        if (surplusColumn.size() > 0)  {
            if (log.isInfoEnabled()) {
                try {
                    log.warn(MessageFormat.format("SyncStructureCheckService checkColumnSame destination:{0},oriTable,{1},surplusColumn:{2}",
                            configuration.getDestinationConfig().getJdbcUrl(),oriTable, JSONUtils.toString(surplusColumn)));
                } catch (IOException e) {
                    // ignore
                    DisCardUtil.discard();
                }
            }
        }
    }

    /**
     * 历史库是否存在该表
     */
    public boolean existTable(Connection connection, String tableName) throws SQLException {
        // The existence SQL is dialect specific and comes from the Destination; the table counts
        // as present when the query yields at least one row.
        String existTableSql = configuration.getDestination().getExistTableSql(tableName);
        ResultSet resultSet = DBUtil.query(connection, existTableSql);
        try {
            return resultSet.next();
        } finally {
            DBUtil.closeResultSet(resultSet);
        }
    }


    public void createCrossTable(Connection connection, String oriTable) throws SQLException {
        // Creation is wrapped as a Callable so the locked block below can call it and sort its
        // checked exceptions.
        Callable<?> call = () -> {
            __docreateCrossTableLike(connection, oriTable);
            return null;
        };
        // The lock is keyed on the table name, and existence is checked again inside it, so two
        // callers racing on the same table do not both issue CREATE TABLE.
        ArchiveLockCreateCall.lockAndCall(oriTable, () -> {
            if (!existTable(connection, oriTable)) {
                try {
                    call.call();
                } catch (Exception e) {
                    // SQLException is rethrown unchanged to match this method's signature; any
                    // other exception is wrapped by ExceptionUtil.
                    if (e instanceof SQLException) {
                        throw (SQLException) e;
                    } else {
                        throw ExceptionUtil.wrap(e);
                    }
                }
            }
        });
    }


    private void __docreateCrossTableLike(Connection connection, String oriTable) throws SQLException {
        if (!existTable(connection, oriTable)) {
            //创建同名表
            String snapTable = DB.getOriginalsnapTableNameIfShardingTable(oriTable);
            Imeta meta = MetaFactory.getMeta(route);
            List<Column> columnList = meta.queryColumns(route, snapTable);
            // Same-kind destinations get DDL from the source meta directly; otherwise types are
            // first converted to KSQL types and the Destination renders the columns.
            if (configuration.isSourceDestinationSame()){
                String createTableSQL = meta.createTableSql(oriTable, columnList);
                DBUtil.execute(connection,createTableSQL, null);
            }else{
                columnList.forEach(item -> meta.convertDialectToKsqlDataType(item));
                String createTableSQL = createTableSql(oriTable, columnList);
                DBUtil.execute(connection,createTableSQL,null);
            }
            //创建主键
            PkInfo pkInfo = meta.queryPkInfo(route, snapTable);
            if (configuration.isSourceDestinationSame()){
                String createTablePK = meta.createPkIndexSql(oriTable, pkInfo, "", "");
                DBUtil.execute(connection,createTablePK, null);
            }else{
                // In the mixed case the primary-key statement comes from the Destination dialect
                // rather than the source meta.
                String createTablePK = destination.getCreatePkIndexSql(oriTable, pkInfo);
                DBUtil.execute(connection,createTablePK, null);
            }
            //创建非主键索引
            List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(route, oriTable, snapTable, pkInfo, "", "");
            if (configuration.isSourceDestinationSame()){
                //创建索引
                for (CreateIndexSqlInfo indexInfo : createIndexSqlInfoList) {
                    String createIndexSql = indexInfo.getCreateIndexSql();
                    DBUtil.execute(connection,createIndexSql, null);
                }
            }
        }
    }

    /**
     * 组装建表的SQL建表
     */
    public String createTableSql(String table, List<Column> columnList) {
        // Example: columns a and b on table T give "CREATE TABLE T(<desc a>,<desc b>)"; a comma
        // goes only before the second and later columns, and an empty list yields "CREATE TABLE
        // T()".
        StringBuilder createTableSQL = new StringBuilder(1024);
        createTableSQL.append("CREATE TABLE ").append(table).append("(");
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            Column column = columnList.get(i);
            if (i > 0) {
                createTableSQL.append(",");
            }
            createTableSQL.append(destination.getDialectColumnDesc(column));
        }
        createTableSQL.append(")");
        return createTableSQL.toString();
    }

    /**
     * 建表之后就是字段的增量同步逻辑，每次迁移的时候都进行校验以保证字段是最新的
     */
    public void addColumn(Connection connection,String table, Column column) {
        StringBuilder addColumnSql = new StringBuilder(1024);
        // 同构或者异构结构创建不同
        if (configuration.isSourceDestinationSame()){
            Imeta meta = MetaFactory.getMeta(route);
            addColumnSql.append("alter table ").append(table).append(" add ").append(meta.getColumnDesc(column, true));
        } else{
            // 异构
             Imeta meta = MetaFactory.getMeta(route);
             meta.convertDialectToKsqlDataType(column);
             addColumnSql.append("alter table ").append(table).append(" add ").append(destination.getDialectColumnDesc(column));
        }
        DBUtil.execute(connection,addColumnSql.toString(), null);
    }

    /**
     * 获取字段集合
     */
    public List<Column> getColumns(Connection connection,String table) {
        ResultSet resultSet = null;
        try {
            // The destination query must return columns labelled column_id, data_default,
            // column_name, data_type, data_length, data_precision and data_scale, because they are
            // read by these names.
            String sql = destination.getQueryColumnsSql(table);
            resultSet = DBUtil.query(connection, sql);

            List<Column> columnList = new ArrayList<>(50);
            while (resultSet.next()) {
                Column column = new Column();
                int column_id = resultSet.getInt("column_id");
                String data_default = resultSet.getString("data_default");

                String column_name = resultSet.getString("column_name");
                String data_type = resultSet.getString("data_type");
                // Length, precision and scale are read as strings, and SQL NULL becomes 0;
                // non-numeric text raises NumberFormatException, which the catch below turns into
                // a runtime exception.
                long data_length = parseLongNullAsZero(resultSet.getString("data_length"));
                int data_precision = parseIntNullAsZero(resultSet.getString("data_precision"));
                int data_scale = parseIntNullAsZero(resultSet.getString("data_scale"));
                column.setColumnId(column_id);
                column.setColumnName(column_name);
                column.setDataType(data_type);
                column.setDataLength(data_length);
                column.setDataPrecision(data_precision);
                column.setDataScale(data_scale);
                // The raw default text is passed through the Destination before it is stored, so
                // later comparisons use the decorated value.
                column.setDataDefault(destination.decorateDataDefault(data_default));
                columnList.add(column);
            }
            return columnList;
        } catch (Exception e) {
            // Every failure, checked or not, leaves as a runtime exception, and the result set is
            // still closed in finally.
            throw ExceptionUtil.asRuntimeException(e);
        } finally {
            DBUtil.closeResultSet(resultSet);
        }
    }


    /**
     * Example: null gives 0 and "18" gives 18; the long variant behaves the same way for
     * data_length.
     */
    private int parseIntNullAsZero(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    private long parseLongNullAsZero(String s) {
        return s == null ? 0 : Long.parseLong(s);
    }

}
