/*
 * Stand-in for the outside platform: the archive databases the management centre lists, per route and for
 * Elasticsearch. Reading them from the settings belongs to a later job.
 */
package kd.bos.db.archive;

import java.util.List;
import java.util.Map;

public final class MCArchive {

    private MCArchive() {
    }

    public static List<RouteInfo> get() {
        throw new UnsupportedOperationException("issue 4: MC archive listing");
    }

    public static RouteInfo get(String routeKey) {
        throw new UnsupportedOperationException("issue 4: MC archive listing of " + routeKey);
    }

    /** May be null. */
    public static List<ArchiveInfo> getESArchiveInfo() {
        throw new UnsupportedOperationException("issue 4: MC Elasticsearch archive listing");
    }

    public static boolean isArchiveRoute(String routeKey) {
        throw new UnsupportedOperationException("issue 4: MC archive route test of " + routeKey);
    }

    /** The data centre of the account: "datacenternumber", "isEslogEnable", "esCluster", "esArchiveCluster". */
    public static Map<String, Object> getDCInfo(String accountId, String tenantId) {
        throw new UnsupportedOperationException("issue 4: MC data centre of account " + accountId);
    }
}
