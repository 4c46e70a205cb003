/*
 * Holds archive tuning values and configuration key names. Each int constant is parsed from a JVM
 * system property, with a default, when the interface is initialized; the String constants are
 * property keys and form or field identifiers. Because parsing happens once at initialization,
 * changing a system property later has no effect. A non-numeric value makes Integer.parseInt
 * throw, which fails initialization of the interface.
 */
package kd.bos.archive;

public interface ArchiveConstant {
	/**
	 * Defaults to 1000000 and is read from the same property name that ARCHIVE_EXCEED_LIMIT_SIZE
	 * holds.
	 */
	public static final int EXCEED_LIMIT_SIZE = Integer.parseInt(System.getProperty("archive.exceed.limit.size", "1000000"));

	/**
	 * Non-cross defaults are query page 50000, insert page 2500, buffer 1000 and channel capacity
	 * 10000.
	 */
	public static final int PAGE_SIZE =  Integer.parseInt(System.getProperty("archive.query.pagesize", "50000"));
	public static final int INSERT_PAGE_SIZE =  Integer.parseInt(System.getProperty("archive.insert.pagesize", "2500"));
	public static final int BUFFER_SIZE = Integer.parseInt(System.getProperty("archive.buffer.size", "1000"));
	public static final int CHANNEL_CAPACITY = Integer.parseInt(System.getProperty("archive.channel.capacity", "10000"));

	/**
	 * Cross-prefixed counterparts, each with a smaller default than its non-cross twin: 20000,
	 * 1000, 500 and 2000.
	 */
	public static final int CROSS_PAGE_SIZE =  Integer.parseInt(System.getProperty("archive.cross.query.pagesize", "20000"));
	public static final int CROSS_INSERT_PAGE_SIZE =  Integer.parseInt(System.getProperty("archive.cross.insert.pagesize", "1000"));
	public static final int CROSS_BUFFER_SIZE = Integer.parseInt(System.getProperty("archive.cross.buffer.size", "500"));
	public static final int CROSS_CHANNEL_CAPACITY = Integer.parseInt(System.getProperty("archive.cross.channel.capacity", "2000"));

	/**
	 * Defaults to 2500, the same value as INSERT_PAGE_SIZE.
	 */
	public static final int DELETE_SPLIT_SIZE =  Integer.parseInt(System.getProperty("archive.delete.split.size", "2500"));

	/**
	 * Two split page sizes, 100000 and 1000000 by default, so the sync one is ten times larger.
	 */
	public static final int SPLIT_PAGE_SIZE =  Integer.parseInt(System.getProperty("archive.split.page.size", "100000"));
	public static final int SYNC_SPLIT_PAGE_SIZE =  Integer.parseInt(System.getProperty("archive.split.sync.page.size", "1000000"));

	/**
	 * The ES page-size defaults are 5000 for queries and 1000 for cross inserts.
	 */
	public static final int ES_PAGE_SIZE =  Integer.parseInt(System.getProperty("archive.query.es.pagesize", "5000"));
	public static final int ES_CROSS_INSERT_PAGE_SIZE =  Integer.parseInt(System.getProperty("archive.cross.insert.es.pagesize", "1000"));

	/**
	 * From here on the constants are plain names; nothing in this interface reads them.
	 */
	public static final String ARCHIVE_ENABLE = "archive.enable";
	public static final String ARCHIVE_ENABLE_ACCOUNTIDS = "archive.enable.accountids";
	public static final String ARCHIVE_MOVING_ENABLE = "archive.moving.enable";
	public static final String ARCHIVE_SPLIT_DEL_ENABLE = "archive.split.del.enable";

	public static final String ARCHIVE_RUNNING_APPID = "archive.running.appid";
	public static final String ARCHIVE_SCANINTERVAL = "archive.scanInterval";
	public static final String ARCHIVE_MOVING_THREADS = "archive.moving.threads";
	public static final String ARCHIVE_MOVING_INTERVAL = "archive.moving.interval";
	public static final String ARCHIVE_MOVING_ITEMS = "archive.moving.items";
	public static final String ARCHIVE_DEVMODE = "archive.devmode";

	/**
	 * These keys repeat the property names parsed above, so a key and the string inside its int
	 * constant must be changed together.
	 */
	public static final String ARCHIVE_EXCEED_LIMIT_SIZE = "archive.exceed.limit.size";
	public static final String ARCHIVE_QUERY_PAGESIZE = "archive.query.pagesize";
	public static final String ARCHIVE_INSERT_PAGESIZE = "archive.insert.pagesize";
	public static final String ARCHIVE_BUFFER_SIZE = "archive.buffer.size";
	public static final String ARCHIVE_CHANNEL_CAPACITY = "archive.channel.capacity";

	public static final String ARCHIVE_CROSS_QUERY_PAGESIZE = "archive.cross.query.pagesize";
	public static final String ARCHIVE_CROSS_INSERT_PAGESIZE = "archive.cross.insert.pagesize";
	public static final String ARCHIVE_CROSS_BUFFER_SIZE = "archive.cross.buffer.size";
	public static final String ARCHIVE_CROSS_CHANNEL_CAPACITY = "archive.cross.channel.capacity";

	public static final String ARCHIVE_QUERY_ES_PAGESIZE = "archive.query.es.pagesize";
	public static final String ARCHIVE_CROSS_INSERT_ES_PAGESIZE = "archive.cross.insert.es.pagesize";

	public static final String ARCHIVE_DELETE_SPLIT_SIZE = "archive.delete.split.size";

	public static final String ARCHIVE_SPLIT_PAGE_SIZE = "archive.split.page.size";
	public static final String ARCHIVE_SPLIT_SYNC_PAGE_SIZE = "archive.split.sync.page.size";

	public static final String ARCHIVE_SPLIT_PAGE_COUNT = "archive.split.page.count";


	public static final String ARCHIVE_LOG = "archive.log";

	public static final String ARCHIVE_PARALLEL_ENABLE = "archive.parallel.enable";
	public static final String ARCHIVE_PARALLEL_THREADS = "archive.parallel.threads";

	/**
	 * Form and field identifiers, not property keys.
	 */
	public static final String ARCHI_DATABASE_FORM = "bos_cbs_archi_database";
	public static final String ARCHI_DATABASE_DATABASE = "database";

	public static final String ARCHIVE_CASCADE_ENTITY_NAME = "bos_cbs_archi_cascade";
	public static final String ARCHIVE_CASCADE_PARENT = "parent";
	public static final String ARCHIVE_CASCADE_NUMBER = "number";
	public static final String ARCHIVE_CASCADE_LONG_NUMBER = "longnumber";

	public static final String ARCHIVE_TASK_ABORT_RETRY_ENABLE = "archive.task.abort.retry.enable";

	public static final String ARCHIVE_ALLENTITY_CLEAN_ENABLE = "archive.allEntity.clean.enable";

    public static final String ARCHIVE_RELAY_ENABLE = "archive.relay.enable";

    public static final String ARCHIVE_TASK_RUNNING_TIME_OUT = "archive.task.running.time.out";

	public static final String ARCHIVE_SYNC_DESTINATION = "archive.sync.destination";
	/**
	 * Unlike the keys above, these three names carry no "archive." prefix.
	 */
	public static final String JDBC_URL = "jdbcUrl";
	public static final String USERNAME = "username";
	public static final String PPWORD = "ppword";

	public static final String ARCHIVE_TASK_EMPTY_LOOP_TIMES = "archive.task.empty.loop.times";
	public static final String ARCHIVE_TRAN_BACK_ENABLE = "archive.tran.back.enable";
}
