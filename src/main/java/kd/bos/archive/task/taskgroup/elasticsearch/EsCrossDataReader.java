/*
 * Reads every document of one split task's source index from Elasticsearch page by page and sends
 * each as a one-column row to the writer. Pages use search_after over FId in ascending order,
 * starting after lastPk or 0, and the last hit's FId becomes the cursor for the next request.
 * Reading stops at the first page shorter than ES_PAGE_SIZE; a failed search is logged, published
 * to the task log and thrown.
 */
package kd.bos.archive.task.taskgroup.elasticsearch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.searchbox.action.Action;
import io.searchbox.client.JestResult;
import io.searchbox.core.Search;
import io.searchbox.core.search.sort.Sort;

import java.text.MessageFormat;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;

public class EsCrossDataReader implements Reader {

    private ESConfiguration configuration;

    private ArchiveSplitTaskEntity splitTaskEntity;

    /**
     * Cursor for the next page: lastPk or 0 at first, then the long FId of the latest hit.
     */
    private Object searchAfter;

    private String indexName;

    public EsCrossDataReader(ArchiveSplitTaskEntity splitTaskEntity, ESConfiguration configuration, Object lastPk) {
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        // 如果没有指定上一个主键，则从0开始
        this.searchAfter = null != lastPk ? lastPk : 0;
        // With the false flag this is the index read from; the writer passes true for the index it
        // writes to.
        this.indexName = IndexNameUtil.getTableIndex(this.configuration, String.valueOf(splitTaskEntity.getIndex()), false);
    }

    @Override
    public void startRead(RecordSender recordSender) {
        try {
            int n;
            do {
                // 按FId升序分页读取，从上一批最后一个主键之后继续
                Action searchAction = new Search.Builder("{\"search_after\":[\"" + this.searchAfter + "\"]}")
                        .addIndex(this.indexName)
                        .addSort(new Sort("FId", Sort.Sorting.ASC))
                        .setParameter("size", ArchiveConstant.ES_PAGE_SIZE)
                        .build();
                JestResult jestResult = configuration.getEsClient().execute(searchAction);
                if (!jestResult.isSucceeded()) {
                    String error = MessageFormat.format("ArchiveTaskHandler EsCrossDataReader Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                            splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), jestResult.getErrorMessage());
                    ArchiveUtil.logInfo(error);
                    ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error,
                            "SPLIT#" + splitTaskEntity.getTasknode().getKey());
                    throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
                }
                JsonArray jsonArray = jestResult.getJsonObject().getAsJsonObject("hits").getAsJsonArray("hits");
                // A page can be empty when the total is an exact multiple of the page size: with a
                // page size of 100 and 200 documents, the third request gets 0 hits and ends the
                // loop.
                n = jsonArray.size();
                for (int i = 0; i < n; i++) {
                    JsonObject jsonObject = jsonArray.get(i).getAsJsonObject().get("_source").getAsJsonObject();
                    this.searchAfter = jsonObject.get("FId").getAsBigInteger().longValue();
                    // The row holds FId as its key and the whole _source JSON as column 0, which
                    // the writer indexes unchanged under that key.
                    RowRecord rowRecord = new RowRecord(1);
                    rowRecord.setPk(this.searchAfter);
                    rowRecord.setColumn(0, jsonObject.toString());
                    recordSender.sendToWriter(rowRecord);
                }
            } while (n >= ArchiveConstant.ES_PAGE_SIZE);
        } catch (Exception e) {
            // Any exception, including the one built for a failed search, leaves through
            // ExceptionUtil.wrap.
            throw ExceptionUtil.wrap(e);
        }
    }
}
