/*
 * Ensures that the archive index for a split task exists on the archive cluster. When it is
 * absent, the mapping of the source index is read from the main cluster and used to create the
 * archive index. An existing archive index is left as it is, with no comparison of mappings. A
 * failed create removes the archive index, logs and publishes the error, and throws.
 */
package kd.bos.archive.task.service.elasticsearch.split;

import com.google.gson.JsonObject;

import io.searchbox.action.Action;
import io.searchbox.client.JestResult;
import io.searchbox.indices.CreateIndex;
import io.searchbox.indices.mapping.GetMapping;

import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;

public class SplitEsStructureCheckService extends SplitTaskServiceAbst {

    private ESConfiguration configuration;

    public SplitEsStructureCheckService(ArchiveSplitTaskEntity splitTaskEntity, ESConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.TBSTRUCTCHK);
        this.configuration = configuration;
    }

    @Override
    public boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsStructureCheckService doArchive begin,entitynumber:{0}, splitTaskId:{1}",
                splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));

        // One index number yields both names: false gives the source index on the main client, and
        // true gives the archive index on the archive client.
        String indexName = IndexNameUtil.getTableIndex(configuration, String.valueOf(splitTaskEntity.getIndex()), false);
        String archiveName = IndexNameUtil.getTableIndex(configuration, String.valueOf(splitTaskEntity.getIndex()), true);
        boolean isIndicesExists =  configuration.getEsArchiveClient().indicesExists(archiveName);
        if(!isIndicesExists){ //按源索引的mapping创建归档索引

            // The GetMapping response is keyed by index name, e.g. {"idx": {"mappings": {...}}},
            // so the source name is used as the lookup key before mappings is read.
            Action getMapping = new GetMapping.Builder().addIndex(indexName).build();
            JestResult getMappingResult = configuration.getEsClient().execute(getMapping);
            JsonObject obj = getMappingResult.getJsonObject().get(indexName).getAsJsonObject().get("mappings").getAsJsonObject();
            // Only the mappings are copied, and the source index's settings are not carried over.
            Action createIndex = new CreateIndex.Builder(archiveName).mappings(obj.toString()).build();

            JestResult jestResult = configuration.getEsArchiveClient().execute(createIndex);
            if(!jestResult.isSucceeded()){
                // The archive index is deleted before throwing, so a rerun finds it absent and
                // repeats the create.
                configuration.getEsArchiveClient().deleteIndex(archiveName);
                String error =  MessageFormat.format("ArchiveTaskHandler SplitEsStructureCheckService doArchive Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}"
                        ,splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), jestResult.getErrorMessage());
                ArchiveUtil.logInfo(error);
                ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(),
                        error, getProgressType());
                throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
            }
        }

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsStructureCheckService doArchive  end," +
                        "entitynumber:{0}, taskId:{1}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));
        return false;
    }
}
