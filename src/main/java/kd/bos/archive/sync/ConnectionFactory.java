package kd.bos.archive.sync;

import java.sql.Connection;

/***
 * 数据库连接配置接口
 */
public interface ConnectionFactory {

    public Connection getConnecttion();

    /**
     * Same as getConnecttion but expected to make a single attempt.
     */
    public Connection getConnecttionWithoutRetry();

    String getConnectionInfo ();

}
