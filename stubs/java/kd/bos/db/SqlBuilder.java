/* Stand-in for the outside platform: SQL text assembled piece by piece together with its parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String sql, Object... params) {
        this.sql.append(sql);
        Collections.addAll(this.params, params);
        return this;
    }

    /** Appends {@code field in (?,?,...)} binding the values; an empty collection matches nothing. */
    public SqlBuilder appendIn(String field, Collection<?> values) {
        if (values.isEmpty()) {
            sql.append("1 = 0");
            return this;
        }
        sql.append(field).append(" in (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        params.addAll(values);
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
