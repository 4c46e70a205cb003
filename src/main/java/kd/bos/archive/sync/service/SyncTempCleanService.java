/*
 * Cleanup node of a sync task: it drops the main table's pk work table, named from the config
 * suffix. It then decides whether to queue follow-up work. A task without a plugin whose total
 * count reached the limit is copied when relay is enabled or the table is sharded. Otherwise a
 * sharded table gets a copy for its next shard index, if there is one.
 */
package kd.bos.archive.sync.service;

import java.text.MessageFormat;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.db.archive.ArchiveName;

public class SyncTempCleanService extends TaskServiceAbst {
    private WriterConfiguration configuration;

    public SyncTempCleanService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.TEMPCLEAN);
        this.configuration = configuration;
    }

    @Override
    public boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncTempCleanService doArchive begin,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
        // The task's total count is compared with EXCEED_LIMIT_SIZE to decide whether data may
        // remain to be moved.
        long cnt = taskEntity.getTotalcount();
        // 当前表pk mv表删除
        String mainMvTable = ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix());
        TableManager.get().dropTable(configuration.getRoute(), mainMvTable);
        // Because this is an else-if, a sharded task that hit the limit is copied for its current
        // shard, and no next-shard task is queued in that run.
        if (configuration.getArchivePlugin() == null && cnt >= ArchiveConstant.EXCEED_LIMIT_SIZE) {
            // 无插件且迁移数量达到上限时，复制任务以继续迁移剩余数据
            if (ArchiveServiceConfig.isEnableRelay() || configuration.isXdb()) {
                ArchiveTaskRepository.get().insertTaskByCopy(configuration.getTaskEntity());
            }
        } else if (configuration.isXdb()) {
            // 分片表：为下一个分片创建任务
            long nextIndex = configuration.getNextShardingIndex(taskEntity.getIndex());
            // -1 from getNextShardingIndex means there is no further shard, so no task is
            // inserted.
            if (nextIndex != -1L) {
                ArchiveTaskRepository.get().insertNextIndexTaskByCopy(configuration.getTaskEntity(), nextIndex);
            }
        }
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncTempCleanService doArchive end,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
        // Always returns false after the follow-up decision; on an exception from the drop or the
        // inserts, no end log is written.
        return false;
    }
}
