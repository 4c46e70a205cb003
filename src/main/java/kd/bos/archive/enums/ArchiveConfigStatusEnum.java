/*
 * Converts a two-state enabled flag, "0" disabled and "1" enabled, between its string code and the
 * enum, and gives each state a localized label.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ArchiveConfigStatusEnum {
    DISABLE("0",
        new MultiLangEnumBridge("禁用", "ArchiveConfigStatusEnum_0", "bos-archive")),
    ENABLE("1",
            new MultiLangEnumBridge("启用", "ArchiveConfigStatusEnum_1", "bos-archive"));
    
    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveConfigStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Only "0" and "1" match; any other value, such as "true" or null, returns null rather than
     * defaulting to DISABLE.
     */
    public static ArchiveConfigStatusEnum from(String key) {
        for (ArchiveConfigStatusEnum type : values()) {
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
