/*
 * Describes the MySQL connection type: code and name are both "mysql", and the driver is the MySQL
 * JDBC class.
 */
package kd.bos.archive.sync.spi.connection.impl;

import kd.bos.archive.sync.spi.connection.ConnectionType;

public class MysqlConnectionType implements ConnectionType {

    @Override
    public String getConnectionTypeCode() {
        return "mysql";
    }

    @Override
    public String getConnectionTypeName() {
        return "mysql";
    }

    @Override
    public String getDriverClassName() {
        return "com.mysql.jdbc.Driver";
    }

}
