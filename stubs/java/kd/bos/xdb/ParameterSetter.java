/*
 * Stand-in for the outside platform: binds parameters to a JDBC statement the way the platform's DB layer does. A
 * Boolean binds as '1'/'0' (flag columns are char(1)), a Character as a one-letter string, a java.util.Date as a
 * timestamp, null as an untyped null; anything else goes to setObject.
 */
package kd.bos.xdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

public final class ParameterSetter {
    private ParameterSetter() {
    }

    /**
     * Binds one row of parameters; null or empty binds nothing. The flag is the platform's and changes nothing
     * here.
     */
    public static void fill(boolean flag, PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            set(ps, i + 1, params[i]);
        }
    }

    /** Binds each row and adds it to the statement's batch. */
    public static void fillBatch(boolean flag, PreparedStatement ps, List<Object[]> paramsList) throws SQLException {
        for (Object[] params : paramsList) {
            fill(flag, ps, params);
            ps.addBatch();
        }
    }

    private static void set(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.NULL);
        } else if (value instanceof Boolean) {
            ps.setString(index, (Boolean) value ? "1" : "0");
        } else if (value instanceof Character) {
            ps.setString(index, value.toString());
        } else if (value instanceof java.util.Date && !(value instanceof Timestamp || value instanceof java.sql.Date
                || value instanceof java.sql.Time)) {
            ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
        } else {
            ps.setObject(index, value);
        }
    }
}
