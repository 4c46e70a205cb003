/*
 * Stand-in for the outside platform: SQL text helpers; here only the removal of identifier quoting.
 */
package kd.bos.xdb.sharding.sql.parser;

public final class SQLUtil {

    private SQLUtil() {
    }

    /**
     * Strips the quotes around an identifier: "IDX", `idx` and [idx] all give the bare name. Surrounding blanks
     * are dropped; an unquoted name comes back trimmed.
     */
    public static String unWrapSQLTableName(String name) {
        if (name == null) {
            return null;
        }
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
}
