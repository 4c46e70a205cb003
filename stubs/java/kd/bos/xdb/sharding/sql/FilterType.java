/*
 * Stand-in for the outside platform: the comparison of a sharding condition.
 */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq
}
