/*
 * Stand-in for the outside platform: the names of the work tables and indexes the archive layer derives from a
 * business table: the table name (lower case) plus a tail, "<table>_pkm<n>" (picked primary keys of run or split
 * n), "<table>_tran<seq>" (transfer table of split seq), "<table>_archimap" (backups of the work tables, which are
 * renamed to "archi_<id>"), "<table>_archipk" (archived primary keys with index fields and archive route), and for
 * an index or constraint copied with its table, "<name><suffix><logicSuffix>". A name too long keeps the head of
 * the table name and a hash of the whole: an index name within PostgreSQL's 63 characters, a work table name
 * within 50, the size of the map table's name columns (ftable_name varchar(50)), so that "ix_fbillid_<pkm table>"
 * fits too.
 */
package kd.bos.db.archive;

import java.util.Locale;

public final class ArchiveName {
    private static final int MAX_NAME = 63;
    private static final int MAX_TABLE_NAME = 50;

    private final String table;

    private ArchiveName(String table) {
        this.table = table;
    }

    public static ArchiveName of(String table) {
        return new ArchiveName(table);
    }

    /** The table of the primary keys picked for one run ({@code suffix}: 0 for the run, else the split sequence). */
    public String getArchivePkmTable(long suffix) {
        return name("_pkm" + suffix, MAX_TABLE_NAME);
    }

    /** The table rows are copied through for one split sequence. */
    public String getArchiveTranTable(long seq) {
        return name("_tran" + seq, MAX_TABLE_NAME);
    }

    /** The table that records the backups of the work tables. */
    public String getArchiveMapTable() {
        return name("_archimap", MAX_TABLE_NAME);
    }

    /** The table of archived primary keys with their index fields and archive route. */
    public String getArchivePkTable() {
        return name("_archipk", MAX_TABLE_NAME);
    }

    /** This index or constraint name renamed for a copy of its table; either suffix may be null or "". */
    public String getArchiveIndex(String suffix, String logicSuffix) {
        return name((suffix == null ? "" : suffix) + (logicSuffix == null ? "" : logicSuffix), MAX_NAME);
    }

    /** The index-name suffix of a sequence, "_<seq>"; -1 (any negative) gives the one of cross tables, "_arc". */
    public static String getArchiveIndexSuffix(long seq) {
        return seq < 0 ? "_arc" : "_" + seq;
    }

    private String name(String tail, int max) {
        String base = table.toLowerCase(Locale.ENGLISH);
        if (base.length() + tail.length() <= max) {
            return base + tail;
        }
        String hash = Integer.toHexString(base.hashCode());
        return base.substring(0, max - tail.length() - hash.length() - 1) + '_' + hash + tail;
    }
}
