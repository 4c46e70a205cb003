/*
 * Runs the data migration node of an Elasticsearch archive task by working through the task's
 * split subtasks. It loads the subtasks that have not yet run and claims each one by marking it as
 * executing. For each claimed subtask it runs a chain of split services: data clean alone for a
 * clean task, or structure check, then cross move, then data clean for other tasks. Before and
 * after the loop it counts the subtasks that are still unclosed and fails if any remain, so the
 * completion text is stored only when every subtask is closed.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.elasticsearch.split.SplitEsCrossMoveService;
import kd.bos.archive.task.service.elasticsearch.split.SplitEsDataCleanService;
import kd.bos.archive.task.service.elasticsearch.split.SplitEsStructureCheckService;
import kd.bos.bundle.BosRes;

public class EsDataMigrateService extends TaskServiceAbst {

    /**
     * Holds the configuration that is passed to every split service built in doArchive. The casts
     * there need it to be an ESConfiguration at run time, and the type of its task entity chooses
     * which chain runs.
     */
    private BaseConfiguration configuration;

    public EsDataMigrateService(ArchiveTaskEntity taskEntity, BaseConfiguration configuration){
        super(taskEntity, ArchiveTaskNodeEnum.DATAMIGRATE);
        this.configuration = configuration;
    }


    @Override
    protected boolean doArchive() throws Exception {
    	ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler EsDataMigrateService doArchive begin,entitynumber:{0}, taskId:{1}, tasknode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(),this.taskNodeEnum.getKey()));
    	
    	// Only the progress text depends on the parallel switch; the loop below runs its subtasks
    	// one after another in either case.
    	if(ArchiveServiceConfig.isEnableParallel()) {
            mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_0","Migrate Data in Parallel", new Object[0]));
    	}else {
            mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_1","Serial Migration of Data", new Object[0]));
    	}

    	// Stores the description before any subtask starts, so progress shows the mode while the
    	// subtasks run.
    	mp.store();
    	List<ArchiveSplitTaskEntity> splitTaskEntities = ArchiveSplitTaskRepository.get().loadUnexecutedSplitTaskList(taskEntity.getId());
    	
        // An empty list can still mean that subtasks are open elsewhere, for example marked
        // executing by another run, so the node fails instead of reporting completion.
        if (splitTaskEntities.isEmpty() == true) {
        	if(ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId()) > 0L) {
                throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2","There are unfinished migration subtasks.", new Object[0]));
        	}
        	ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler EsDataMigrateService doArchive end,entitynumber:{0}, taskId:{1}, subTaskCount:{2}, tasknode:{3}", taskEntity.getEntitynumber(), taskEntity.getId(), splitTaskEntities.size(),this.taskNodeEnum.getKey()));
    	} else {
    		for(ArchiveSplitTaskEntity splitTaskEntity : splitTaskEntities) {
    		    // Claims the subtask. When the update reports zero rows the subtask is skipped, so
    		    // a subtask counts as handled only after this call changes its row.
    		    int updatedCount = ArchiveSplitTaskRepository.get().updateSplitTaskExecuting(splitTaskEntity.getId());
    			if(updatedCount > 0) {
    				// A clean task has no structure check or move to do, which matches the
    				// DATACLEAN start node that EsPkInsertService gives such subtasks.
    				if(configuration.getTaskEntity().getTasktype()==ArchiveTaskTypeEnum.DATACLEAN) {
    					SplitTaskServiceAbst splitEsDataCleanService = new SplitEsDataCleanService(splitTaskEntity, (ESConfiguration) configuration);
    					splitEsDataCleanService.archive();
    				}else {
    					SplitTaskServiceAbst splitEsStructureCheckService = new SplitEsStructureCheckService(splitTaskEntity, (ESConfiguration) configuration);
    					SplitTaskServiceAbst splitEsCrossMoveService = new SplitEsCrossMoveService(splitTaskEntity, (ESConfiguration) configuration);
    					SplitTaskServiceAbst splitEsDataCleanService = new SplitEsDataCleanService(splitTaskEntity, (ESConfiguration) configuration);
    					// Links the chain so that calling archive on the structure check service
    					// leads on to the cross move service and then the clean service.
    					splitEsStructureCheckService.setNext(splitEsCrossMoveService);
    					splitEsCrossMoveService.setNext(splitEsDataCleanService);
    					splitEsStructureCheckService.archive();
    				}
    			}
    		}
    	}
    	//最后再判断一次是否存在未关闭的子任务
    	if(ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId()) > 0L) {
            throw new RuntimeException(BosRes.get("bos-archive", "MoveServiceAbst_2","There are unfinished migration subtasks.", new Object[0]));
    	}
		
		// The completion text puts the node's value into the {0} slot of the resource string.
		mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_3","{0} Migration Completed", new Object[]{taskNodeEnum.getValue()}));
		mp.store();
		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler EsDataMigrateService doArchive end,entitynumber:{0}, taskId:{1}, tasknode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(),this.taskNodeEnum.getKey()));
		
        return false;
    }
}
