/*
 * Encodes an archive task's status as the digit strings "0" through "7", converting between code
 * and constant and giving each status a localized label.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ArchiveTaskStatusEnum {
    UNEXECUTED("0",
        new MultiLangEnumBridge("待执行", "ArchiveTaskStatusEnum_0", "bos-archive")),
    EXECUTING("1",
            new MultiLangEnumBridge("执行中", "ArchiveTaskStatusEnum_1", "bos-archive")),
    SUCCESS("2",
            new MultiLangEnumBridge("成功", "ArchiveTaskStatusEnum_2", "bos-archive")),
    FAILED("3",
            new MultiLangEnumBridge("失败", "ArchiveTaskStatusEnum_3", "bos-archive")),
    TERMINATED("4",
            new MultiLangEnumBridge("已终止", "ArchiveTaskStatusEnum_4", "bos-archive")),
    PAUSE("5",
            new MultiLangEnumBridge("暂停中", "ArchiveTaskStatusEnum_5", "bos-archive")),
    SUSPENDED("6",
            new MultiLangEnumBridge("已暂停", "ArchiveTaskStatusEnum_6", "bos-archive")),
    CASCADE("7",
            new MultiLangEnumBridge("级联等待", "ArchiveTaskStatusEnum_7", "bos-archive")),
        /**
         * The trailing comma before this semicolon lets a new status be appended without editing
         * the previous line.
         */
        ;
    /**
     * A single-digit string; the keys are unique, so each code maps to exactly one status.
     */
    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveTaskStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Compares the argument with each key in turn, so from("5") returns PAUSE, while "8", an empty
     * string or null returns null.
     */
    public static ArchiveTaskStatusEnum from(String key) {
        for (ArchiveTaskStatusEnum taskEnum : values()) {
            if (taskEnum.key.equals(key)) {
                return taskEnum;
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
