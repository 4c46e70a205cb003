/*
 * Stand-in for the outside platform: a filter of the ORM, {@code property cp value}, with further filters joined
 * to it by {@code and} or {@code or}, read left to right: {@code a.and(b).or(c)} is {@code (a and b) or c}. The ORM
 * turns it into SQL with parameters (kd.bos.orm.ORM).
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Joins {@code property cp value} to this filter with AND, and returns this filter. */
    public QFilter and(String property, String cp, Object value) {
        nests.add(new QFilterNest(true, new QFilter(property, cp, value)));
        return this;
    }

    /** Joins {@code property cp value} to this filter with OR, and returns this filter. */
    public QFilter or(String property, String cp, Object value) {
        nests.add(new QFilterNest(false, new QFilter(property, cp, value)));
        return this;
    }

    /** A copy whose joined filters can change without touching this one. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.and, nest.filter.copy()));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one, in order; {@code recursive} adds those joined to them after each. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> ret = new ArrayList<>();
        for (QFilterNest nest : nests) {
            ret.add(nest);
            if (recursive) {
                ret.addAll(nest.filter.getNests(true));
            }
        }
        return ret;
    }

    public static class QFilterNest {
        private final boolean and;
        private final QFilter filter;

        QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
