/*
 * Keeps a process-wide registry of the connection types that Java's ServiceLoader finds, filled
 * once when the class initializes. Two maps keyed by type code hold each type's display name and
 * the type object. After that, lookups only read them.
 */
package kd.bos.archive.sync.spi.connection;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.StringUtils;

public class ConnectionTypeFactory {

    private static final ConcurrentHashMap<String, String> codeNamecache = new ConcurrentHashMap<String, String>();
    private static final ConcurrentHashMap<String, ConnectionType> connectionTypeCache = new ConcurrentHashMap<String, ConnectionType>();

    // 加载所有的数据库连接类型
    static {
        ServiceLoader<ConnectionType> load = ServiceLoader.load(ConnectionType.class);
        for(ConnectionType connectionType : load) {
            // A later provider with the same code replaces the earlier entry in both maps.
            codeNamecache.put(connectionType.getConnectionTypeCode(), connectionType.getConnectionTypeName());
            connectionTypeCache.put(connectionType.getConnectionTypeCode(), connectionType);
        }
    }

    /**
     * 根据 code 来获得名
     */
    public static String getName(String code){
        // A null or empty code is returned as is; an unknown code yields null.
        if (StringUtils.isEmpty(code)){
            return code;
        }
        return codeNamecache.get(code);
    }

    /**
     * 获取处理类型的类
     */
    public static ConnectionType getConnectionType(String code) {
        if (StringUtils.isEmpty(code)){
            return null;
        }
        return connectionTypeCache.get(code);
    }

    /**
     * 获得所有的类型
     */
    public static Map<String, String> getAll(){
        return codeNamecache;
    }

}
