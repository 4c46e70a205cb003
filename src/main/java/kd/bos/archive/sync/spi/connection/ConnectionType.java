package kd.bos.archive.sync.spi.connection;

/**
 * 连接类型
 * 所有连接类型, 必须在这里实现.
 * 在 MANIFEST 目录下
 *   resources/META-INF/services/kd.bos.archive.sync.spi.connection.ConnectionType
 * 将每个类型的类名, 写上
 */
public interface ConnectionType {

    /**
     * 连接类型的 id
     */
    String getConnectionTypeCode();

    /**
     * 连接类型的名称
     */
    String getConnectionTypeName();

    /**
     * 数据库的驱动
     */
    String getDriverClassName();

}
