/*
 * Converts the connection-type codes "bill", "es" and "custom" between strings and constants, and
 * supplies each constant's localized label through the bridge.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum ArchiveConfigConnectionTypeEnum {
    BILL("bill",
        new MultiLangEnumBridge("单据", "ArchiveConfigFilterTypeEnum_0", "bos-archive")),
    ELASTICSEARCH("es",
            new MultiLangEnumBridge("ElasticSearch", "ArchiveConfigFilterTypeEnum_1", "bos-archive")),
    CUSTOM("custom",
            new MultiLangEnumBridge("自定义", "ArchiveConfigFilterTypeEnum_2", "bos-archive"));

    /**
     * Each key is unique within the enum, so from finds at most one match; the same three strings
     * are also the keys of ArchiveConfigFilterTypeEnum.
     */
    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveConfigConnectionTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Matching is exact and case-sensitive, so "ES" returns null; null also returns null, because
     * equals is called on the constant's own key.
     */
    public static ArchiveConfigConnectionTypeEnum from(String key) {
        for (ArchiveConfigConnectionTypeEnum type : values()) {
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
