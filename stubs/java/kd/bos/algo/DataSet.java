/* Stand-in for the outside platform: a query result read row by row and closed after use. */
package kd.bos.algo;

public interface DataSet extends AutoCloseable, Iterable<Row> {
    @Override
    void close();
}
