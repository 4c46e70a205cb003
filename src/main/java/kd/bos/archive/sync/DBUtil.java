/*
 * Opens JDBC connections through DriverManager, runs queries and updates, and closes what they
 * return. The public getConnection methods lead to the static synchronized connect methods. These
 * build user, password and socketTimeout properties, load the driver class and set a 15-second
 * login timeout, with only one attempt at a time going through them in the JVM. Query methods hand
 * back an open ResultSet whose Statement the caller must release, for example with closeResultSet.
 * execute and the batch methods close their own statements but never the connection.
 */
package kd.bos.archive.sync;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.sync.spi.connection.ConnectionType;
import kd.bos.db.DBType;
import kd.bos.xdb.ParameterSetter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 数据库工具
 */
public final class DBUtil {
    private static final Logger LOG = LoggerFactory.getLogger(DBUtil.class);

    private DBUtil() {
    }

    /***
     * 获取数据库连接
     */
    public static Connection getConnection(final ConnectionType connectionType, final String jdbcUrl, final String username, final String password) {
        // 172800000 ms is 48 hours; for PostgreSQL, connect turns it into 172800 seconds.
        return getConnection(connectionType,jdbcUrl, username, password, String.valueOf(172800000));
    }

    /***
     * 获取数据库连接（带重试）
     */
    public static Connection getConnection(final ConnectionType connectionType, final String jdbcUrl, final String username, final String password, final String socketTimeout) {
        try {
            // Each attempt calls connect, with RetryUtil given the values below. Whatever
            // RetryUtil finally throws is wrapped in a runtime exception whose message names the
            // jdbcUrl.
            return RetryUtil.executeWithRetry(new Callable<Connection>() {
                @Override
                public Connection call() throws Exception {
                    return DBUtil.connect(connectionType, jdbcUrl, username, password, socketTimeout);
                }
            }, 9, 1000L, true);
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(String.format("getConnection failed. jdbcUrl:%s . please check your config.", jdbcUrl), e);
        }
    }

    /***
     * 获取数据库连接
     */
    public static Connection getConnectionWithoutRetry(final ConnectionType connectionType, final String jdbcUrl, final String username, final String password) {
        return getConnectionWithoutRetry(connectionType,jdbcUrl, username, password, String.valueOf(172800000));
    }

    /***
     * 获取数据库连接（不重试）
     */
    public static Connection getConnectionWithoutRetry(final ConnectionType connectionType, final String jdbcUrl, final String username, final String password, final String socketTimeout) {
        // Makes a single attempt, and a driver failure surfaces as the unchecked exception from
        // the three-argument connect.
        return connect(connectionType,jdbcUrl, username, password, socketTimeout);
    }


    private static synchronized Connection connect(ConnectionType connectionType,String url, String user, String pass) {
        return connect(connectionType,url, user, pass, String.valueOf(172800000));
    }

    /**
     * The socketTimeout argument, in milliseconds, is passed to the driver as its socketTimeout
     * property, which the PostgreSQL driver reads in seconds.
     */
    private static synchronized Connection connect(ConnectionType connectionType,String url, String user, String pass, String socketTimeout) {
        Properties prop = new Properties();
        prop.put("user", user);
        prop.put("password", pass);
        // Example: "172800000" becomes "172800" for PostgreSQL and stays as it is for other types.
        // A non-numeric value throws NumberFormatException only on the PostgreSQL path.
        prop.put("socketTimeout", "postgresql".equals(connectionType.getConnectionTypeCode())
                ? String.valueOf(Long.parseLong(socketTimeout) / 1000) : socketTimeout);
        return connect(connectionType,url, prop);
    }

