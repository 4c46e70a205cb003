/*
 * Contract for receiving archive result notices, plus two static helpers: one encodes a notice as
 * a '#'-joined string and the other decodes it back.
 */
package kd.bos.archive.task.resultnotify;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;

/**
 * 归档结果监听者。
 *
 */
public interface DBArchiveResultListener {

    /**
     * 收到某表的归档结果通知。
     *
     */
    void onReceiveResultNotify( DBArchiveResultInfo archiveResultInfo) throws Exception;

    /**
     * 格式化归档结果通知，统一发布消息。
     * key: tenantId # accountId # entityName # rootEntityName # result # schedulercdid # taskId # archiveRoute # count # globalLongId
     * 注意，不能出现#。
     */
    static String currentKey( String result, String entityName, String rootEntityName, long taskId, long schedulercdid, String archiveRoute, long count ) {
        // Tenant and account come from the current request context. The trailing global long id
        // makes each key distinct even when all the other fields repeat.
        RequestContextInfo rci = RequestContextInfo.get();
        return	rci.getTenantId() + "#" + rci.getAccountId() +
                "#" + entityName + "#" + rootEntityName + "#" + result +
                "#" + schedulercdid + "#" + taskId +
                "#" + archiveRoute + "#" + count + "#" + DB.genGlobalLongId();
    }
	
    /**
     * 根据归档结果的消息，转换为Notify的内容。
     */
    static DBArchiveResultInfo fromKey( String key ) {
        // Expects at least nine segments, and segments 5, 6 and 8 must parse as long. The trailing
        // id segment is ignored.
        String[] segs = key.split("#");
        return new DBArchiveResultInfo ( segs[0], segs[1], segs[2], segs[3], segs[4], Long.parseLong(segs[5]), Long.parseLong(segs[6]), segs[7], Long.parseLong(segs[8]) );
    }

}
