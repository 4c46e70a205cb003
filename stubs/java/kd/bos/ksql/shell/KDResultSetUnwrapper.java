/*
 * Stand-in for the outside platform: what ResultSet.unwrap(KDResultSetUnwrapper.class) gives for a result set that
 * DB.query hands out; it leads to the driver's own result set.
 */
package kd.bos.ksql.shell;

import java.sql.ResultSet;

public final class KDResultSetUnwrapper {
    private final ResultSet internalResultSet;

    public KDResultSetUnwrapper(ResultSet internalResultSet) {
        this.internalResultSet = internalResultSet;
    }

    /** The platform's result-set shell; here this unwrapper plays it. */
    public KDResultSetUnwrapper get() {
        return this;
    }

    public ResultSet getInternalResultSet() {
        return internalResultSet;
    }
}
