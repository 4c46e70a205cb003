/* Stand-in for the outside platform: the archive config of an entity's main table. */
package kd.bos.db.archive.config;

public class MainArchiveConfig extends ArchiveConfig {
    MainArchiveConfig(String name, String table, String logicTable, String primaryKey) {
        super(name, table, logicTable, primaryKey);
    }
}
