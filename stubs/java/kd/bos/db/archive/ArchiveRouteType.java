/* Stand-in for the outside platform: where an archive database keeps its data, a database or Elasticsearch. */
package kd.bos.db.archive;

public enum ArchiveRouteType {
    DB("DB"),
    ES("ES");

    private final String key;

    ArchiveRouteType(String key) {
        this.key = key;
    }

    /** The key stored in {@code fdatabase_type} columns. */
    public String getKey() {
        return key;
    }

    /** The type of a stored key; null for a null or unknown key. */
    public static ArchiveRouteType from(String key) {
        for (ArchiveRouteType type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
