/*
 * Stand-in for the outside platform: translates the platform's SQL into a database's own dialect. PostgreSQL and
 * MySQL are served, and only the forms this code writes: a leading "select top N" (or "top N,M": N rows after
 * skipping M) becomes "limit N [offset M]" at the end, and for PostgreSQL the type datetime becomes timestamp.
 * Everything else passes as is.
 */
package kd.bos.ksql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DBType;
import kd.bos.ksql.exception.SqlTranslateException;

public final class TransUtil {
    private static final Pattern SELECT_TOP = Pattern.compile(
            "^(\\s*(?:/\\*.*?\\*/\\s*)*select\\s+)top\\s+(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\s",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private TransUtil() {
    }

    public static String translate(String ksql, int dbType) throws SqlTranslateException {
        if (dbType != DBType.PostgreSQL.getValue() && dbType != DBType.MySQL.getValue()) {
            throw new SqlTranslateException("No translation to database type " + dbType + ": " + ksql);
        }
        String sql = dbType == DBType.MySQL.getValue() ? ksql : replaceWord(ksql, "datetime", "timestamp");
        Matcher top = SELECT_TOP.matcher(sql);
        if (top.find()) {
            StringBuilder out = new StringBuilder(sql.length() + 24)
                    .append(top.group(1)).append(sql, top.end(), sql.length());
            while (out.length() > 0 && Character.isWhitespace(out.charAt(out.length() - 1))) {
                out.setLength(out.length() - 1);
            }
            out.append(" limit ").append(top.group(2));
            if (top.group(3) != null) {
                out.append(" offset ").append(top.group(3));
            }
            sql = out.toString();
        }
        return sql;
    }

    /** Replaces a whole word, in any case, outside string literals, quoted names and comments. */
    private static String replaceWord(String sql, String word, String replacement) {
        StringBuilder out = null;
        int n = sql.length();
        int copied = 0;
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                i = end < 0 ? n : end + 1;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else if (c == '-' && sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? n : end + 1;
            } else if (isWordChar(c)) {
                int start = i;
                while (i < n && isWordChar(sql.charAt(i))) {
                    i++;
                }
                if (sql.regionMatches(true, start, word, 0, word.length()) && i - start == word.length()) {
                    if (out == null) {
                        out = new StringBuilder(n + 8);
                    }
                    out.append(sql, copied, start).append(replacement);
                    copied = i;
                }
            } else {
                i++;
            }
        }
        return out == null ? sql : out.append(sql, copied, n).toString();
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }
}
