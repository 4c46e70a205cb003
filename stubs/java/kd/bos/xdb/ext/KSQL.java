/* Stand-in for the outside platform: marks SQL as native dialect, so the DB layer does not translate it. */
package kd.bos.xdb.ext;

public final class KSQL {
    private KSQL() {
    }

    public static String dialect(String sql) {
        return "/*dialect*/" + sql;
    }
}
