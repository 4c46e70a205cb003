/*
 * Maps the moving-type codes "0" archive, "1" clear and "2" sync to constants and back, with
 * localized names coming from the bridge.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum ArchiveConfigMovingTypeEnum {
    ARCHIVE("0", new MultiLangEnumBridge("归档", "ArchiveConfigMovingTypeEnum_0", "bos-archive")),
    CLEAR("1", new MultiLangEnumBridge("清理", "ArchiveConfigMovingTypeEnum_1", "bos-archive")),
    SYNC("2", new MultiLangEnumBridge("同步", "ArchiveConfigMovingTypeEnum_2", "bos-archive"));

    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveConfigMovingTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Looks up by exact code, so from("1") yields CLEAR; a code outside "0" to "2", or null,
     * yields null, and callers need a null check before using the result.
     */
    public static ArchiveConfigMovingTypeEnum from(String key) {
        for (ArchiveConfigMovingTypeEnum type : values()) {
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
