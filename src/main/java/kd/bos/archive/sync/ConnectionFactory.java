package kd.bos.archive.sync;

import java.sql.Connection;

/***
 * 数据库连接配置接口
 */
public interface ConnectionFactory {

    public Connection getConnection();

    /**
     * Same as getConnection but expected to make a single attempt.
     */
    public Connection getConnectionWithoutRetry();

    String getConnectionInfo ();

}
