/*
 * Stand-in for the outside platform: an archive route as stored, {@code K$S}: the real archive database key
 * {@code K} and the logic suffix {@code $S} that names its tables ({@code t_bill$S}). A route without "$" has no
 * suffix.
 */
package kd.bos.db.archive;

public final class LogicArchiveRoute {
    /** The real key of archiving into the business database itself. */
    private static final String CURRENT_DATABASE = "cur_database";

    private final String realArchiveKey;
    private final String logicSuffix;

    private LogicArchiveRoute(String realArchiveKey, String logicSuffix) {
        this.realArchiveKey = realArchiveKey;
        this.logicSuffix = logicSuffix;
    }

    public static LogicArchiveRoute of(String archiveRoute) {
        int at = archiveRoute == null ? -1 : archiveRoute.indexOf('$');
        if (at < 0) {
            return new LogicArchiveRoute(archiveRoute, "");
        }
        return new LogicArchiveRoute(archiveRoute.substring(0, at), archiveRoute.substring(at));
    }

    public String getRealArchiveKey() {
        return realArchiveKey;
    }

    /** {@code $S}, or "" for none. */
    public String getLogicSuffix() {
        return logicSuffix;
    }

    public boolean isCurrentArchive() {
        return CURRENT_DATABASE.equals(realArchiveKey);
    }
}
