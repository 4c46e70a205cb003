/*
 * Immutable holder for one archive result notice. Every field is final and is set once by the
 * package-private constructor, which DBArchiveResultListener.fromKey calls after splitting a
 * '#'-joined key. The result is kept as text rather than as ArchiveResultEnum, and the getters
 * simply expose the parsed values.
 */
package kd.bos.archive.task.resultnotify;

/**
 * 归档结果包装类，用于传递监听消息。
 */
public class DBArchiveResultInfo {
    private final String result;
    private final long taskId;
    private final long schedulercdid;
    private final long count;
    private final String tenantId;
    private final String accountId;
    private final String entityName;
    private final String rootEntityName;
    private final String archiveRoute;

    /**
     * The parameter order matches the segment order of the key: tenant, account, entity, root
     * entity, result, schedule id, task id, route, count.
     */
    DBArchiveResultInfo( String tenantId, String accountId, String entityName, String rootEntityName, String result, long schedulercdid, long taskId, String archiveRoute, long count ) {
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
        // Lists every field for logging; the global id appended to the key is not kept in this
        // object.
        return "entityName=" + entityName + ", tenantId=" + tenantId + ", accountId=" + accountId +
            ", rootEntityName=" + rootEntityName + ", result=" + result + ", taskId=" + taskId + ", schedulercdid=" + schedulercdid +
            ", archiveRoute=" + archiveRoute + ", count=" + count;
    }
}
