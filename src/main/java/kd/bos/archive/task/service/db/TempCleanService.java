/*
 * Finishes an archive, unarchive or data-clean task by disposing of the main table's archive
 * PK-map table, recording results and scheduling follow-up work. For archive and unarchive tasks
 * that moved rows, the table is renamed to a generated backup name and recorded in a map table
 * when backup is enabled; in every other case it is dropped. Archive and unarchive tasks that
 * moved rows then get a cross-info record. Those two task types also report success both through
 * DBArchiveResultNotifier and through the MQ publisher. Last, a top-level, plugin-free archive or
 * data-clean task may queue a copy of itself or a task for the next shard.
 */
package kd.bos.archive.task.service.db;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveCrossInfoEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveCrossInfoRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.resultnotify.ArchiveResultEnum;
import kd.bos.archive.task.resultnotify.DBArchiveResultNotifier;
import kd.bos.archive.task.resultnotify.mq.ArchiveResultNotifyPublish;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.id.ID;

public class TempCleanService extends TaskServiceAbst {

    /**
     * Supplies the source route, main table, suffixes, plugin and sharding information that drive
     * each branch below.
     */
    private DBConfiguration configuration;

    public TempCleanService(ArchiveTaskEntity taskEntity, DBConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.TEMPCLEAN);
        this.configuration = configuration;
    }

    @Override
    public boolean doArchive() throws Exception {

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler TempCleanService doArchive begin,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));

        // The total count gates backup, the cross-info record and continuation; at zero the table
        // is dropped and no cross-info is written.
        long cnt = taskEntity.getTotalcount();
        // PK-map table name built from the main table and the configured suffix; it is the table
        // backed up or dropped below.
        String mainMvTable = ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix());
        boolean isBack = false;

        StringBuilder sql = new StringBuilder();

        // 归档和反归档需要备份
        if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE || taskEntity.getTasktype() == ArchiveTaskTypeEnum.ARCHIVE) {
            // The map table is created on demand on the source route. sql stays empty for other
            // task types and is only executed when isBack is true.
            ArchiveName tn = ArchiveName.of(configuration.getMainTable());
            String tableNameMapTable = tn.getArchiveMapTable();
            boolean isExist = TableManager.get().existTable(configuration.getFromRoute(), tableNameMapTable);
            if (!isExist) {
                TableManager.get().createMapTable(configuration.getFromRoute(), configuration.getMainTable());
            }
            // Five placeholders: a new id, the task id, the original table name, the backup name
            // and a clean status of '0'.
            sql.append("insert into ").append(tableNameMapTable);
            sql.append("(fid ,ftaskid,ftable_name,fmap_name,fcleanstatus)").append(" values (?,?,?,?,?)");

            isBack = true;
        }

        // 归档库路由（含逻辑后缀）
        String archiveRoute = configuration.getConfigEntity().getArchiveRoute() + configuration.getConfigEntity().getLogicSuffix();

        // Backup needs three things: the global switch, an archive or unarchive task, and a count
        // above zero. Data-clean tasks always fall to the drop branch.
        if (ArchiveServiceConfig.isEnableTrantbBack() && isBack && cnt > 0) {
            // 备表重命名
            String mapName = "archi_" + ID.longTo36Radix(ID.genLongId()).toLowerCase();
            TableManager.get().backTable(configuration.getFromRoute(), mainMvTable, mapName);

            // 备表记录中间信息
            DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true),
                    new Object[] {ID.genLongId(), taskEntity.getId(), mainMvTable, mapName, '0'});

        } else {
            // 删除数据
            TableManager.get().dropTable(configuration.getFromRoute(), mainMvTable);
        }

        // 生成中间记录
        if (isBack && cnt > 0) {
            // Written whenever isBack is true and the count is above zero, whether the table was
            // backed up or dropped. Both reverse and clean statuses start at "0".
            ArchiveCrossInfoEntity crossInfoEntity = new ArchiveCrossInfoEntity();
            crossInfoEntity.setUpdatetime(new Date());
            crossInfoEntity.setCreatetime(new Date());
            crossInfoEntity.setTaskid(taskEntity.getId());
            crossInfoEntity.setTasktype(taskEntity.getTasktype());
            crossInfoEntity.setEntitynumber(taskEntity.getEntitynumber());
            crossInfoEntity.setScheduleid(taskEntity.getScheduleid());
            crossInfoEntity.setBatchnum(taskEntity.getBatchnum());
            crossInfoEntity.setConfigid(taskEntity.getConfigid());
            crossInfoEntity.setTotalcount(taskEntity.getTotalcount());
            crossInfoEntity.setDatabaseType(configuration.getConfigEntity().getRouteType());
            crossInfoEntity.setArchiveRoute(archiveRoute);
            crossInfoEntity.setReversestatus("0");
            crossInfoEntity.setCleanstatus("0");
            ArchiveCrossInfoRepository.get().insertCrossInfo(crossInfoEntity);
        }

        // 归档上下游对接
        if ((ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype() || ArchiveTaskTypeEnum.UNARCHIVE == taskEntity.getTasktype())
                && configuration instanceof DBConfiguration)
        {
            // The builder is cleared and reused; for unarchive, reverse-move rows for this task
            // are deleted on the base route.
            if (ArchiveTaskTypeEnum.UNARCHIVE == taskEntity.getTasktype()) {
                sql.setLength(0);
                sql.append("delete from t_cbs_archi_reverse_mvrcd where ftaskid = ?");
                // 使用基础库路由
                DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[] {taskEntity.getId()});
            }
            ArchiveTaskEntity rootTaskEntity = taskEntity;
            // The root task is loaded only when rootid is set and differs from this task's id. Its
            // entity number is reported as the root entity, or "" if the load returns null.
            if (taskEntity.getRootid() != 0 && taskEntity.getRootid() != taskEntity.getId()) {
                rootTaskEntity = ArchiveTaskRepository.get().loadTask(taskEntity.getRootid());
            }
            // Both channels receive identical arguments: success status, entity numbers, task and
            // schedule-record ids, archive route and total count.
            DBArchiveResultNotifier.fireArchiveResultNotify(ArchiveResultEnum.SUCCESS.name(), taskEntity.getEntitynumber(),
                    null != rootTaskEntity ? rootTaskEntity.getEntitynumber() : "", taskEntity.getId(), taskEntity.getSchedulercdid(),
                    archiveRoute, taskEntity.getTotalcount());
            ArchiveResultNotifyPublish.get().publishResultNotify(ArchiveResultEnum.SUCCESS.name(), taskEntity.getEntitynumber(),
                    null != rootTaskEntity ? rootTaskEntity.getEntitynumber() : "", taskEntity.getId(), taskEntity.getSchedulercdid(),
                    archiveRoute, taskEntity.getTotalcount());
        }

        // 继续处理下一批数据
        if (configuration.getArchivePlugin() == null && configuration.getTaskEntity().getParentid() == 0
                && (ArchiveTaskTypeEnum.ARCHIVE == configuration.getTaskEntity().getTasktype()
                        || ArchiveTaskTypeEnum.DATACLEAN == configuration.getTaskEntity().getTasktype())) {

            // At or above EXCEED_LIMIT_SIZE, a copy of the same task is inserted when relay is
            // enabled or the configuration is xdb. Below the limit, only xdb configs advance to
            // the next sharding index, and a result of -1 from getNextShardingIndex ends the
            // chain.
            if (cnt >= ArchiveConstant.EXCEED_LIMIT_SIZE) {
                if (ArchiveServiceConfig.isEnableRelay() || configuration.isXdb()) {
                    ArchiveTaskRepository.get().insertTaskByCopy(configuration.getTaskEntity());
                }
            } else {
                if (configuration.isXdb()) {
                    long nextIndex = configuration.getNextShardingIndex(taskEntity.getIndex());
                    if (nextIndex != -1L) {
                        ArchiveTaskRepository.get().insertNextIndexTaskByCopy(configuration.getTaskEntity(), nextIndex);
                    }
                }
            }
        }

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler TempCleanService doArchive end,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));

        return false;
    }
}