    private static synchronized Connection connect(ConnectionType connectionType, String url, Properties prop) {
        try {
            // Loading the driver class lets DriverManager find it for the URL. Any failure here,
            // including a missing class or a refused login, is rethrown unchecked.
            Class.forName(connectionType.getDriverClassName());
            // setLoginTimeout is a JVM-wide DriverManager setting, so it also applies to
            // connections other code opens afterwards.
            DriverManager.setLoginTimeout(15);
            return DriverManager.getConnection(url, prop);
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    /***
     *根据查询语句查询出的结果集
     */
    public static ResultSet query(Connection conn, String sql, int fetchSize) throws SQLException {
        // 172800 seconds is the same 48 hours as the default socket timeout.
        return query(conn, sql, fetchSize, 172800);
    }

    /***
     * 针对sql的查询
     */
    public static ResultSet query(Connection conn, String sql, int fetchSize, int queryTimeout) throws SQLException {
        // Auto-commit is turned off and the statement is TYPE_FORWARD_ONLY and CONCUR_READ_ONLY;
        // some drivers, such as PostgreSQL, stream by fetch size only under these conditions.
        conn.setAutoCommit(false);
        Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        stmt.setFetchSize(fetchSize);
        stmt.setQueryTimeout(queryTimeout);
        // The connection is left with auto-commit off after this returns, and the statement stays
        // open until the caller closes the result set and its statement.
        return query(stmt, sql);
    }

    /***
     *通过Statement执行查询
     */
    public static ResultSet query(Statement stmt, String sql) throws SQLException {
        return stmt.executeQuery(sql);
    }

    //通过Statement执行sql
    public static void execute(Statement stmt, String sql) throws SQLException {
        stmt.execute(sql);
    }

    public static void execute(Connection connection, String sql, Object... params) {
        PreparedStatement preparedStatement = null;
        try {
            // Auto-commit makes this single statement take effect at once, without a commit call.
            connection.setAutoCommit(true);
            preparedStatement = connection.prepareStatement(sql);
            ParameterSetter.fill(false, preparedStatement, params);
            preparedStatement.execute();
        } catch (Exception e) {
            String error = MessageFormat.format("DBUtil.execute error, sql:{0}, params:{1}", sql, params);
            LOG.error(error, e);
            // Any failure, whether in SQL or in parameter binding, is logged with the SQL and
            // rethrown unchecked; the finally block closes the statement and leaves the connection
            // open.
            throw ExceptionUtil.asRuntimeException(e);
        } finally {
            closeDBResources(preparedStatement, null);
        }
    }

    public static void executeBatch(Connection connection, String sql, List<Object[]> paramsList) throws SQLException {
        PreparedStatement preparedStatement = null;
        try {
            // All rows go into one transaction, so the whole batch either commits or, on
            // SQLException, is rolled back before the row-by-row retry.
            connection.setAutoCommit(false);
            preparedStatement = connection.prepareStatement(sql);
            ParameterSetter.fillBatch(false, preparedStatement, paramsList);
            preparedStatement.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            // The fallback reruns every row with auto-commit on, so rows before a failing row stay
            // committed. Example: with 5 rows and row 3 bad, rows 1 and 2 persist and rows 4 and 5
            // never run. If rollback itself throws, that SQLException leaves the method instead.
            executeBatchByOne(connection, sql, paramsList);
            return;
        } catch (Exception e) {
            String error = MessageFormat.format("DBUtil.executeBatch error, sql:{0} ", sql);
            LOG.error(error, e);
            throw ExceptionUtil.asRuntimeException(e);
        } finally {
            closeDBResources(preparedStatement, null);
        }
    }

    public static void executeBatchByOne(Connection connection, String sql, List<Object[]> paramsList) {
        PreparedStatement preparedStatement = null;
        try {
            connection.setAutoCommit(true);
            preparedStatement = connection.prepareStatement(sql);
            for (Object[] record : paramsList) {
                try {
                    ParameterSetter.fill(false, preparedStatement, record);
                    preparedStatement.execute();
                } catch (SQLException e) {
                    // Wrapping the error stops the loop at the first failing row; the outer catch
                    // then logs it and rethrows.
                    throw ExceptionUtil.asRuntimeException(e);
                } finally {
                    // Clearing after every row, whether it succeeded or not, keeps one row's
                    // values from carrying into the next.
                    preparedStatement.clearParameters();
                }
            }
        } catch (Exception e) {
            String error = MessageFormat.format("DBUtil.executeBatchByOne error, sql:{0} ", sql);
            LOG.error(error, e);
            throw ExceptionUtil.asRuntimeException(e);
        } finally {
            closeDBResources(preparedStatement, null);
        }
    }

    /***
     * 关闭结果集
     */
    public static void closeResultSet(ResultSet rs) {
        try {
            if (null != rs) {
                Statement stmt = rs.getStatement();
                if (null != stmt) {
                    // Under JDBC, closing a statement also closes its result sets, so the
                    // rs.close() that follows acts on a closed set, which JDBC treats as a no-op.
                    // The connection is not touched.
                    stmt.close();

                    stmt = null;
                }
                rs.close();
            }
        } catch (SQLException e) {
            // A close failure is rethrown unchecked, unlike in closeDBResources, which ignores it.
            throw new IllegalStateException(e);
        }

        rs = null;
    }

    /***
     * 关闭相关数据
     */
    public static void closeDBResources(ResultSet rs, Statement stmt, Connection conn) {
        // Resources close from innermost to outermost. Each SQLException is ignored so that one
        // failure does not stop the others from closing, and null arguments are skipped.
        if (null != rs) {
            try {
                rs.close();
            } catch (SQLException e) {
                ;
            }
        }

        if (null != stmt) {
            try {
                stmt.close();
            } catch (SQLException e) {
                ;
            }
        }

        if (null != conn) {
            try {
                conn.close();
            } catch (SQLException e) {
                ;
            }
        }

    }

    public static void closeDBResources(Statement stmt, Connection conn) {
        closeDBResources(null, stmt, conn);
    }

    /***
     * 直接query
     */
    public static ResultSet query(Connection conn, String sql) throws SQLException {
        // The statement stays open until the result set is closed through closeResultSet.
        Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // Unlike the fetch-size overload, this leaves auto-commit and fetch size as the connection
        // and driver have them.
        stmt.setQueryTimeout(172800);
        return query(stmt, sql);
    }

    /***
     * 真正的执行查询
     */
    public static ResultSet query(Connection conn, String sql, Object... params) throws SQLException {
        Statement stmt = null;
        // Java picks fixed-arity overloads first, so a call with a single int after sql goes to
        // the fetch-size overload, and a call with nothing after sql goes to query(Connection,
        // String). A null or empty array reaching here runs the SQL as a plain Statement.
        if (params != null && params.length != 0) {
            stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            try {
                ParameterSetter.fill(false, (PreparedStatement) stmt, params);
                stmt.setQueryTimeout(172800);
                return ((PreparedStatement) stmt).executeQuery();
            } catch (SQLException | RuntimeException e) {
                // On a binding or execution failure, the prepared statement is closed before
                // rethrowing, since the caller never receives it.
                closeDBResources(stmt, null);
                throw e;
            }
        } else {
            stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stmt.setQueryTimeout(172800);
        }

        return stmt.executeQuery(sql);
    }

    /***
     * 获取数据库类型
     */
    public static DBType getDBType(Connection con) throws SQLException {

        // Checks run in order and the first substring match wins; "dm" and "gs" are short and can
        // match other product names. A name containing "gs100" is passed over by the GS check and
        // returned as GS100, as is a name with "zenith". An unknown product returns null.
        String dbType = con.getMetaData().getDatabaseProductName().toLowerCase();
        if (dbType.indexOf("postgresql") != -1) {
            return DBType.PostgreSQL;
        }

        if (dbType.indexOf("mysql") != -1 || dbType.indexOf("mariadb") != -1) {
            return DBType.MySQL;
        }

        if (dbType.indexOf("oracle") != -1) {
            return DBType.Oracle;
        }
        if (dbType.indexOf("sqlserver") != -1 || dbType.indexOf("microsoft") != -1) {
            return DBType.SQLServer;
        }

        if (dbType.indexOf("dm") != -1) {
            return DBType.DM;
        }

        if (dbType.indexOf("gs") != -1 && dbType.indexOf("gs100") == -1) {
            return DBType.GS;
        }

        if (dbType.indexOf("gs100") != -1 || dbType.indexOf("zenith") != -1) {
            return DBType.GS100;
        }
        return null;
    }


}
