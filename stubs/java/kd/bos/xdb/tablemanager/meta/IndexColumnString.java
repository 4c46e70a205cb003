/*
 * Stand-in for the outside platform: one column of an index or primary key, with its sort direction; plain data.
 */
package kd.bos.xdb.tablemanager.meta;

public class IndexColumnString {
    private final String column;
    private final boolean asc;

    public IndexColumnString(String column, boolean asc) {
        this.column = column;
        this.asc = asc;
    }

    public String getColumn() {
        return column;
    }

    public boolean isAsc() {
        return asc;
    }
}
