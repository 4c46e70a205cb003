/*
 * Stand-in for the outside platform: the kind of statement the sharding engine routes.
 */
package kd.bos.xdb.sharding.sql;

public enum StatementType {
    insert
}
