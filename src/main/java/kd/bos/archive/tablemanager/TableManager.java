package kd.bos.archive.tablemanager;

import java.sql.SQLException;
import java.util.List;

import kd.bos.archive.task.config.ArchiveIndexDefine;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

/**
 * Table operations used by archiving. Each method works on the database picked by the DBRoute and
 * reports database failures as SQLException.
 */
public interface TableManager {

	/**
	 * Every caller shares the single instance held by TableManagerImpl.
	 */
	public static TableManager get() {
		return TableManagerImpl.instance;
	}

	boolean existTable(DBRoute route, String tableName) throws SQLException;

	/**
	 * <p>
	 * 创建归档所用副本，会换名并加归档索引，默认退出时回退并删除索引。<br>
	 * </p>
	 * <b>需保持全局唯一性</b>
	 * 
	 * @param route
	 * @param tableName
	 * @param isMain    是否为主表，子表另存fbillid
	 * @param batchId
	 * @param pkType
	 * @return
	 * @throws SQLException
	 */
	String createTranMvTable(DBRoute route, String tableName, boolean isMain, long batchId, PkTypeEnum pkType)
			throws SQLException;

	/**
	 * 创建临时表（原始表不存在主键时使用，内部自定义主键,名称加特定前缀）
	 * 
	 * @param route         sql路由
	 * @param oriTableName  需要同步结构的源数据库的表名
	 * @param batchId
	 * @param suffix        表名后缀
	 * @param isUnarchive   是否为反归档，是则按加了后缀的表复制结构
	 * @return 临时表名
	 * @throws SQLException
	 */
	String createTranTable(DBRoute route, String oriTableName, long batchId, String suffix, boolean isUnarchive)
			throws SQLException;

	/**
	 * 创建跨库临时表，在临时表名前添加特殊前缀。用于跨库传递，不会建立索引
	 *
	 * @param srcCompute
	 * @param dstCompute
	 * @param srcTableName
	 * @param dstTableName
	 * @param suffix       向目标端的数据库临时表添加一个后缀
	 * @throws SQLException
	 */
	void createCrossTable(DBRoute srcCompute, DBRoute dstCompute, String srcTableName, String dstTableName,
			String suffix) throws SQLException;

	List<Column> getColumns(DBRoute route, String tableName) throws SQLException;

	PkInfo getPkInfo(DBRoute route, String tableName) throws SQLException;

	List<IndexInfo> getIndexInfos(DBRoute route, String tableName) throws SQLException;

	/**
	 * @param route
	 * @param tableName
	 * @param pkInfo
	 * @param batchId
	 * @param suffix
	 * @throws SQLException
	 */
	void createPkIndex(DBRoute route, String tableName, PkInfo pkInfo, long batchId, String suffix)
			throws SQLException;

	/**
	 * @param route
	 * @param tableName
	 * @param indexName
	 * @throws SQLException
	 */
	void dropPkIndex(DBRoute route, String tableName, String indexName) throws SQLException;

	/**
	 * 删除列
	 * @param dbRoute
	 * @param tableName
	 * @param columnName
	 * @throws SQLException
	 */
	void dropColumn(DBRoute dbRoute, String tableName, String columnName) throws SQLException;

	/**
	 * 添加列
	 * 
	 * @param route
	 * @param tableName
	 * @param column
	 * @throws SQLException
	 */
	void addColumn(DBRoute route, String tableName, Column column) throws SQLException;

	/**
	 * 删除索引
	 * 
	 * @param route
	 * @param tableName
	 * @param indexName
	 * @throws SQLException
	 */
	void dropIndex(DBRoute route, String tableName, String indexName) throws SQLException;

	/**
	 * 添加索引
	 * 
	 * @param route
	 * @param tableName
	 * @param indexInfo
	 * @throws SQLException
	 */
	void addIndex(DBRoute route, String tableName, IndexInfo indexInfo) throws SQLException;

	/**
	 * 删表
	 * 
	 * @param route
	 * @param tableName
	 * @throws SQLException
	 */
	void dropTable(DBRoute route, String tableName) throws SQLException;

	/**
	 * 创建映射表
	 * 
	 * @param route
	 * @param tableName
	 * @throws SQLException
	 */
	void createMapTable(DBRoute route, String tableName) throws SQLException;

	/**
	 * 创建无主键归档表
	 * 
	 * @param route
	 * @param srcTableName
	 * @param pkType
	 * @param indexDefines
	 * @throws SQLException
	 */
	void createPkTable(DBRoute route, String srcTableName, PkTypeEnum pkType, ArchiveIndexDefine[] indexDefines)
			throws SQLException;

	/**
	 * 备份表，如已存在则加长时后缀
	 * 
	 * @param route
	 * @param tableName
	 * @param backupTableName
	 * @throws SQLException
	 */
	void backTable(DBRoute route, String tableName, String backupTableName) throws SQLException;

	/**
	 * Same as the five-argument form with an empty logic suffix.
	 */
	default void copyStructureTable(DBRoute route, String newTableName, String likeTableName, String suffix)
			throws SQLException {
		copyStructureTable(route, newTableName, likeTableName, suffix, "");
	}

	/**
	 * 复制表结构，但不复制索引
	 * 
	 * @param route
	 * @param newTableName
	 * @param likeTableName
	 * @param suffix
	 * @param logicSuffix
	 * @throws SQLException
	 */
	void copyStructureTable(DBRoute route, String newTableName, String likeTableName, String suffix, String logicSuffix)
			throws SQLException;

	/**
	 * 找到原始表，去掉索引前缀
	 * 
	 * @param indexTableName
	 * @return
	 */
	String interceptOriTable(String indexTableName);

	List<Column> findLackedColumn(List<Column> memoryCols, List<Column> dbCols);

	List<Column> findSurplusColumn(List<Column> memoryCols, List<Column> dbCols);

}
