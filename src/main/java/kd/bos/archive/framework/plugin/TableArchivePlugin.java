/*
 * Table-level plugin that supplies a database route, a table name, a primary key field name and an
 * iterator over the keys to archive.
 */
package kd.bos.archive.framework.plugin;

import java.util.Iterator;

import kd.bos.db.DBRoute;

public interface TableArchivePlugin<T> extends ArchivePlugin {

    /**
     * @return 归档的数据库
     */
    DBRoute  fromDBRoute();

    /**
     * @return 归档的表名
     */
    String getTableName();

    String getPKFieldName();

    /**
     * @return  主键的ID
     */
    Iterator   queryPKS();

}
