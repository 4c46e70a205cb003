/*
 * Writes batches of rows from the Elasticsearch reader into the target index, one bulk request per
 * batch, with each row's key as document id and its first column as source. After a batch is
 * accepted it records the batch's key range on the progress object and stores it; a rejected bulk
 * request is logged, published to the task log and thrown, leaving progress unchanged.
 */
package kd.bos.archive.task.taskgroup.elasticsearch;

import io.searchbox.client.JestResult;
import io.searchbox.core.Bulk;
import io.searchbox.core.Index;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;
import kd.bos.archive.task.taskgroup.WriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;

public class EsCrossDataWriter extends WriterAbst {

    private ESConfiguration configuration;

    private ArchiveSplitTaskEntity splitTaskEntity;

    private String indexName;

    private String oriIndexName;

    public EsCrossDataWriter(ArchiveSplitTaskEntity splitTaskEntity, ESConfiguration configuration, IProgress progress) {
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        // indexName (flag true) is the bulk target; oriIndexName (flag false) is built like the
        // reader's index name and only appears in the progress text.
        this.indexName = IndexNameUtil.getTableIndex(this.configuration, String.valueOf(splitTaskEntity.getIndex()), true);
        this.oriIndexName = IndexNameUtil.getTableIndex(this.configuration, String.valueOf(splitTaskEntity.getIndex()), false);
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        // The buffer must not be empty; the base startWrite only calls this with at least one row.
        // Since the reader sends rows in ascending FId order, the first and last keys bound the
        // batch.
        Object fromPK = writerBuffer.get(0).getPk();
        Object toPK = writerBuffer.get(writerBuffer.size() - 1).getPk();
        int bufferSize = writerBuffer.size();
        List<Index> indexList = new ArrayList<>(bufferSize);
        for (RowRecord rowRecord : writerBuffer) {
            String fid = rowRecord.getPk().toString();
            Object source = rowRecord.getColumns()[0];
            indexList.add(new Index.Builder(source).id(fid).build());
        }
        // 批量写入目标索引
        Bulk bulk = new Bulk.Builder().defaultIndex(this.indexName)
                .defaultType("_doc").addAction(indexList)
                .build();
        try {
            // Bulk writes go through the archive client, not the client the reader searches with.
            JestResult bulkResult = configuration.getEsArchiveClient().execute(bulk);
            if (!bulkResult.isSucceeded()) {
                String error = MessageFormat.format("ArchiveTaskHandler EsCrossDataWriter Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                        splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), bulkResult.getErrorMessage());
                ArchiveUtil.logInfo(error);
                ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error,
                        "SPLIT#" + splitTaskEntity.getTasknode().getKey());
                throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
        progress.setProgressDesc_2(BosRes.get("bos-archive", "EsCrossDataWriter_0", "ES archive migration, index: {0}, fromPK={1}, toPK={2}, size={3}",
                oriIndexName, fromPK, toPK, bufferSize));
        // toPK is stored only after the bulk call succeeds, so the saved position never runs ahead
        // of written documents.
        progress.setToPk(toPK);
        progress.store();
    }
}
