package kd.bos.archive;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.task.config.ArchiveIndexDefine;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.util.Threads;

public final class ArchiveUtil implements ArchiveLogable {

	/**
	 * The statement is native SQL of the route's database: the platform does not translate it.
	 */
	private static final String DIALECT_HINT = "/*dialect*/";
	/**
	 * The statement runs on the table named, bypassing the sharding rewrite.
	 */
	private static final String NO_SHARDING_HINT = "/*XDB:NO_SHARDING*/";

	private ArchiveUtil() {
	}

	public static void logInfo(String msg) {
		log.info(msg);
	}

	public static void logError(String msg, Throwable e) {
		log.error(msg, e);
	}

	/**
	 * Puts the dialect hint first and the no-sharding hint after it, as the platform reads them;
	 * a hint the statement already starts with is not added twice.
	 */
	public static String wrapSQL(String sql, boolean dialect, boolean noSharding) {
		boolean hasDialect = sql.startsWith(DIALECT_HINT);
		String body = hasDialect ? sql.substring(DIALECT_HINT.length()) : sql;
		if (noSharding && !body.startsWith(NO_SHARDING_HINT)) {
			body = NO_SHARDING_HINT + body;
		}
		return (dialect || hasDialect) ? DIALECT_HINT + body : body;
	}

	/**
	 * Runs the builder's statement with its parameters as it is; builders that need the hints
	 * append them themselves.
	 */
	public static void wrapSqlBuilderExecute(DBRoute route, SqlBuilder sqlBuilder) {
		DB.execute(route, sqlBuilder);
	}

	/**
	 * Strips the identifier quotes of one name: "IDX", `IDX` and [IDX] all give IDX.
	 */
	public static String unWrapSQLTableName(String name) {
		String s = name.trim();
		if (s.length() >= 2) {
			char first = s.charAt(0);
			char last = s.charAt(s.length() - 1);
			if ((first == '"' && last == '"') || (first == '`' && last == '`') || (first == '[' && last == ']')) {
				return s.substring(1, s.length() - 1);
			}
		}
		return s;
	}

	public static String joinArray(String[] items, String separator) {
		return String.join(separator, items);
	}

	/**
	 * A String primary key gives pk_string, any other key type pk_long.
	 */
	public static PkTypeEnum getPkTypeEnum(String entityNumber) {
		Class<?> type = ORM.create().getDataEntityType(entityNumber).getPrimaryKey().getPropertyType();
		return type == String.class ? PkTypeEnum.pk_string : PkTypeEnum.pk_long;
	}

	/**
	 * Runs the call on a new thread, so it gets its own connections and transactions apart from
	 * the caller's, and waits for it: the result is returned and a failure is thrown here. With
	 * withContext the new thread carries the caller's request context.
	 */
	public static <T> T newThreadAndCall(boolean withContext, Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(withContext ? Threads.wrapCallable(call) : call);
		Thread thread = new Thread(task, "archive-call-" + Thread.currentThread().getName());
		thread.start();
		try {
			return task.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw e;
		}
	}

	/**
	 * The filter condition of an archive rule as an ORM filter on its entity.
	 */
	public static QFilter parse2QFilter(ArchiveConfigEntity configEntity) {
		throw new UnsupportedOperationException("issue 4: parse2QFilter");
	}

	/**
	 * The class name of the custom filter plugin of an archive rule.
	 */
	public static String getCondition(ArchiveConfigEntity configEntity) {
		throw new UnsupportedOperationException("issue 4: getCondition");
	}

	/**
	 * The table, column and type of an entity property used as an archive index.
	 */
	public static ArchiveIndexDefine createIndexDefile(String propertyName, IDataEntityType rootDT) {
		throw new UnsupportedOperationException("issue 4: createIndexDefile");
	}
}
