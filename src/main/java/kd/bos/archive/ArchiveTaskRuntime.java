/*
 * Holds per-account pause flags for archive tables, one runtime per account id of the current
 * request, created lazily in a concurrent map. fireTaskPaused sets the flag locally and broadcasts
 * the lowercased table name. A static listener handles broadcasts: it opens a request context for
 * the message's tenant and account, then sets the flag on that account's runtime without
 * rebroadcasting. isTaskPaused reads flags case-insensitively and defaults to false.
 */
package kd.bos.archive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.taskpaused.ArchiveTaskPausedNotifier;
import kd.bos.db.RequestContextInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 归档任务运行时环境
 * 按账套区分实例
 * <pre/>
 * 依赖{@link RequestContextInfo}
 * <p>
 */
public class ArchiveTaskRuntime {

    private final static Log log = LogFactory.getLog(ArchiveTaskRuntime.class);
    private static final Map<String, ArchiveTaskRuntime> instanceMap = new ConcurrentHashMap<>();
    private final String accountId;
    private final String tenantId;

    public static ArchiveTaskRuntime get() {
        RequestContextInfo rci = RequestContextInfo.get();
        String accountId = rci.getAccountId();
        // Instances are keyed by account only; the tenant id comes from the request that first
        // creates the entry.
        return instanceMap.computeIfAbsent(accountId, key -> new ArchiveTaskRuntime(key, rci.getTenantId()));
    }

    static {
        /*
         * 注册暂停通知监听
         * 在通知携带的租户与账套上下文中设置当前节点的暂停状态
         */
        ArchiveTaskPausedNotifier.registTaskPausedListener(ti -> {
            // The context is closed by try-with-resources after the flag is set, and any exception
            // is rethrown wrapped.
            try (AutoCloseable ac = new RequestContextInfo(ti.getTenantId(), ti.getAccountId()).setupThreadRequestContext()) {
                ArchiveTaskRuntime.get().setTaskPausedCurrentNode(ti.isPaused(), ti.getTableName());
            } catch (Exception e) {
                throw ExceptionUtil.wrap(e);
            }
        });
    }

    /**
     * 内部细节，禁止暴露
     *
     * @see #get
     */
    private ArchiveTaskRuntime(String accountId, String tenantId) {
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    @Override
    public String toString() {
        return "tenantId=" + tenantId + ", accountId=" + accountId;
    }

    /*****************************************************************************/
    /**
     * 表名(小写)到是否暂停归档的映射
     */
    private final Map<String, Boolean> pausedMap = new ConcurrentHashMap<>();

    /**
     * 设置当前节点的暂停状态，并通知其他节点
     */
    public void fireTaskPaused(boolean paused, String tableName) {
        setTaskPausedCurrentNode(paused, tableName);
        // The local flag is set before the broadcast.
        ArchiveTaskPausedNotifier.fireTaskPaused(tableName.toLowerCase(), paused);
    }

    /**
     * 设置表是否暂停归档
     * 表名按小写保存，避免大小写混用
     * @return table name
     */
    public String setTaskPausedCurrentNode(boolean paused, String tableName) {
        // Lowercasing makes "T_A" and "t_a" share one entry.
        pausedMap.put(tableName.toLowerCase(), paused);
        ArchiveUtil.logInfo("setTablePaused " + tableName + " paused=" + paused);
        // Returns the name as passed, not lowercased.
        return tableName;
    }

    /**
     * 表是否暂停归档
     */
    public boolean isTaskPaused(String tableName) {
        // An empty map, a null name or an unknown table all give false.
        if (pausedMap.isEmpty()) return false;
        if (tableName != null) {
            Boolean isPaused = pausedMap.get(tableName.toLowerCase());
            return null == isPaused ? false : isPaused;
        }
        return false;
    }
}
