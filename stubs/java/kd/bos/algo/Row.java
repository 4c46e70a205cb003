/* Stand-in for the outside platform: one row of a DataSet, read by 0-based column index or by field name. */
package kd.bos.algo;

public interface Row {
    Object get(int index);

    Object get(String field);

    Long getLong(String field);
}
