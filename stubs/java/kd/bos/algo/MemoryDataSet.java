/*
 * Stand-in for the outside platform: a DataSet holding the rows of one query, read in full from the JDBC result
 * (the PostgreSQL driver reads the whole result anyway), so no connection stays open while the rows are walked.
 * Fields are the result's column labels, found by name regardless of case.
 */
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MemoryDataSet implements DataSet {
    private final List<Row> rows;

    private MemoryDataSet(List<Row> rows) {
        this.rows = rows;
    }

    /** Reads every row of the result. */
    public static MemoryDataSet read(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        Map<String, Integer> fields = new HashMap<>();
        for (int i = 0; i < n; i++) {
            fields.putIfAbsent(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), i);
        }
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = rs.getObject(i + 1);
            }
            rows.add(new MemoryRow(fields, values));
        }
        return new MemoryDataSet(rows);
    }

    @Override
    public Iterator<Row> iterator() {
        return Collections.unmodifiableList(rows).iterator();
    }

    @Override
    public void close() {
    }

    private static final class MemoryRow implements Row {
        private final Map<String, Integer> fields;
        private final Object[] values;

        MemoryRow(Map<String, Integer> fields, Object[] values) {
            this.fields = fields;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            Integer index = fields.get(field.toLowerCase(Locale.ROOT));
            if (index == null) {
                throw new IllegalArgumentException("No field " + field + " in the row; fields: " + fields.keySet());
            }
            return values[index];
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            return value == null ? null : ((Number) value).longValue();
        }
    }
}
