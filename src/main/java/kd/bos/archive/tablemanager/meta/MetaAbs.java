/*
 * Base for the dialect classes, supplying null-to-zero parsing of dictionary numbers and one
 * shared ALTER TABLE DROP COLUMN executed on the route.
 */
package kd.bos.archive.tablemanager.meta;

import kd.bos.archive.ArchiveUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public abstract class MetaAbs implements Imeta {

    protected int parseIntNullAsZero(String s) {
        // A null value becomes 0, and non-numeric text throws NumberFormatException.
        return s == null ? 0 : Integer.parseInt(s);
    }

    protected long parseLongNullAsZero(String s) {
        return s == null ? 0 : Long.parseLong(s);
    }

    @Override
    public void dropColumn(DBRoute dbRoute, String table, String columnName) {
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("alter table " + table + " drop column " + columnName, true, true));
    }

}
