/*
 * Finishes one split sequence by counting the rows in its main temporary table and, once per step,
 * adding that count to the task total and the per-entity registry records that match the task
 * type. This bookkeeping runs while holding a semaphore taken from the configuration and is marked
 * done in mp. After that, the pk and tran temporary tables of every configured table are either
 * renamed and registered in a map table for backup, or dropped. insertEntity creates or increments
 * the archive entity records used by the archive branch.
 */
package kd.bos.archive.task.service.db.split;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.Semaphore;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveBasedataEntity;
import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveBasedataRepository;
import kd.bos.archive.repository.ArchiveCrossMvrcdRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.db.DB;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.DBArchiveManager;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.id.ID;

public class SplitTempCleanService extends SplitTaskServiceAbst {
    private DBConfiguration configuration;

    public SplitTempCleanService(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.TEMPCLEAN);
        this.configuration = configuration;
    }

    @Override
    public boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitTempCleanService doArchive begin,entitynumber:{0}, taskId:{1}",
                splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));
        long cnt = 0;
        // For example, an UNARCHIVE task counts the main table's tran table for this seq, while
        // every other type counts its pkm table.
        final String mainSeqMvTable = (ArchiveTaskTypeEnum.UNARCHIVE == configuration.getTaskEntity().getTasktype())
                ? ArchiveName.of(configuration.getMainTable()).getArchiveTranTable(splitTaskEntity.getSeq())
                : ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(splitTaskEntity.getSeq());
        // Once the step is marked executed, a rerun skips counting, which stops the totals from
        // being added twice; cnt then stays 0, so that rerun drops the temp tables instead of
        // backing them up.
        if (!mp.isCurStepExecuted()) {
            StringBuilder sql = new StringBuilder();
            sql.append(" select count(*) from ").append(mainSeqMvTable);
            // An empty result set yields 0.
            cnt = DB.query(configuration.getFromRoute(), sql.toString(), (ResultSet rs) -> {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0L;
            });
            // The bookkeeping updates run one holder at a time for everyone sharing this
            // semaphore, and the finally block releases it even when an update throws.
            Semaphore sp = configuration.getSplitTempCleanSemaphore();
            sp.acquire();
            try {
                // The task total is incremented even when cnt is 0.
                ArchiveTaskRepository.get().incTotalCount(configuration.getTaskEntity().getId(), cnt);
                String archiveKey = null;
                // archiveKey joins the archive route and logic suffix; it stays null only for
                // DATACLEAN, which none of the branches below handles.
                if (ArchiveTaskTypeEnum.DATACLEAN != configuration.getTaskEntity().getTasktype()) {
                    archiveKey = configuration.getConfigEntity().getArchiveRoute()
                            + configuration.getConfigEntity().getLogicSuffix();
                }
                if (ArchiveTaskTypeEnum.ARCHIVE == configuration.getTaskEntity().getTasktype()) {
                    if (cnt > 0) {
                        // A cascade root registers every other entity in its cascade with count 0,
                        // which creates missing records without changing existing counts.
                        if (configuration.isCascadeConfigRoot()) {
                            List<ArchiveCascadeConfigEntity> cascadeConfigList = configuration
                                    .getCascadeConfigEntity().toArchiveCascadeConfigs();
                            for (ArchiveCascadeConfigEntity iterConfigEntity : cascadeConfigList) {
                                if (!iterConfigEntity.getEntitynumber()
                                        .equalsIgnoreCase(splitTaskEntity.getEntitynumber())) {// 非根实体不统计
                                    insertEntity(iterConfigEntity.getEntitynumber(), archiveKey, 0);
                                }
                            }
                        }
                        // Only the root entity receives the real row count.
                        insertEntity(splitTaskEntity.getEntitynumber(), archiveKey, cnt);
                        // The main sequence table is recorded against the task and source route.
                        ArchiveCrossMvrcdRepository.get().insertCrossMvrcd(configuration.getTaskEntity().getId(), configuration.getFromRoute(), mainSeqMvTable);
                    }
                } else if (ArchiveTaskTypeEnum.DATASYNC == configuration.getTaskEntity().getTasktype()) {
                    if (cnt > 0) {
                        ArchiveBasedataEntity entityEntity = ArchiveBasedataRepository.get()
                                .loadArchiveBasedata(splitTaskEntity.getEntitynumber(), archiveKey);
                        // Basedata is registered once per entity and key, and no count is kept.
                        if (null == entityEntity) {
                            ArchiveBasedataRepository.get().insertBasedata(splitTaskEntity.getEntitynumber(), archiveKey);
                        }
                    }
                } else if (ArchiveTaskTypeEnum.UNARCHIVE == configuration.getTaskEntity().getTasktype()) {
                    if (cnt > 0) {
                        ArchiveEntityEntity entityEntity = ArchiveEntityRepository.get()
                                .loadArchiveEntity(splitTaskEntity.getEntitynumber(), archiveKey);
                        // The reverse count of the existing archive entity grows by cnt.
                        ArchiveEntityRepository.get().incReverseCount(entityEntity.getId(), cnt);
                    }
                }
                // The executed flag is stored inside the semaphore, together with the updates it
                // guards.
                mp.setCurStepExecuted(true);
                mp.store(false);
            } finally {
                sp.release();
            }
        }
        // 归档、反归档时，若开启临时表备份，则把临时表改名保留并登记到映射表，否则直接删除临时表
        boolean isBack = false;
        StringBuilder sql = new StringBuilder();
        // Only archive and unarchive tasks can keep backups, so only they ensure the map table
        // exists and prepare the five-parameter insert.
        if (configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE
                || configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.ARCHIVE) {
            ArchiveName tn = ArchiveName.of(configuration.getMainTable());
            String tableNameMapTable = tn.getArchiveMapTable();
            boolean isExist = TableManager.get().existTable(configuration.getFromRoute(), tableNameMapTable);
            if (!isExist) {
                TableManager.get().createMapTable(configuration.getFromRoute(), configuration.getMainTable());
            }
            sql.append("insert into ").append(tableNameMapTable);
            sql.append("(fid ,ftaskid,ftable_name,fmap_name,fcleanstatus)").append(" values (?,?,?,?,?)");
            isBack = true;
        }
        for (ArchiveConfig archiveConfig : configuration.getSortKey()) {
            String pkmTable = ArchiveName.of(archiveConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
            // A backup needs the global switch on, an archive or unarchive task, and a positive
            // count from this run; otherwise the pkm table is dropped.
            if (ArchiveServiceConfig.isEnableTrantbBack() && isBack && cnt > 0) {
                // The new name is "archi_" plus a freshly generated id in lowercase base 36, so
                // each backup gets its own name.
                String mapName = "archi_" + ID.longTo36Radix(ID.genLongId()).toLowerCase();
                TableManager.get().backTable(configuration.getFromRoute(), pkmTable, mapName);
                // Each map row holds a new id, the task id, the original table name, the backup
                // name and the initial clean status.
                DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[] {
                        ID.genLongId(), configuration.getTaskEntity().getId(), pkmTable, mapName, '0' });
            } else {
                TableManager.get().dropTable(configuration.getFromRoute(), pkmTable);
            }
        }
        // The tran tables of every config go through the same backup-or-drop rule as the pkm
        // tables above.
        for (ArchiveConfig ac : configuration.getConfigs()) {
            String tranTable = ArchiveName.of(ac.getTable()).getArchiveTranTable(splitTaskEntity.getSeq());
            if (ArchiveServiceConfig.isEnableTrantbBack() && isBack && cnt > 0) {
                String mapName = "archi_" + ID.longTo36Radix(ID.genLongId()).toLowerCase();
                TableManager.get().backTable(configuration.getFromRoute(), tranTable, mapName);
                DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[] {
                        ID.genLongId(), configuration.getTaskEntity().getId(), tranTable, mapName, '0' });
            } else {
                TableManager.get().dropTable(configuration.getFromRoute(), tranTable);
            }
        }
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitTempCleanService doArchive end,entitynumber:{0}, taskId:{1}",
                splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));
        return false;
    }

    /**
     * A missing record is inserted with the given count and route type, and a config reload is
     * then requested for that entity; an existing record is incremented only for a positive count,
     * so cascade children passed 0 are left unchanged.
     */
    private void insertEntity(String entityNumber, String archiveKey, long archiveCount) {
        ArchiveEntityEntity entityEntity = ArchiveEntityRepository.get().loadArchiveEntity(entityNumber, archiveKey);
        if (null == entityEntity) {
            ArchiveEntityRepository.get().insertEntity(entityNumber, archiveKey, archiveCount,configuration.getConfigEntity().getRouteType());
            DBArchiveManager.get().notifyReloadArchiveConfig(entityNumber);
        } else if (archiveCount > 0) {
            ArchiveEntityRepository.get().incArchiveCount(entityEntity.getId(), archiveCount);
        }
    }
}
