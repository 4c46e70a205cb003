package kd.bos.archive.task.enums;

/**
 * 枚举的值
 *
 */
public interface EnumVal {

    /**
     * 枚举值
     *
     * @return 枚举值
     */
    int value();

}
