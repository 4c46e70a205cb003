/*
 * Builds per-tenant, per-region destination database settings from JVM system properties and
 * caches them for reuse. getDestinationConfig keys its cache by tenant id and region, so
 * loadDestinationConfig runs once per pair as long as it succeeds. When loading throws,
 * computeIfAbsent stores nothing and the next call tries again. Both methods read the tenant from
 * the current RequestContext.
 */
package kd.bos.archive.sync;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.archive.ArchiveConstant;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;

public class DestinationConfigFactory {

    /**
     * Keys look like tenantId_region. Nothing in this class removes entries, so a property changed
     * after the first load is not seen for that pair.
     */
    private static ConcurrentHashMap<String, DestinationConfig> destinationConfigMap = new ConcurrentHashMap<>();


    /***
     * 获取多地域配置
     */
    public static DestinationConfig getDestinationConfig(String region) {
        String tenantIdRegion = RequestContext.get().getTenantId()+"_"+region;
        return destinationConfigMap.computeIfAbsent(tenantIdRegion, k -> loadDestinationConfig(region));
    }


    /***
     * 加载多地域配置
     */
    public static DestinationConfig loadDestinationConfig(String region) {

        String key = RequestContext.get().getTenantId() + "_" + ArchiveConstant.ARCHIVE_SYNC_DESTINATION + "." + region;
        String value = System.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            throw new RuntimeException(BosRes.get("bos-archive", "DestinationConfigFactory_0", "[ %s ] The synchronous configuration destination address is not configured.", new Object[]{key}));
        }
        Properties prop = new Properties();
        StringReader reader = new StringReader(value);
        try {
            // The value is parsed in Properties text format, as key=value lines whose keys are the
            // ArchiveConstant names read below.
            prop.load(reader);
        } catch (IOException e) {
            throw new RuntimeException(BosRes.get("bos-archive", "DestinationConfigFactory_1", "[ %s ] Synchronous configuration destination address parsing exception.", new Object[]{key}), e);
        }
        DestinationConfig destinationConfig = new DestinationConfig();
        String jdbcUrl = prop.getProperty(ArchiveConstant.JDBC_URL);
        if (StringUtils.isEmpty(jdbcUrl)) {
            throw new RuntimeException(BosRes.get("bos-archive", "DestinationConfigFactory_2", "[ %s ] The synchronous configuration jdbcUrl is empty.", new Object[]{key}));
        }
        destinationConfig.setJdbcUrl(jdbcUrl);
        String username = prop.getProperty(ArchiveConstant.USERNAME);
        // Username and password are copied only when present, so an absent key leaves that
        // DestinationConfig field as it was.
        if (username != null) {
            destinationConfig.setUsername(username);
        }
        String password = prop.getProperty(ArchiveConstant.PPWORD);
        if (password != null) {
            destinationConfig.setPassword(password);
        }
        return destinationConfig;
    }
}
