/*
 * Translates the filter-type codes "bill", "es" and "custom" to constants and back; getValue asks
 * the bridge for the localized label on every call.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum ArchiveConfigFilterTypeEnum {
    BILL("bill",
        new MultiLangEnumBridge("单据", "ArchiveConfigFilterTypeEnum_0", "bos-archive")),
    ELASTICSEARCH("es",
            new MultiLangEnumBridge("ElasticSearch", "ArchiveConfigFilterTypeEnum_1", "bos-archive")),
    CUSTOM("custom",
            new MultiLangEnumBridge("自定义", "ArchiveConfigFilterTypeEnum_2", "bos-archive"));

    /**
     * The code string for the type, returned unchanged by getKey.
     */
    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveConfigFilterTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Returns the first constant whose key equals the argument, so "custom" gives CUSTOM; any
     * other string, including "Custom" or null, gives null rather than an exception.
     */
    public static ArchiveConfigFilterTypeEnum from(String key) {
        for (ArchiveConfigFilterTypeEnum type : values()) {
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
