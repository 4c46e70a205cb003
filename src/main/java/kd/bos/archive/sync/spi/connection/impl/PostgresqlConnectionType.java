/*
 * Describes the PostgreSQL connection type: code and name are both "postgresql", and the driver is
 * the PostgreSQL JDBC class.
 */
package kd.bos.archive.sync.spi.connection.impl;

import kd.bos.archive.sync.spi.connection.ConnectionType;

public class PostgresqlConnectionType implements ConnectionType {

    @Override
    public String getConnectionTypeCode() {
        return "postgresql";
    }

    @Override
    public String getConnectionTypeName() {
        return "postgresql";
    }

    @Override
    public String getDriverClassName() {
        return "org.postgresql.Driver";
    }

}
