/* Stand-in for the outside platform: what DB.query hands the result set to; its value is the query's result. */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
