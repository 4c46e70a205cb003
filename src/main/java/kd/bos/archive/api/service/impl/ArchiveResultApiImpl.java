/*
 * Reports on archive runs through one shared instance: the number of archived rows for an entity,
 * route and start time, the task results of archive schedules, and the creation of reverse tasks
 * for archived rows. Schedule results are built per schedule id by loading its tasks, picking the
 * root task, and mapping each task to a TaskResultInfo with the archive route from its cross info.
 * Reverse first resolves the archive entity id for the entity and route, and returns 0 without
 * adding a task when none exists.
 */
package kd.bos.archive.api.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.api.ArchiveApiConstant;
import kd.bos.archive.api.dto.ScheduleResultInfo;
import kd.bos.archive.api.dto.TaskResultInfo;
import kd.bos.archive.api.service.ArchiveResultApi;
import kd.bos.archive.entity.ArchiveCrossInfoEntity;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.repository.ArchiveCrossInfoRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

public class ArchiveResultApiImpl implements ArchiveResultApi, ArchiveApiConstant {

    private static final Log logger = LogFactory.getLog(ArchiveResultApiImpl.class);

    private static final ArchiveResultApiImpl INSTANCE = new ArchiveResultApiImpl();

    public static ArchiveResultApi get() {
        return ArchiveResultApiImpl.INSTANCE;
    }

    /**
     * 归档数据数量
     *
     * @param entityName   实体名称
     * @param archiveRoute 存档库key
     * @param startTime    时间
     * @return long
     */
    @Override
    public long count(String entityName, String archiveRoute, Date startTime) {
        return ArchiveCrossInfoRepository.get().count(entityName, archiveRoute, startTime);
    }

    /**
     * 查询归档计划结果信息
     *
     * @param scheduleIdList 计划id
     * @return 归档结果集
     */
    @Override
    public List<ScheduleResultInfo> findScheduleResultInfo(List<Long> scheduleIdList) {

        // The initial capacity is only a size hint; the list grows to one entry per non-null id.
        List<ScheduleResultInfo> scheduleResultInfoList = new ArrayList<>(10);

        for (Long scheduleId : scheduleIdList) {

            // Null ids are skipped rather than failing; duplicate ids are not merged and produce
            // one entry each, in input order.
            if (Objects.isNull(scheduleId)) {
                continue;
            }

            List<TaskResultInfo> taskInfoList = getTaskResultInfos(scheduleId);

            ScheduleResultInfo scheduleResultInfo = new ScheduleResultInfo();
            scheduleResultInfo.setScheduleId(scheduleId);
            scheduleResultInfo.setTaskResultInfoList(taskInfoList);

            scheduleResultInfoList.add(scheduleResultInfo);
        }

        return scheduleResultInfoList;
    }

    /**
     * @param entityNumber 实体编码
     * @param archiveRoute 存档库key
     * @param pkList       归档id（主键值）
     * @return long 归档反归档任务id
     */
    @Override
    public long reverse(String entityNumber, String archiveRoute, List<Object> pkList) {
        long entityId = findEntityId(entityNumber, archiveRoute);

        // 0 is both the not-found marker from findEntityId and this method's result, so callers
        // can tell that no reverse task was added.
        if (entityId == 0) {
            ArchiveUtil.logInfo(ResManager.loadKDString("[ %1$s ] There is no data in the archive repository [ %2$s ].", "ArchiveResultApiImpl_0", "bos-archive", entityNumber, archiveRoute));
            return 0;
        }

        return ArchiveManager.get().addArchiveReverseTask(entityId, pkList);
    }

    private long findEntityId(String entityNumber, String archiveRoute) {
        ArchiveEntityEntity archiveEntityEntity =
                ArchiveEntityRepository.get().loadArchiveEntity(entityNumber, archiveRoute);

        // A missing archive entity row maps to 0 instead of null.
        return Objects.isNull(archiveEntityEntity) ? 0 : archiveEntityEntity.getId();
    }

    @NotNull
    private List<TaskResultInfo> getTaskResultInfos(Long scheduleId) {
        List<ArchiveTaskEntity> archiveTaskEntities = ArchiveTaskRepository.get().loadTaskList(scheduleId);
        Optional<ArchiveTaskEntity> rootTaskOptional = findRootTask(archiveTaskEntities);
        // Every task in the schedule gets the root task's entity number; with no root task, for
        // example an empty task list, it is the empty string.
        String rootEntityNumber = rootTaskOptional.isPresent() ? rootTaskOptional.get().getEntitynumber() : "";
        return archiveTaskEntities.stream().map(archiveTaskEntity -> toTaskResultInfo(archiveTaskEntity, rootEntityNumber)).collect(Collectors.toList());
    }

    private Optional<ArchiveTaskEntity> findRootTask(List<ArchiveTaskEntity> archiveTaskEntities) {
        // The root is the first task whose id equals its root id; a later task meeting the same
        // condition is ignored.
        return archiveTaskEntities.stream().filter(archiveTaskEntity -> archiveTaskEntity.getId() == archiveTaskEntity.getRootid()).findFirst();
    }

    private TaskResultInfo toTaskResultInfo(ArchiveTaskEntity archiveTaskEntity, String rootEntityNumber) {
        TaskResultInfo taskResultInfo = new TaskResultInfo();
        taskResultInfo.setTaskId(archiveTaskEntity.getId());
        taskResultInfo.setResult(archiveTaskEntity.getTaskstatus().toString());
        taskResultInfo.setEntityName(archiveTaskEntity.getEntitynumber());
        taskResultInfo.setRootEntityName(rootEntityNumber);
        taskResultInfo.setScheduleRcdId(archiveTaskEntity.getSchedulercdid());
        taskResultInfo.setCount(archiveTaskEntity.getTotalcount());

        // One cross info lookup per task, so a schedule with n tasks makes n extra repository
        // calls.
        ArchiveCrossInfoEntity archiveCrossInfoEntity = ArchiveCrossInfoRepository.get().loadCrossInfoByTaskId(archiveTaskEntity.getId());

        // Without cross info, archiveRoute keeps the TaskResultInfo default instead of being set.
        if (Objects.nonNull(archiveCrossInfoEntity)) {
            taskResultInfo.setArchiveRoute(archiveCrossInfoEntity.getArchiveRoute());
        }
        return taskResultInfo;
    }

}
