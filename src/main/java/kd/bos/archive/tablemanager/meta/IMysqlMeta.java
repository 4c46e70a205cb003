/*
 * Exposes getCreateTableSql through the shared MysqlMetaImpl instance returned by getMysqlMeta.
 */
package kd.bos.archive.tablemanager.meta;

import kd.bos.db.DBRoute;

public interface IMysqlMeta {

    static IMysqlMeta getMysqlMeta() {
        return MysqlMetaImpl.instance;
    }

    String getCreateTableSql(DBRoute dbRoute, String table);


}
