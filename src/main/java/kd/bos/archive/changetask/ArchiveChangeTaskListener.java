/*
 * Defines the callback for archive change tasks and the key format used by both sides. The firing
 * side builds a '#'-joined string of tenant, account, record name, instance id and a generated
 * global id. The receiving side reads back only tenant and account.
 */
package kd.bos.archive.changetask;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;
import kd.bos.instance.Instance;

public interface ArchiveChangeTaskListener {

    void onReceiveChangeTask(ArchiveChangeTaskInfo ai) throws Throwable;

    /**
     * for internal use only
     */
    static String currentKey(String recordName) {
        RequestContextInfo rci = RequestContextInfo.get();
        return rci.getTenantId()
                + "#" + rci.getAccountId()
                + "#" + recordName
                + "#" + Instance.getInstanceId()
                + "#" + DB.genGlobalLongId();
    }

    /**
     * for internal use only
     */
    static ArchiveChangeTaskInfo fromKey(String key) {
        // Segment 0 is the tenant and segment 1 is the account; the record name, instance id and
        // unique id are dropped.
        String[] segs = key.split("#");
        return new ArchiveChangeTaskInfo(segs[0], segs[1]);
    }

}
