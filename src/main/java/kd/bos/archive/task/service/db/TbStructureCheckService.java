/*
 * Brings each archive table's structure into line with its source table before data moves between
 * the two routes. For each configured table pair, the logical archive table is created from the
 * source when it does not exist. When it does exist, columns missing on the archive side are
 * added, and extra archive columns are only logged. checkIndexSame compares the primary key and
 * secondary indexes across the routes and rebuilds whichever differ by name, uniqueness, column
 * order or sort direction. After all tables are processed, a run that is not plugin-triggered
 * marks the shared progress record as complete.
 */
package kd.bos.archive.task.service.db;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.util.DisCardUtil;
import kd.bos.util.JSONUtils;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public class TbStructureCheckService extends TaskServiceAbst {

    /**
     * Source route; only metadata is read from it, never DDL.
     */
    private final DBRoute route;

    /**
     * Route that holds the logical archive tables; every create, add, drop and index change
     * targets this route.
     */
    private final DBRoute archiveRoute;

    private DBConfiguration configuration;

    /**
     * When true, doArchive leaves the progress record untouched; the two-argument constructor
     * keeps the default false.
     */
    private boolean isTriggeredByPlugin;

    public TbStructureCheckService(ArchiveTaskEntity taskEntity, DBConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.TBSTRUCTCHK);
        this.configuration = configuration;
        this.route = this.configuration.getRoute();
        this.archiveRoute = this.configuration.getArchiveRoute();
    }

    public TbStructureCheckService(ArchiveTaskEntity taskEntity, DBConfiguration configuration, boolean isTriggeredByPlugin) {
        super(taskEntity, ArchiveTaskNodeEnum.TBSTRUCTCHK);
        this.configuration = configuration;
        this.route = this.configuration.getRoute();
        this.archiveRoute = this.configuration.getArchiveRoute();
        this.isTriggeredByPlugin = isTriggeredByPlugin;
    }

    @Override
    public boolean doArchive() throws Exception {
        boolean isCheckIndex = false;
        if (this.configuration.isXdb()) {
            DBType dbType = DB.getDBType(route);
            if (dbType != DBType.MySQL) {
                isCheckIndex = false;
            }
        }

        // Each config pairs a physical source table with the logical table name used on the
        // archive route.
        for (ArchiveConfig archiveConfig : this.configuration.getConfigs()) {

            String oriTable = archiveConfig.getTable();
            String logicTable = archiveConfig.getLogicTable();

            // create table
            boolean isExist = TableManager.get().existTable(archiveRoute, logicTable);
            // A table created here already copies the source structure, so the column check is
            // skipped for this config through continue.
            if (!isExist) {
                TableManager.get().createCrossTable(route, archiveRoute, oriTable, logicTable, configuration.getConfigEntity().getLogicSuffix());
                continue;
            }
            // check columns
            checkColumnSame(oriTable, logicTable);

            // check index
            if (isCheckIndex) {
                checkIndexSame(oriTable, logicTable);
            }
        }

        // Only task-driven runs write progress: they set the completion text, clear the to-PK and
        // persist the record.
        if (!isTriggeredByPlugin) {
            //更新进度描述为结构迁移完成
            mp.setProgressDesc_1(BosRes.get("bos-archive", "TbStructureCheckService_0", "Structural Migration Complete"));
            mp.setToPk(null);
            mp.store();
        }

        return false;
    }

    //检查字段：归档表缺失的字段补上，多余的字段只记录日志
    private void checkColumnSame(String oriTable, String logicTable) throws SQLException {

        // Column lists are read separately from each route. Each source column absent on the
        // archive side is added one at a time. Any SQLException stops the loop and propagates out
        // of doArchive.
        List<Column> oriColumns = TableManager.get().getColumns(route, oriTable);
        List<Column> archiColumns = TableManager.get().getColumns(archiveRoute, logicTable);
        List<Column> lackerColumn = TableManager.get().findLackedColumn(oriColumns, archiColumns);
        if (lackerColumn.size() > 0) {
            for (Column column : lackerColumn) {
                TableManager.get().addColumn(archiveRoute, logicTable, column);
            }
        }
        // Surplus archive columns are never dropped, so data already archived in them is kept;
        // they are only logged as JSON, and a serialization IOException is swallowed so logging
        // cannot abort the check.
        List<Column> surplusColumn = TableManager.get().findSurplusColumn(oriColumns, archiColumns);
        if (surplusColumn.size() > 0 && log.isInfoEnabled()) {
            try {
                log.warn(MessageFormat.format("TbStructureCheckService checkColumnSame archiveRoute:{0},oriTable,{1},surplusColumn:{2}", new Object[]{
                        archiveRoute.getRouteKey(), oriTable, JSONUtils.toString(surplusColumn)}));
            } catch (IOException e) {
                DisCardUtil.discard();
            }
        }
    }

    private void checkIndexSame(String oriTable, String logicTable) throws SQLException {

        // Primary key metadata is read from both routes and logged as JSON when info logging is
        // enabled; JSON failures are discarded.
        PkInfo oriPkInfo = TableManager.get().getPkInfo(route, oriTable);
        PkInfo archiPkInfo = TableManager.get().getPkInfo(archiveRoute, logicTable);

        if (log.isInfoEnabled()) {
            try {
                log.info(MessageFormat.format("TbStructureCheckService checkIndexSame route:{0},oriTable,{1},oriPkInfo:{2}", route.getRouteKey(), oriTable,
                        JSONUtils.toString(oriPkInfo)));
                log.info(MessageFormat.format("TbStructureCheckService checkIndexSame archiveRoute:{0},oriTable,{1},archiPkInfo:{2}",
                        archiveRoute.getRouteKey(), logicTable, JSONUtils.toString(archiPkInfo)));
            } catch (IOException e) {
                DisCardUtil.discard();
            }
        }

        // 1. check pk equal
        boolean isPkModify = false;
        // A rebuild is triggered first by a name mismatch (case-insensitive), then by a column
        // count mismatch, then by the first position whose column name or direction differs.
        // Example: source (fid asc, fentryid asc) against archive (fid asc) gives sizes 2 and 1,
        // so the key is rebuilt.
        if (!oriPkInfo.getIndexName().equalsIgnoreCase(archiPkInfo.getIndexName())) {
            isPkModify = true;
        }

        if (!isPkModify) {
            List<IndexColumnString> oriPkColumnList = oriPkInfo.getColumnNameList();
            List<IndexColumnString> archiPkColumnList = archiPkInfo.getColumnNameList();
            // A null column list counts as size 0, so two null lists compare equal and the
            // positional loop is skipped.
            int oriSize = null != oriPkColumnList ? oriPkColumnList.size() : 0;
            int archiSize = null != archiPkColumnList ? archiPkColumnList.size() : 0;
            if (oriSize != archiSize) {
                isPkModify = true;
            }

            if (!isPkModify && null != oriPkColumnList && null != archiPkColumnList) {
                for (int i = 0, n = oriSize; i < n; i++) {
                    IndexColumnString outerColumn = oriPkColumnList.get(i);
                    IndexColumnString innerColumn = archiPkColumnList.get(i);
                    // XOR is true when exactly one side is ascending, meaning the sort directions
                    // differ.
                    if (outerColumn.isAsc() ^ innerColumn.isAsc()) {
                        isPkModify = true;
                        break;
                    }
                    if (!outerColumn.getColumn().equalsIgnoreCase(innerColumn.getColumn())) {
                        isPkModify = true;
                        break;
                    }
                }
            }
        }

        if (isPkModify) {
            // The old archive key is dropped only when it has a name. The new key is then created
            // from the source definition with the configured logical suffix.
            if (null != archiPkInfo.getIndexName()) {
                TableManager.get().dropPkIndex(archiveRoute, logicTable, archiPkInfo.getIndexName());
            }
            TableManager.get().createPkIndex(archiveRoute, logicTable, oriPkInfo, -1,
                    configuration.getConfigEntity().getLogicSuffix());
        }

        // 2. check indexs
        List<IndexInfo> oriIndexs = TableManager.get().getIndexInfos(route, oriTable);
        List<IndexInfo> archiIndexs = TableManager.get().getIndexInfos(archiveRoute, logicTable);

        if (log.isInfoEnabled()) {
            try {
                log.info(MessageFormat.format("TbStructureCheckService checkIndexSame route:{0},oriTable,{1},oriIndexs:{2}", route.getRouteKey(), oriTable,
                        JSONUtils.toString(oriIndexs)));
                log.info(MessageFormat.format("TbStructureCheckService checkIndexSame archiveRoute:{0},oriTable,{1},archiIndexs:{2}",
                        archiveRoute.getRouteKey(), logicTable, JSONUtils.toString(archiIndexs)));
            } catch (IOException e) {
                DisCardUtil.discard();
            }
        }

        // Collects source index definitions to create. findDelIndex contributes changed ones and
        // findLackerIndex contributes absent ones; the capacity of 3 is only a sizing hint.
        List<IndexInfo> modifyIndexs = new ArrayList<>(3);
        List<IndexInfo> delIndexs = findDelIndex(oriIndexs, archiIndexs, modifyIndexs);
        findLackerIndex(oriIndexs, archiIndexs, modifyIndexs);

        // Drops run before adds, so a changed index is removed before its source version is
        // recreated under the same name.
        if (delIndexs.size() > 0) {
            // 删除索引前判断索引是否为主键
            for (IndexInfo indexInfo : delIndexs) {
                // Indexes that share the source primary key's name are skipped in both loops,
                // because the key was already reconciled above.
                if (indexInfo.getIndexName().equalsIgnoreCase(oriPkInfo.getIndexName())) {
                    continue;
                }
                TableManager.get().dropIndex(archiveRoute, logicTable, indexInfo.getIndexName());
            }
        }
        if (modifyIndexs.size() > 0) {
            // 新增索引前判断索引是否为主键
            for (IndexInfo indexInfo : modifyIndexs) {
                if (indexInfo.getIndexName().equalsIgnoreCase(oriPkInfo.getIndexName())) {
                    continue;
                }
                TableManager.get().addIndex(archiveRoute, logicTable, indexInfo);
            }
        }
    }

    /**
     * 找出归档表中原表不存在或与原表定义不一致的索引，不一致的原表索引放入modifyIndex
     */
    private List<IndexInfo> findDelIndex(List<IndexInfo> oriIndexs, List<IndexInfo> archiIndexs, List<IndexInfo> modifyIndex) {

        // Example: archive idx_a(fbillno asc) against source idx_a(fbillno desc) gives a direction
        // XOR of true. The archive idx_a goes into the returned drop list and the source idx_a
        // goes into modifyIndex. Comparison is positional, so the same columns in a different
        // order also count as changed.
        List<IndexInfo> delIndex = new ArrayList<>();
        for (IndexInfo outer : archiIndexs) {
            boolean isSurplus = true;
            boolean isModify = false;
            for (IndexInfo inner : oriIndexs) {
                if (inner.getIndexName().equalsIgnoreCase(outer.getIndexName())) {
                    isSurplus = false;
                    if (outer.isUnique() ^ inner.isUnique()) {
                        isModify = true;
                        modifyIndex.add(inner);
                    } else {
                        List<IndexColumnString> outerColumnList = outer.getColumnNameList();
                        List<IndexColumnString> innerColumnList = inner.getColumnNameList();
                        if (outerColumnList.size() == innerColumnList.size()) {
                            for (int i = 0, n = outerColumnList.size(); i < n; i++) {
                                IndexColumnString outerColumn = outerColumnList.get(i);
                                IndexColumnString innerColumn = innerColumnList.get(i);
                                if (outerColumn.isAsc() ^ innerColumn.isAsc()) {
                                    isModify = true;
                                    modifyIndex.add(inner);
                                    break;
                                }
                                if (!outerColumn.getColumn().equalsIgnoreCase(innerColumn.getColumn())) {
                                    isModify = true;
                                    modifyIndex.add(inner);
                                    break;
                                }
                            }
                        } else {
                            isModify = true;
                            modifyIndex.add(inner);
                        }
                    }
                    // Only the first source index whose name matches is compared.
                    break;
                }
            }
            // isSurplus is cleared on any name match, so the two flags are never both true, and
            // each archive index is added to the drop list at most once.
            if (isModify) {
                delIndex.add(outer);
            }
            if (isSurplus) {
                delIndex.add(outer);
            }
        }

        return delIndex;
    }

    private List<IndexInfo> findLackerIndex(List<IndexInfo> oriIndexs, List<IndexInfo> archiIndexs, List<IndexInfo> modifyIndexs) {

        // Matching is by name only, and definition differences are left to findDelIndex. Because
        // findDelIndex only adds names present on the archive side, and this loop only adds names
        // absent from it, each uniquely named source index enters modifyIndexs at most once. The
        // list is filled in place and the same instance is returned.
        for (IndexInfo outer : oriIndexs) {
            boolean isLacked = true;
            for (IndexInfo inner : archiIndexs) {
                if (inner.getIndexName().equalsIgnoreCase(outer.getIndexName())) {
                    isLacked = false;
                    break;
                }
            }
            if (isLacked) {
                modifyIndexs.add(outer);
            }
        }
        return modifyIndexs;
    }
}
