/*
 * Builds the split subtasks for an Elasticsearch log archive or clean task from the day-suffixed
 * indices of the task's main table. It checks that the configured filter is a date range on
 * opdate, lists every index that starts with the table prefix, keeps the names made of the prefix
 * plus an eight-character day, and tests that day against the filter. Each index that matches
 * becomes one SplitInfo, with its day as the index number and its document count as the page size.
 * These replace the task's existing subtasks, starting at the clean node or at the structure check
 * node.
 */
package kd.bos.archive.task.service.elasticsearch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.searchbox.client.JestResult;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.bundle.BosRes;
import kd.bos.orm.query.QFilter;

public class EsPkInsertService extends TaskServiceAbst {

    private ESConfiguration configuration;
    /**
     * Parsed once from the config entity; both verify and the matcher read this same filter.
     */
    private QFilter conditionQFilter;

    public EsPkInsertService(ArchiveTaskEntity taskEntity, ESConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.PKINSERT);
        this.configuration = configuration;
        this.conditionQFilter = ArchiveUtil.parse2QFilter(configuration.getConfigEntity());
    }

    @Override
    public boolean doArchive() throws Exception {
    	ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler EsDataFilterService doArchive begin,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
    	
        mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_4","Perform data filtering", new Object[0]));
        mp.store();
        String  errorinfo="";
        // Rejects filter shapes that LogEntityQFilterMatch cannot evaluate. The error is logged,
        // published to the task log and thrown before Elasticsearch is contacted.
        if(LogEntityQFilterUtil.verify(conditionQFilter)==false) {
        	errorinfo="qfilter config error";
        	errorinfo =MessageFormat.format("ArchiveTaskHandler EsDataFilterService doArchive Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}", taskEntity.getEntitynumber(), taskEntity.getId(),errorinfo);
        	
        	ArchiveUtil.logInfo(errorinfo);
            ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(), errorinfo,getProgressType());
            throw ExceptionUtil.asRuntimeException(new RuntimeException(errorinfo));
        }
        
        LogEntityQFilterMatch qFilterMatch = new LogEntityQFilterMatch(conditionQFilter);
        // Uses the non-archive prefix, so the source indices are listed. For account acct and
        // table t_log the pattern is log-acct-t_log-*.
        String indexPrefix = IndexNameUtil.getTableIndexPrefix(configuration,false);
        String catIndices=indexPrefix+"*";
        JestResult result = configuration.getEsClient().catIndices(catIndices);
        if(!result.isSucceeded()) {
        	
        	errorinfo =MessageFormat.format("ArchiveTaskHandler EsDataFilterService doArchive Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}", taskEntity.getEntitynumber(), taskEntity.getId(),result.getErrorMessage());
        	
        	ArchiveUtil.logInfo(errorinfo);
            ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(), errorinfo,getProgressType());
            throw ExceptionUtil.asRuntimeException(new RuntimeException(errorinfo));
        }
        
        List<SplitInfo> splitList=new ArrayList<>();
        // Each entry of the cat result carries the index name under "index" and its document count
        // under "docs.count".
        JsonArray resultJsonArray = result.getJsonObject().get("result").getAsJsonArray();
        for(JsonElement element:resultJsonArray) {
        	JsonObject obj = element.getAsJsonObject();
        	String index = obj.get("index").getAsString();
        	// The wildcard also matches longer names. With prefix log-acct-t_log- (15 characters)
        	// only names of exactly 23 characters, that is prefix plus an eight-character day, are
        	// kept.
        	if(!index.startsWith(indexPrefix) || index.length()!=(indexPrefix.length()+8)) {
        		continue;
        	}
        	String indexSuff =index.substring(indexPrefix.length());
        	// The document count becomes the page size, which EsTempCleanService later adds up as
        	// the archived count.
        	long indexTotalCnt=obj.get("docs.count").getAsBigInteger().longValue();
        
        	if(qFilterMatch.isMatch(indexSuff)==true) {
        		
        		SplitInfo splitInfo=new SplitInfo();
        		splitList.add(splitInfo);
        		// The eight digits of the yyyyMMdd suffix are stored as the numeric index of the
        		// subtask.
        		splitInfo.setIndex(Long.parseLong(indexSuff));
        		splitInfo.setPageSize(indexTotalCnt);
        	
        	}
        	
        }
        
        // When no index matches, the existing subtasks are neither deleted nor replaced.
        if(splitList.size()>0) {
        	//删除已有的分片任务
        	ArchiveSplitTaskRepository.get().deleteSplitTask(taskEntity.getId());
        	ArchiveTaskNodeEnum taskNodeEnum;
        	if(configuration.getTaskEntity().getTasktype()==ArchiveTaskTypeEnum.DATACLEAN) {
    			//数据清理,不需要比结构比较、数据迁移
            	taskNodeEnum=ArchiveTaskNodeEnum.DATACLEAN;
            }else {
            	// Non-clean tasks start at the structure check node, matching the three-service
            	// chain that EsDataMigrateService builds for them.
            	taskNodeEnum=ArchiveTaskNodeEnum.TBSTRUCTCHK;
            }
    		//插入切分后的分片任务
    		ArchiveSplitTaskRepository.get().insertSplitTask(taskEntity.getId(), taskEntity.getEntitynumber(),taskNodeEnum, splitList);
        }
        
        mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_3","Data filter complete", new Object[0]));
        mp.setToPk(null);
		mp.store();

		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler PkInsertService doArchive  end,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
        return false;
    }

}
