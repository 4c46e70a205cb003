/*
 * Stand-in for the outside platform: the database layer, over JDBC to PostgreSQL, or to MySQL for a route whose URL
 * is a jdbc:mysql one. A route maps to a JDBC URL from platform.properties (db.<routeKey>.url, else db.default.url;
 * db.user, db.password). SQL without a leading dialect marker is translated from the platform's SQL by TransUtil
 * into the route's dialect; leading hint comments are dropped. Inside an
 * open transactional TX scope a call uses that scope's connection; otherwise it runs in auto-commit on a pooled
 * connection. The first connection to the base route's database applies archive/schema.sql from the class path,
 * as the platform's installer would. Sharding: kd.bos.xdb.XDBConfig. A query of a route that ArchiveRoute.mapRoute
 * pinned on this thread runs in that archive database. Without the no-sharding hint, the sharding layer routes the
 * two statement forms the engine leaves to it on a sharded table: a batch "insert into t (...) values (...)" puts
 * each row in the shard that t's strategy gives its sharding field and maps its primary key to that shard in t's
 * pk-to-shard map; a "delete from t where key in (...)" deletes in the shards that map names, and the keys' map rows.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.tx.TXHandle;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.shell.KDResultSetUnwrapper;
import kd.bos.util.PlatformSettings;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;

public final class DB {
    private static final Logger LOG = LoggerFactory.getLogger(DB.class);
    private static final String SCHEMA = "archive/schema.sql";
    private static final int MAX_IDLE = 8;
    private static final Map<String, Deque<Connection>> IDLE = new ConcurrentHashMap<>();
    private static final String HINTS = "(?is)\\s*((?:/\\*.*?\\*/\\s*)*)";
    private static final Pattern INSERT = Pattern.compile(HINTS
            + "insert\\s+into\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*values\\s*\\(.*");
    private static final Pattern DELETE = Pattern.compile(HINTS
            + "delete\\s+from\\s+(\\w+)\\s+where\\s+(\\w+)\\s+in\\s*\\(([?,\\s]*)\\)\\s*");
    private static final AtomicLong GLOBAL_ID = new AtomicLong(System.currentTimeMillis() << 12);
    private static volatile boolean schemaApplied;

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        return query(route, sb.getSql(), sb.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        DBRoute readRoute = ArchiveRoute.readRoute(route);
        String pgSql = toDialect(readRoute, sql);
        return run(readRoute, pgSql, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(pgSql)) {
                ParameterSetter.fill(false, ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(shell(rs));
                }
            }
        });
    }

    public static void execute(DBRoute route, String sql) {
        update(route, sql, null);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
    }

    public static void execute(DBRoute route, SqlBuilder sb) {
        update(route, sb.getSql(), sb.getParams());
    }

    /** Runs one statement and gives the number of rows it changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        Matcher delete = sharded(DELETE, sql);
        if (delete != null) {
            return shardedDelete(route, delete, params);
        }
        String pgSql = toDialect(route, sql);
        return run(route, pgSql, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(pgSql)) {
                ParameterSetter.fill(false, ps, params);
                ps.execute();
                return Math.max(ps.getUpdateCount(), 0);
            }
        });
    }

    /** Runs one statement as a JDBC batch, one parameter row each. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Matcher insert = sharded(INSERT, sql);
        if (insert != null) {
            return shardedInsert(route, sql, insert, paramsList);
        }
        String pgSql = toDialect(route, sql);
        return run(route, pgSql, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(pgSql)) {
                ParameterSetter.fillBatch(false, ps, paramsList);
                return ps.executeBatch();
            }
        });
    }

    /** The rows of the query, read in full (kd.bos.algo.MemoryDataSet); the algo key only names the query. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, MemoryDataSet::read);
    }

    /** MySQL for a route whose URL is a jdbc:mysql one, else PostgreSQL. */
    public static DBType getDBType(DBRoute route) {
        return isMySQL(url(route)) ? DBType.MySQL : DBType.PostgreSQL;
    }

    private static boolean isMySQL(String url) {
        return url.startsWith("jdbc:mysql:");
    }

    /** Sharding is on when xdb.sharding.tables names a table (kd.bos.xdb.XDBConfig). */
    public static boolean isXDBEnable() {
        return XDBConfig.isEnable();
    }

    /** For a shard table, the sharded table that keeps its structure; any other name as it is. */
    public static String getOriginalsnapTableNameIfShardingTable(String table) {
        return TableName.of(table).getPrototypeTable();
    }

    /**
     * The statement's match (group 1 its leading hints, 2 the table) when it has no no-sharding hint and works on a
     * sharded table, else null.
     */
    private static Matcher sharded(Pattern form, String sql) {
        Matcher m = form.matcher(sql);
        return XDBConfig.isEnable() && m.matches() && !m.group(1).contains(NoShardingHint.genNoShardingSQL(""))
                && XDBConfig.shardedTables().containsKey(m.group(2).toLowerCase(Locale.ROOT)) ? m : null;
    }

    /**
     * Inserts each row into the shard that the table's strategy gives its sharding fields, as one batch a shard,
     * and maps the row's primary key to that shard in the table's pk-to-shard map.
     */
    private static int[] shardedInsert(DBRoute route, String sql, Matcher insert, List<Object[]> paramsList) {
        String table = insert.group(2);
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(table);
        AbstractShardingStrategy strategy = (AbstractShardingStrategy) config.getShardingStrategy();
        List<String> columns = Arrays.asList(insert.group(3).trim().toLowerCase(Locale.ROOT).split("\\s*,\\s*"));
        String[] fields = config.getShardingFields();
        FilterType[] eq = new FilterType[fields.length];
        Arrays.fill(eq, FilterType.eq);
        int pk = columns.indexOf(primaryKey(route, table));
        Map<Long, List<Integer>> shards = new TreeMap<>();
        List<Object[]> map = new ArrayList<>();
        for (int row = 0; row < paramsList.size(); row++) {
            Object[] values = new Object[fields.length];
            for (int f = 0; f < fields.length; f++) {
                values[f] = paramsList.get(row)[columns.indexOf(fields[f].toLowerCase(Locale.ROOT))];
            }
            long index = strategy.shardingIndex(eq, values)[0];
            shards.computeIfAbsent(index, k -> new ArrayList<>()).add(row);
            map.add(new Object[] {paramsList.get(row)[pk], index});
        }
        String rest = sql.substring(insert.end(2));
        int[] counts = new int[paramsList.size()];
        for (Map.Entry<Long, List<Integer>> shard : shards.entrySet()) {
            List<Object[]> rows = new ArrayList<>();
            shard.getValue().forEach(row -> rows.add(paramsList.get(row)));
            int[] done = executeBatch(route, NoShardingHint.genNoShardingSQL("insert into "
                    + TableName.of(table).getShardingTable(shard.getKey()) + rest), rows);
            for (int i = 0; i < done.length; i++) {
                counts[shard.getValue().get(i)] = done[i];
            }
        }
        executeBatch(route, NoShardingHint.genNoShardingSQL("insert into " + TableName.of(table).getPKTable()
                + "(fpk, findex) values(?, ?)"), map);
        return counts;
    }

    /** Deletes the keys in the shards that the table's pk-to-shard map names for them, then their map rows. */
    private static int shardedDelete(DBRoute route, Matcher delete, Object[] params) {
        TableName table = TableName.of(delete.group(2));
        String keys = " in (" + delete.group(4) + ")";
        String sql = toDialect(route, "select findex, fpk from " + table.getPKTable() + " where fpk" + keys);
        Map<Long, List<Object>> shards = run(route, sql, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ParameterSetter.fill(false, ps, params);
                Map<Long, List<Object>> found = new TreeMap<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        found.computeIfAbsent(rs.getLong(1), k -> new ArrayList<>()).add(rs.getObject(2));
                    }
                }
                return found;
            }
        });
        int count = 0;
        for (Map.Entry<Long, List<Object>> shard : shards.entrySet()) {
            String in = String.join(",", Collections.nCopies(shard.getValue().size(), "?"));
            count += update(route, NoShardingHint.genNoShardingSQL("delete from "
                    + table.getShardingTable(shard.getKey()) + " where " + delete.group(3) + " in (" + in + ")"),
                    shard.getValue().toArray());
        }
        update(route, NoShardingHint.genNoShardingSQL("delete from " + table.getPKTable() + " where fpk" + keys),
                params);
        return count;
    }

    /** A primary key column of the table, in lower case. */
    private static String primaryKey(DBRoute route, String table) {
        String sql = "primary key of " + table;
        return run(route, sql, conn -> {
            try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, table.toLowerCase(Locale.ROOT))) {
                if (!rs.next()) {
                    throw new IllegalStateException("Table " + table + " has no primary key");
                }
                return rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT);
            }
        });
    }

    /** Unique within the JVM and increasing; seeded from the clock, so a later run does not repeat earlier ids. */
    public static long genGlobalLongId() {
        return GLOBAL_ID.incrementAndGet();
    }

    /** Whether the table exists in the route's database (current schema; unquoted names, so any case). */
    public static boolean exitsTableForManager(DBRoute route, String table) {
        String sql = "select count(*) from information_schema.tables where table_schema = "
                + (getDBType(route) == DBType.MySQL ? "database()" : "current_schema()") + " and table_name = ?";
        return run(route, sql, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, table.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getLong(1) > 0;
                }
            }
        });
    }

    /** Runs the call with the sharding table manager bound to the route (kd.bos.xdb.XDBConfig). */
    public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute route, boolean flag, Callable<T> call)
            throws Exception {
        return XDBConfig.callOnRoute(route, call);
    }

    private interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    private static <T> T run(DBRoute route, String sql, Work<T> work) {
        String url = url(route);
        TXHandle tx = TXHandle.current();
        Connection conn = null;
        try {
            conn = tx == null ? null : tx.getConnection(url, () -> open(url));
        } catch (Exception e) {
            throw failure(route, sql, e);
        }
        if (conn != null) {
            try {
                return work.run(conn);
            } catch (Exception e) {
                throw failure(route, sql, e);
            }
        }
        boolean reusable = false;
        try {
            conn = borrow(url);
            T result = work.run(conn);
            reusable = true;
            return result;
        } catch (Exception e) {
            throw failure(route, sql, e);
        } finally {
            if (conn != null) {
                release(url, conn, reusable);
            }
        }
    }

    private static RuntimeException failure(DBRoute route, String sql, Exception e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new IllegalStateException("SQL failed on route " + route.getRouteKey() + ": " + sql + ": " + e.getMessage(), e);
    }

    /** Drops leading hint comments; translates unless one of them is the dialect marker. */
    private static String toDialect(DBRoute route, String sql) {
        boolean dialect = false;
        int i = 0;
        while (true) {
            while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
                i++;
            }
            if (!sql.startsWith("/*", i)) {
                break;
            }
            int end = sql.indexOf("*/", i + 2);
            if (end < 0) {
                break;
            }
            dialect |= "dialect".equalsIgnoreCase(sql.substring(i + 2, end).trim());
            i = end + 2;
        }
        String body = sql.substring(i);
        if (dialect) {
            return body;
        }
        try {
            return TransUtil.translate(body, getDBType(route).getValue());
        } catch (SqlTranslateException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Hands the handler a result set that also unwraps to KDResultSetUnwrapper. */
    private static ResultSet shell(ResultSet rs) {
        return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (proxy, method, args) -> {
                    if (args != null && args.length == 1 && args[0] == KDResultSetUnwrapper.class) {
                        if ("unwrap".equals(method.getName())) {
                            return new KDResultSetUnwrapper(rs);
                        }
                        if ("isWrapperFor".equals(method.getName())) {
                            return true;
                        }
                    }
                    try {
                        return method.invoke(rs, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static String url(DBRoute route) {
        String url = PlatformSettings.get("db." + route.getRouteKey() + ".url", PlatformSettings.get("db.default.url"));
        if (url == null) {
            throw new IllegalStateException("No JDBC URL for route " + route.getRouteKey() + " (db.default.url)");
        }
        return url;
    }

    private static Connection borrow(String url) throws SQLException {
        Deque<Connection> idle = IDLE.get(url);
        Connection conn;
        while (idle != null && (conn = idle.pollFirst()) != null) {
            if (!conn.isClosed()) {
                return conn;
            }
        }
        return open(url);
    }

    private static void release(String url, Connection conn, boolean reusable) {
        Deque<Connection> idle = IDLE.computeIfAbsent(url, k -> new ConcurrentLinkedDeque<>());
        if (reusable && idle.size() < MAX_IDLE) {
            idle.addFirst(conn);
            return;
        }
        try {
            conn.close();
        } catch (SQLException e) {
            LOG.debug("closing a connection failed", e);
        }
    }

    private static Connection open(String url) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", PlatformSettings.get("db.user", "postgres"));
        props.setProperty("password", PlatformSettings.get("db.password", ""));
        if (isMySQL(url)) {
            return DriverManager.getConnection(url, props);
        }
        // Strings go untyped, so the server reads '1', a number or a time from them as the column needs.
        props.setProperty("stringtype", "unspecified");
        // No server-side prepared statements: pooled connections outlive the temp tables the engine drops and
        // creates again under the same names.
        props.setProperty("prepareThreshold", "0");
        Connection conn = DriverManager.getConnection(url, props);
        if (!schemaApplied && url.equals(url(DBRoute.base))) {
            applySchema(conn);
        }
        return conn;
    }

    private static synchronized void applySchema(Connection conn) throws SQLException {
        if (schemaApplied) {
            return;
        }
        String text;
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new IllegalStateException(SCHEMA + " is not on the class path");
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(SCHEMA + " can't be read", e);
        }
        int count = 0;
        try (Statement st = conn.createStatement()) {
            for (String statement : text.split(";[ \\t]*(?:\\r?\\n|$)")) {
                if (hasCode(statement)) {
                    st.execute(statement);
                    count++;
                }
            }
        }
        schemaApplied = true;
        LOG.info("Applied {} statements of {} to {}", count, SCHEMA, url(DBRoute.base));
    }

    private static boolean hasCode(String statement) {
        for (String line : statement.split("\\R")) {
            String t = line.trim();
            if (!t.isEmpty() && !t.startsWith("--")) {
                return true;
            }
        }
        return false;
    }
}
