/*
 * Stand-in for the outside platform: a transaction scope bound to the current thread. A transactional scope holds
 * one connection per database (auto-commit off) for the DB calls made inside it and commits them when it closes,
 * rolling back a database whose commit fails; a not-supported scope holds none, so calls inside it commit by
 * themselves. Scopes nest; the innermost open one applies.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public final class TXHandle implements AutoCloseable {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private final String name;
    private final boolean transactional;
    private final Thread owner = Thread.currentThread();
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private boolean closed;

    TXHandle(String name, boolean transactional) {
        this.name = name;
        this.transactional = transactional;
        OPEN.get().push(this);
    }

    /** The innermost open scope of the current thread, or null outside any. */
    public static TXHandle current() {
        return OPEN.get().peek();
    }

    /**
     * The connection this scope holds for the database at url, opened through opener on first use; null when
     * the scope is not transactional.
     */
    public Connection getConnection(String url, Callable<Connection> opener) throws Exception {
        if (!transactional) {
            return null;
        }
        Connection conn = connections.get(url);
        if (conn == null) {
            conn = opener.call();
            conn.setAutoCommit(false);
            connections.put(url, conn);
        }
        return conn;
    }

    @Override
    public void close() {
        if (closed || Thread.currentThread() != owner) {
            return;
        }
        closed = true;
        OPEN.get().remove(this);
        SQLException failure = null;
        for (Map.Entry<String, Connection> e : connections.entrySet()) {
            Connection conn = e.getValue();
            try {
                conn.commit();
            } catch (SQLException ex) {
                if (failure == null) {
                    failure = ex;
                }
                try {
                    conn.rollback();
                } catch (SQLException ignored) {
                    // the connection is closed below either way
                }
            } finally {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                    // nothing is left to release
                }
            }
        }
        connections.clear();
        if (failure != null) {
            throw new IllegalStateException("Transaction " + name + " failed to commit", failure);
        }
    }
}
