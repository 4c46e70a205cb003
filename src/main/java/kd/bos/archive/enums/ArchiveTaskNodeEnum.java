/*
 * Lists the stage nodes of an archive task, each keyed by a lowercase string, with lookup from key
 * to constant and localized labels from the bridge. values() returns the constants in declaration
 * order, while the resource ids carry a numbering of their own.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ArchiveTaskNodeEnum {
    TBSTRUCTCHK("tbstructchk",
        new MultiLangEnumBridge("Structure Migration", "ArchiveTaskNodeEnum_0", "bos-archive")),
    PKINSERT("pkinsert",
        new MultiLangEnumBridge("Pk Data Generation", "ArchiveTaskNodeEnum_1", "bos-archive")),
    DATAMIGRATE("datamigrate",
        new MultiLangEnumBridge("Data Archiving", "ArchiveTaskNodeEnum_6", "bos-archive")),
    TEMPCLEAN("tempclean",
        new MultiLangEnumBridge("Temporary Data Cleaning", "ArchiveTaskNodeEnum_4", "bos-archive")),
    TASKSTART("taskstart", new MultiLangEnumBridge("Archive Starts", "ArchiveTaskNodeEnum_8", "bos-archive")),
    CASCADEBARRIER("cascadebarrier", new MultiLangEnumBridge("Cascade Wait", "ArchiveTaskNodeEnum_9", "bos-archive")),
    TASKEND("taskend", new MultiLangEnumBridge("End of Archive", "ArchiveTaskNodeEnum_7", "bos-archive")),

    /**
     * These four keys name the movement steps; their strings differ from the keys in
     * ArchiveSubTaskTypeEnum, so a key from one enum does not parse in the other.
     */
    DATAMOVE("datamove", new MultiLangEnumBridge("Same DataBase Migration","ArchiveTaskNodeEnum_2", "bos-archive")),
    DATACLEAN("dataclean", new MultiLangEnumBridge("Clear Data","ArchiveTaskNodeEnum_5", "bos-archive")),
    CROSSMOVE("crossmove", new MultiLangEnumBridge("Dump Across Libraries","ArchiveTaskNodeEnum_3", "bos-archive")),
    SYNCMOVE("syncmove", new MultiLangEnumBridge("Sync Migration","ArchiveTaskNodeEnum_10", "bos-archive"));
    
    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveTaskNodeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Scans all eleven constants and returns the one with an equal key, so "cascadebarrier" gives
     * CASCADEBARRIER; unmatched or null input gives null.
     */
    public static ArchiveTaskNodeEnum from(String key) {
        for (ArchiveTaskNodeEnum type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return multiLangBridge.loadKDString();
    }
}
