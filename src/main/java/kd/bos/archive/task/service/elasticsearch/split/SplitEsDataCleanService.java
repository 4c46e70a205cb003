/*
 * Runs the data-clean step of a split archive task for Elasticsearch by deleting the task's source
 * index through the Jest client. Progress text is stored before the delete and again after it. A
 * missing index counts as already cleaned, so the step can be rerun. A failed delete is logged,
 * published to the archive log and thrown as a runtime exception.
 */
package kd.bos.archive.task.service.elasticsearch.split;

import io.searchbox.client.JestResult;
import io.searchbox.indices.DeleteIndex;

import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;
import kd.bos.bundle.BosRes;

public class SplitEsDataCleanService extends SplitTaskServiceAbst {
    private ESConfiguration configuration;

    public SplitEsDataCleanService(ArchiveSplitTaskEntity splitTaskEntity, ESConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.DATACLEAN);
        this.configuration = configuration;
    }

    @Override
    public boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsDataCleanService doArchive begin," +
                        "entitynumber:{0}, splitTaskId:{1}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));

        // false selects the source index name, the same name the cross-move step builds, not the
        // archive index.
        String indexName = IndexNameUtil.getTableIndex(configuration, String.valueOf(splitTaskEntity.getIndex()), false);
        mp.setProgressDesc_1(BosRes.get("bos-archive", "SplitEsDataCleanService_0",
                "Index cleanup, index name: {0}", new Object[] { indexName }));
        // Stored before the delete, so the index name is recorded while the request runs.
        mp.store();
        if (configuration.getEsClient().indicesExists(indexName)) {
            JestResult rst = configuration.getEsClient().execute(new DeleteIndex.Builder(indexName).build());
            // Jest reports an error response through isSucceeded rather than by throwing, so the
            // result has to be checked; the response's error message goes into both the log and
            // the exception.
            if (!rst.isSucceeded()) {
                String error = MessageFormat.format("ArchiveTaskHandler SplitEsDataCleanService doArchive Failed," +
                                "entitynumber:{0}, taskId:{1}, errorinfo:{2}", splitTaskEntity.getEntitynumber(),
                        splitTaskEntity.getId(), rst.getErrorMessage());
                ArchiveUtil.logInfo(error);
                ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(),
                        error, getProgressType());
                throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
            }

            mp.setProgressDesc_1(BosRes.get("bos-archive", "SplitEsDataCleanService_1",
                    "Index cleanup, index name: {0}, cleanup completed", new Object[] { indexName }));
        } else {
            mp.setProgressDesc_1(BosRes.get("bos-archive", "SplitEsDataCleanService_2",
                    "Index cleanup, index name: {0}, index does not exist", new Object[] { indexName }));

        }
        // The key is cleared on both paths, so no stale key is left behind for a later run.
        mp.setToPk(null);
        mp.store();

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsDataCleanService doArchive  end,entitynumber:{0}, taskId:{1}"
                , splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));

        return false;
    }
}
