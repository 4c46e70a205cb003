package kd.bos.archive;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.task.config.ArchiveFieldType;
import kd.bos.archive.task.config.ArchiveIndexDefine;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.util.Threads;

/**
 * Static helpers of the archive engine. The log field used below comes from ArchiveLogable. The
 * class cannot be instantiated.
 */
public final class ArchiveUtil implements ArchiveLogable {

	/**
	 * The statement is native SQL of the route's database: the platform does not translate it.
	 */
	private static final String DIALECT_HINT = "/*dialect*/";
	/**
	 * The statement runs on the table named, bypassing the sharding rewrite.
	 */
	private static final String NO_SHARDING_HINT = "/*XDB:NO_SHARDING*/";

	/**
	 * Shared by every parse. Jackson's ObjectMapper may be used from many threads once configured,
	 * and this one is never reconfigured.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Static helpers only.
	 */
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
		return SQLUtil.unWrapSQLTableName(name);
	}

	public static String joinArray(String[] items, String separator) {
		// A null element is written as the text null, and an empty array gives an empty string.
		return String.join(separator, items);
	}

	/**
	 * A String primary key gives pk_string, any other key type pk_long.
	 */
	public static PkTypeEnum getPkTypeEnum(String entityNumber) {
		Class<?> type = ORM.create().getDataEntityType(entityNumber).getPrimaryKey().getPropertyType();
		// Primitive or wrapper, every key type other than String maps to pk_long.
		return type == String.class ? PkTypeEnum.pk_string : PkTypeEnum.pk_long;
	}

	/**
	 * Runs the call on a new thread, so it gets its own connections and transactions apart from
	 * the caller's, and waits for it: the result is returned and a failure is thrown here. With
	 * withContext the new thread carries the caller's request context.
	 */
	public static <T> T newThreadAndCall(boolean withContext, Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(withContext ? Threads.wrapCallable(call) : call);
		// Named after the caller's thread: a caller named "main" gives "archive-call-main".
		Thread thread = new Thread(task, "archive-call-" + Thread.currentThread().getName());
		thread.start();
		try {
			// Waits with no timeout. If the caller is interrupted, InterruptedException is thrown
			// here while the new thread keeps running.
			return task.get();
		} catch (ExecutionException e) {
			// The cause is rethrown unwrapped, so callers see the call's own exception. A
			// Throwable that is neither an Exception nor an Error stays inside the
			// ExecutionException.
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
	 * The filter condition of an archive rule as an ORM filter on its entity. For a bill (or es) filter the rule's
	 * condition (t_cbs_archi_config.fcondition) is a JSON array of filters on the entity's fields, for example
	 * <pre>
	 * [{"field":"billdate","op":"&lt;","value":"2021-01-01"},
	 *  {"field":"billstatus","op":"in","value":["C","D"]},
	 *  {"join":"or","field":"amount","op":"is null"}]
	 * </pre>
	 * op is one of =, !=, &lt;&gt;, &gt;, &gt;=, &lt;, &lt;=, like, not like, in, not in, is null, is not null;
	 * value is a JSON string, number or boolean, an array for in and not in, and is left out for is null and is
	 * not null; for a datetime field a string is a date, yyyy-MM-dd or yyyy-MM-dd HH:mm:ss.
	 * Each filter is joined to all those before it by its "join", "and" (the default) or "or", read left to right: the
	 * example keeps (billdate &lt; 2021-01-01 and billstatus in (C, D)) or amount is null. An empty condition keeps
	 * every row of the entity.
	 */
	public static QFilter parse2QFilter(ArchiveConfigEntity configEntity) {
		String condition = configEntity.getCondition();
		JsonNode filters;
		try {
			// A null or blank condition is handled like an empty array.
			filters = condition == null || condition.trim().isEmpty() ? null : JSON.readTree(condition);
		} catch (IOException e) {
			throw ExceptionUtil.asRuntimeException("The condition of archive config " + configEntity.getId()
					+ " is not a JSON array of filters: " + condition, e);
		}
		if (filters == null || filters.size() == 0) {
			String pk = ORM.create().getDataEntityType(configEntity.getEntitynumber()).getPrimaryKey().getName();
			// A primary key always has a value, so "is not null" on it keeps every row.
			return new QFilter(pk, "is not null", null);
		}
		IDataEntityType type = ORM.create().getDataEntityType(configEntity.getEntitynumber());
		QFilter qFilter = null;
		for (JsonNode filter : filters) {
			// A missing field or op gives an empty string, which QFilter receives as it is.
			String field = filter.path("field").asText();
			String op = filter.path("op").asText();
			// An absent value gives null, which is how is null and is not null carry no value.
			Object value = toValue(filter.get("value"));
			// A field that is not one of the entity's own properties gives no property, and its
			// value passes through unconverted.
			IDataEntityProperty property = type.getProperties().get(field);
			if (value instanceof String && property instanceof ISimpleProperty
					&& ((ISimpleProperty) property).getPropertyType() == Date.class) {
				String text = (String) value;
				// Anything longer than yyyy-MM-dd has a time part. "2021-01-01 08:30:00" becomes a
				// Timestamp and "2021-01-01" a java.sql.Date; any other form throws
				// IllegalArgumentException. Only a single string is converted: the elements of an
				// in list stay strings.
				value = text.length() > 10 ? Timestamp.valueOf(text) : java.sql.Date.valueOf(text);
			}
			if (qFilter == null) {
				qFilter = new QFilter(field, op, value);
			} else if ("or".equalsIgnoreCase(filter.path("join").asText("and"))) {
				qFilter.or(field, op, value);
			} else {
				qFilter.and(field, op, value);
			}
		}
		return qFilter;
	}

	/**
	 * JSON null and an absent node both give null. Arrays recurse, so nested arrays become nested
	 * lists. Numbers keep their node's type, so 5 gives an Integer and 5.5 a Double. An object
	 * gives asText, an empty string.
	 */
	private static Object toValue(JsonNode value) {
		if (value == null || value.isNull()) {
			return null;
		}
		if (value.isArray()) {
			List<Object> values = new ArrayList<>(value.size());
			for (JsonNode v : value) {
				values.add(toValue(v));
			}
			return values;
		}
		if (value.isNumber()) {
			return value.numberValue();
		}
		if (value.isBoolean()) {
			return value.booleanValue();
		}
		return value.asText();
	}

	/**
	 * The class name of the custom filter plugin of an archive rule: for a custom filter the rule's condition
	 * (t_cbs_archi_config.fcondition) holds it.
	 */
	public static String getCondition(ArchiveConfigEntity configEntity) {
		String condition = configEntity.getCondition();
		// Only surrounding blanks are removed. A blank condition gives an empty string, not null.
		return condition == null ? null : condition.trim();
	}

	/**
	 * The table, column and type of an entity property used as an archive index. The property is one of
	 * the root entity's own fields: its column is copied into the archived-pk table from the main table.
	 * A reference to another record is stored as that record's id, a long.
	 */
	public static ArchiveIndexDefine createIndexDefine(String propertyName, IDataEntityType rootDT) {
		IDataEntityProperty property = rootDT.getProperties().get(propertyName);
		if (property == null) {
			throw new IllegalArgumentException(MessageFormat.format(
					"Archive index property {0} is not a field of entity {1}", propertyName, rootDT.getName()));
		}
		String table = rootDT.getAlias();
		// A property in a table group lives in its own table, named alias, '_', group: alias T_X
		// with group A gives T_X_A.
		if (property.getTableGroup() != null && property.getTableGroup().length() > 0) {
			table = table + '_' + property.getTableGroup();
		}
		ArchiveFieldType type;
		if (property instanceof IComplexProperty) {
			type = ArchiveFieldType.LONG;
		} else if (property instanceof ISimpleProperty) {
			type = toArchiveFieldType(((ISimpleProperty) property).getPropertyType());
		} else {
			// Neither a simple nor a complex property, so it gets no type and is rejected below.
			type = null;
		}
		if (type == null) {
			throw new IllegalArgumentException(MessageFormat.format(
					"Archive index property {0} of entity {1} is not a date, integer, long or string field",
					propertyName, rootDT.getName()));
		}
		return new ArchiveIndexDefine(table, property.getAlias(), type);
	}

	private static ArchiveFieldType toArchiveFieldType(Class<?> javaType) {
		if (javaType == null) {
			return null;
		}
		// Any Date subclass, including java.sql.Date and Timestamp.
		if (java.util.Date.class.isAssignableFrom(javaType)) {
			return ArchiveFieldType.DATE;
		}
		// Short widens to INTEGER. Byte, BigDecimal, Boolean and every other type give null and
		// are rejected.
		if (javaType == Integer.class || javaType == int.class || javaType == Short.class || javaType == short.class) {
			return ArchiveFieldType.INTEGER;
		}
		if (javaType == Long.class || javaType == long.class) {
			return ArchiveFieldType.LONG;
		}
		if (javaType == String.class) {
			return ArchiveFieldType.STRING;
		}
		return null;
	}
}
