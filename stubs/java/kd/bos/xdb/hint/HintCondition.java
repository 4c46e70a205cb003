/*
 * Stand-in for the outside platform: one condition of a sharding hint (field, comparison, value); plain data.
 * ShardingHintContext routes by its value.
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public final class HintCondition {
    private final String field;
    private final FilterType filterType;
    private final Object value;

    public HintCondition(String field, FilterType filterType, Object value) {
        this.field = field;
        this.filterType = filterType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
