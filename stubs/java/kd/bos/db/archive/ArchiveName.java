/*
 * Stand-in for the outside platform: the names of the work tables and indexes the archive layer derives from a
 * business table. The naming rules belong to a later job.
 */
package kd.bos.db.archive;

public final class ArchiveName {
    private final String table;

    private ArchiveName(String table) {
        this.table = table;
    }

    public static ArchiveName of(String table) {
        return new ArchiveName(table);
    }

    /** The table of the primary keys picked for one run ({@code suffix}: the run or split sequence). */
    public String getArchivePkmTable(long suffix) {
        throw new UnsupportedOperationException("issue 4: pk work table name of " + table);
    }

    /** The table rows are copied through for one split sequence. */
    public String getArchiveTranTable(long seq) {
        throw new UnsupportedOperationException("issue 4: transfer table name of " + table);
    }

    /** The table that records the backups of the work tables. */
    public String getArchiveMapTable() {
        throw new UnsupportedOperationException("issue 4: backup map table name of " + table);
    }

    /** The table of archived primary keys with their index fields and archive route. */
    public String getArchivePkTable() {
        throw new UnsupportedOperationException("issue 4: archived pk table name of " + table);
    }

    /** This index or constraint name renamed for a copy of its table; either suffix may be null or "". */
    public String getArchiveIndex(String suffix, String logicSuffix) {
        throw new UnsupportedOperationException("issue 4: archive index name of " + table);
    }

    /** The index-name suffix of a sequence; -1 is the one of cross tables. */
    public static String getArchiveIndexSuffix(long seq) {
        throw new UnsupportedOperationException("issue 4: archive index suffix of " + seq);
    }
}
