/*
 * Defines what a target database dialect must supply to rebuild an archive table: SQL that checks
 * for a table, lists its columns and adds a primary key, plus column DDL fragments.
 */
package kd.bos.archive.sync.spi.destination;

import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.PkInfo;

public interface Destination {

    /**
     * 获取是否存在该表的sql语句
     */
    String getExistTableSql(String tableName);


    /**
     * 获取创建主键的sql语句
     */
    String getCreatePkIndexSql(String tableName, PkInfo pkInfo);

    /**
     * 获取表的所有列信息的sql语句
     */
    String getQueryColumnsSql(String tableName);


    /**
     * 创建归档表的时候，去掉默认值中 "::" 及其后面的部分（例如 ''::text）
     */
    String decorateDataDefault(Object dataDefaultStr);

    /**
     * 解析列信息
     */
    String getDialectColumnDesc(Column column);

}
