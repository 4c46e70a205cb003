/*
 * Maps task-type keys such as "archive", "unarchive" and "archivesync" to constants and back, and
 * yields each type's localized label.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ArchiveTaskTypeEnum {
    ARCHIVE("archive", new MultiLangEnumBridge("转储", "ArchiveTaskTypeEnum_0", "bos-archive")),
    UNARCHIVE("unarchive", new MultiLangEnumBridge("反归档", "ArchiveTaskTypeEnum_1", "bos-archive")),
    DATASYNC("datasync", new MultiLangEnumBridge("数据同步", "ArchiveTaskTypeEnum_2", "bos-archive")),
    DATACLEAN("dataclean", new MultiLangEnumBridge("清除", "ArchiveTaskTypeEnum_3", "bos-archive")),
    /**
     * DATASYNC and ARCHIVESYNC carry the same default label, so when parsing, only their keys
     * "datasync" and "archivesync" tell them apart.
     */
    ARCHIVESYNC("archivesync", new MultiLangEnumBridge("数据同步", "ArchiveTaskTypeEnum_4", "bos-archive"));

    private String key;
    private MultiLangEnumBridge multiLangBridge;
    
    ArchiveTaskTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Matches the key exactly, so from("dataclean") returns DATACLEAN; unknown text or null
     * returns null.
     */
    public static ArchiveTaskTypeEnum from(String key) {
        for (ArchiveTaskTypeEnum type : values()) {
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
        return this.multiLangBridge.loadKDString();
    }

}
