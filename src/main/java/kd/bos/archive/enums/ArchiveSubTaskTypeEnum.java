/*
 * Names three subtask kinds by the keys "same", "cross" and "clean", turning a key into a constant
 * and a constant into its localized text.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ArchiveSubTaskTypeEnum {
    SAME("same", new MultiLangEnumBridge("Same DataBase Migration","ArchiveSubTaskTypeEnum_0", "bos-archive")),
    CROSS("cross", new MultiLangEnumBridge("Dump Across Libraries","ArchiveSubTaskTypeEnum_1", "bos-archive")),
    CLEAN("clean", new MultiLangEnumBridge("Clear Data","ArchiveSubTaskTypeEnum_2", "bos-archive"));
    
    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveSubTaskTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Uses an exact, case-sensitive match over the three keys, so from("cross") gives CROSS; null
     * or an unrecognized key gives null instead of throwing.
     */
    public static ArchiveSubTaskTypeEnum from(String key) {
        for (ArchiveSubTaskTypeEnum type : values()) {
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
