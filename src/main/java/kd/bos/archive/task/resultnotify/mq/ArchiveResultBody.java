/*
 * Carries one archive result as the JSON message body. ArchiveResultNotifyPublish fills it from
 * the request context and serializes it with Jackson, and ArchiveResultNotifyConsumer reads it
 * back and passes it to each registered service.
 */
package kd.bos.archive.task.resultnotify.mq;

import java.io.Serializable;

/**
 * 归档结果消息结构
 */
public class ArchiveResultBody implements Serializable {
    private String result;
    private long taskId;
    private long schedulercdid;
    private long count;
    private String tenantId;
    private String accountId;
    private String entityName;
    private String rootEntityName;
    private String archiveRoute;

    /**
     * No-argument constructor, used when the consumer's ObjectMapper builds this object from the
     * JSON text.
     */
    public ArchiveResultBody(){

    }


    /**
     * The argument order matches DBArchiveResultInfo's constructor: tenant, account, entity, root
     * entity, result, schedule id, task id, route, count.
     */
    public ArchiveResultBody(String tenantId, String accountId, String entityName, String rootEntityName, String result, long schedulercdid, long taskId, String archiveRoute, long count ) {
        this.result = result;
        this.taskId = taskId;
        this.schedulercdid = schedulercdid;
        this.count = count;
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.entityName = entityName;
        this.rootEntityName = rootEntityName;
        this.archiveRoute = archiveRoute;
    }

    /* Getters */
    public String getResult() { return result; }
    public long getTaskId() { return taskId; }
    public long getCount() { return count; }
    public String getTenantId() { return tenantId; }
    public String getAccountId() { return accountId; }
    public String getEntityName() { return entityName; }
    public String getRootEntityName() { return rootEntityName; }
    public String getArchiveRoute() {return archiveRoute; }
    public long getSchedulercdid() { return schedulercdid; }

    @Override
    public String toString() {
        // Lists every field, in the same layout as DBArchiveResultInfo; the publisher uses it for
        // its log line.
        return "entityName=" + entityName + ", tenantId=" + tenantId + ", accountId=" + accountId +
            ", rootEntityName=" + rootEntityName + ", result=" + result + ", taskId=" + taskId + ", schedulercdid=" + schedulercdid +
            ", archiveRoute=" + archiveRoute + ", count=" + count;
    }
}
