/*
 * Broadcasts archive results through a watched value provided by ZKWatchValueNotifier.
 * fireArchiveResultNotify encodes a result as a key and writes it under the watcher name with rate
 * limiting. registerArchiveResultNotifyListener turns each observed change back into a
 * DBArchiveResultInfo and passes it to the given listener.
 */
package kd.bos.archive.task.resultnotify;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.DBArchiveRuntime;
import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * 单实例的归档结果通知类。使用ZK Watcher机制并附加限频以避免更新频率过大的常见问题。
 * @see ZKWatchValueNotifier
 */
public class DBArchiveResultNotifier extends ZKWatchValueNotifier {
	
    /**
     * The register and fire methods both use this watcher name, and that shared name is what
     * connects writers to listeners.
     */
    private static final String ARCHIVE_RESULT_NOTIFY_WATCHER = "archive.result.notify.watcher";
    /**
     * Lock key passed to fireLimit for the rate-limited write.
     */
    private static final String FIRE_ARCHIVE_RESULT_NOTIFY_LOCK_KEY = "/archive/fire_result_notify";


    /**
     * 侦听归档结果通知。
     */
    public static void registerArchiveResultNotifyListener( DBArchiveResultListener l ) {

        ConfigurationChangeListener listener  = new ConfigurationChangeListener() {
            public void onChange( Object key, Object newValue ) {
                try {
                    DBArchiveResultInfo ai = DBArchiveResultListener.fromKey( (String) newValue );
                    // The listener runs with database access under the tenant and account decoded
                    // from the value. Errors thrown by the listener are only logged, while
                    // failures in decoding or in setting up the run are wrapped and rethrown.
                    DBArchiveRuntime.getArchiveConfigLoader().runWithDBAccessible( () -> {
                        try {
                            l.onReceiveResultNotify(ai);
                        } catch ( Throwable e ) {
                            log.error( e.getMessage(), e );
                        }
                    },
                    new RequestContextInfo( ai.getTenantId(), ai.getAccountId()) );
                } catch ( Throwable e ) {
                    throw ExceptionUtil.wrap( e );
                }
            }
        };

        observeChange( ARCHIVE_RESULT_NOTIFY_WATCHER, listener );

    }

    public static void fireArchiveResultNotify( String result, String entityName, String rootEntityName, long taskId, long schedulercdid, String archiveRoute, long count ) {
        String value = DBArchiveResultListener.currentKey( result, entityName, rootEntityName, taskId, schedulercdid, archiveRoute, count );
        log.info( "fireArchiveResultNotify " + entityName + " " + value );
        fireLimit( FIRE_ARCHIVE_RESULT_NOTIFY_LOCK_KEY, ARCHIVE_RESULT_NOTIFY_WATCHER, value );
    }

}
