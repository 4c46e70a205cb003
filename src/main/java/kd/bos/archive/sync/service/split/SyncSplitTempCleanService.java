/*
 * Final cleanup step of a split task. On its first execution it counts the rows in the main
 * table's per-sequence pkm table and adds that count to the parent task's total, then marks the
 * step as executed. It then drops the per-sequence pkm table of every sort-key config and the tran
 * table of every config on the configured route.
 */
package kd.bos.archive.sync.service.split;

import java.text.MessageFormat;
import java.util.concurrent.Semaphore;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.db.DB;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * @Description 同步归档-分库-临时表清理
 */
public class SyncSplitTempCleanService extends SplitTaskServiceAbst {


    /**
     * Gives the route, the table configs, the parent task entity and the semaphore shared for the
     * total-count update.
     */
    private WriterConfiguration configuration;

    public SyncSplitTempCleanService(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.TEMPCLEAN);
        this.configuration = configuration;
    }

    @Override
    public boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitTempCleanService doArchive begin,entitynumber:{0}, taskId:{1}", 
                splitTaskEntity.getEntitynumber(),
                splitTaskEntity.getId()));
        // Stays 0 when the count block is skipped on a re-run.
        long cnt = 0;
        String mainSeqMvTable = ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(splitTaskEntity.getSeq());
        // 更新总记录数
        if (!mp.isCurStepExecuted()) {
            StringBuilder sql = new StringBuilder();
            sql.append(" select count(*) from ").append(mainSeqMvTable);
            // An empty result set yields 0, so nothing is added to the total.
            cnt = DB.query(configuration.getRoute(), sql.toString(), rs -> {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0L;
            });
            // The increment and the progress store run while holding the configuration's
            // semaphore. It is released in finally, even if either call throws.
            Semaphore sp = configuration.getSplitTempCleanSemaphore();
            sp.acquire();
            try {
                ArchiveTaskRepository.get().incTotalCount(configuration.getTaskEntity().getId(), cnt);
                mp.setCurStepExecuted(true);
                mp.store(false);
            } finally {
                sp.release();
            }
        }

        // The drops run on every execution, including re-runs where the counting was skipped.
        for (ArchiveConfig archiveConfig : configuration.getSortKey()) {
            String pkmTable = ArchiveName.of(archiveConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
            TableManager.get().dropTable(configuration.getRoute(), pkmTable);
        }
        for (ArchiveConfig ac : configuration.getConfigs()) {
            String tranTable = ArchiveName.of(ac.getTable()).getArchiveTranTable(splitTaskEntity.getSeq());
            TableManager.get().dropTable(configuration.getRoute(), tranTable);
        }

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitTempCleanService doArchive end,entitynumber:{0}, taskId:{1}", 
                splitTaskEntity.getEntitynumber(),
                splitTaskEntity.getId()));


        return false;
    }
}
