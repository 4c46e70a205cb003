/*
 * Stand-in for the outside platform (loaded by name): the link set of an entity, naming the tables that track
 * bill-to-bill links (the tracker table and its write-back snapshot table).
 */
package kd.bos.entity;

public class LinkSetElement {
    private final String trackerTable;
    private final String wbSnapTable;

    public LinkSetElement(String trackerTable, String wbSnapTable) {
        this.trackerTable = trackerTable;
        this.wbSnapTable = wbSnapTable;
    }

    /** The tracker table, or null. */
    public String getTrackerTable() {
        return trackerTable;
    }

    /** The write-back snapshot table, or null. */
    public String getWbSnapTable() {
        return wbSnapTable;
    }
}
