/*
 * Maps the string codes "0", "1" and "2" for a configuration condition type to enum constants and
 * back, with getValue giving each constant's localized display text.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ArchiveConfigConditionTypeEnum {
    DEFAULT("0",
        new MultiLangEnumBridge("默认", "ArchiveConfigConditionTypeEnum_0", "bos-archive")),
    ENTITYPLUGIN("1",
            new MultiLangEnumBridge("实体插件", "ArchiveConfigConditionTypeEnum_1", "bos-archive")),
    TABLEPLUGIN("2",
            new MultiLangEnumBridge("表插件", "ArchiveConfigConditionTypeEnum_2", "bos-archive"));

    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveConfigConditionTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Scans the constants in declaration order: from("2") returns TABLEPLUGIN, while an unknown
     * code such as "3" or a null argument returns null, so callers must check the result.
     */
    public static ArchiveConfigConditionTypeEnum from(String key) {
        for (ArchiveConfigConditionTypeEnum type : values()) {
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
