/*
 * Describes the Oracle connection type: its code and name are both "oracle", and its driver is the
 * Oracle JDBC class.
 */
package kd.bos.archive.sync.spi.connection.impl;

import kd.bos.archive.sync.spi.connection.ConnectionType;

public class OracleConnectionType implements ConnectionType {

    @Override
    public String getConnectionTypeCode() {
        return "oracle";
    }

    @Override
    public String getConnectionTypeName() {
        return "oracle";
    }

    @Override
    public String getDriverClassName() {
        return "oracle.jdbc.OracleDriver";
    }

}
