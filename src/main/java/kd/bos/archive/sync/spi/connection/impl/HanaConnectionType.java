/*
 * Describes the SAP HANA connection type: code and name are both "hana", and the driver is the
 * HANA JDBC class.
 */
package kd.bos.archive.sync.spi.connection.impl;

import kd.bos.archive.sync.spi.connection.ConnectionType;

public class HanaConnectionType implements ConnectionType {

    @Override
    public String getConnectionTypeCode() {
        return "hana";
    }

    @Override
    public String getConnectionTypeName() {
        return "hana";
    }

    @Override
    public String getDriverClassName() {
        return "com.sap.db.jdbc.Driver";
    }

}
