/*
 * Finishes an Elasticsearch archive task by recording how many documents it archived. For archive
 * tasks only, it adds the page sizes of all split subtasks to the task's total count. When that
 * sum is positive, it also adds the sum to the archive entity row for the entity and its route
 * key, or creates that row and asks DBArchiveManager to reload the archive config. A progress flag
 * stops the counting from running again.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.db.archive.DBArchiveManager;

public class EsTempCleanService extends TaskServiceAbst {
    private ESConfiguration configuration;

    public EsTempCleanService(ArchiveTaskEntity taskEntity, ESConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.TEMPCLEAN);
        this.configuration = configuration;
    }

    @Override
    public boolean doArchive() throws Exception {
    	ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler EsTempCleanService doArchive begin,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(),taskEntity.getId()));

    	// Without this flag a rerun of the node would add the same counts a second time.
    	if(mp.isCurStepExecuted()==false) {
	    	if(taskEntity.getTasktype() == ArchiveTaskTypeEnum.ARCHIVE) { //归档需要更新归档实体归档条数
	    		List<ArchiveSplitTaskEntity> splitTaskEntities = ArchiveSplitTaskRepository.get().loadSplitTaskList(taskEntity.getId());
	    		// Page sizes are the document counts that were stored when the subtasks were
	    		// built. For example, subtasks of 100 and 250 documents add 350.
	    		long cnt=splitTaskEntities.stream().mapToLong(ArchiveSplitTaskEntity::getPagesize).sum();
	    		ArchiveTaskRepository.get().incTotalCount(configuration.getTaskEntity().getId(),cnt );
	    		// The key joins the route and the logic suffix, and together with the entity
	    		// number it selects one archive entity row.
	    		String archiveKey=configuration.getConfigEntity().getArchiveRoute()+configuration.getConfigEntity().getLogicSuffix();
	    		// A count of zero leaves the archive entity table untouched.
	    		if(cnt>0L) {
	    			ArchiveEntityEntity entityEntity = ArchiveEntityRepository.get().loadArchiveEntity(taskEntity.getEntitynumber(), archiveKey);
	    			if (null == entityEntity) {
	    				// 未开始归档 写入归档实体表获取归档路由
	    				ArchiveEntityRepository.get().insertEntity(taskEntity.getEntitynumber(), archiveKey, cnt,configuration.getConfigEntity().getRouteType());
	    				// The reload is requested only when a new entity row is inserted, not when
	    				// an existing count is raised.
	    				DBArchiveManager.get().notifyReloadArchiveConfig(taskEntity.getEntitynumber());
	    			} else {
	    				ArchiveEntityRepository.get().incArchiveCount(entityEntity.getId(), cnt);
	    			}
	    		}
	    		// Set only for archive tasks, so for other task types the flag stays unset and the
	    		// node does nothing but log.
	    		mp.setCurStepExecuted(true);
		    	mp.store(false);
	    	}
    	}
    	ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler EsTempCleanService doArchive end,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(),taskEntity.getId()));
    	
        return false;
    }

}
