/*
 * Stand-in for the outside platform: the type of an entity's primary key, with the column type (generic SQL, as
 * the platform's DDL takes it) that holds such a key.
 */
package kd.bos.xdb.tablemanager;

public enum PkTypeEnum {
    pk_long("bigint"),
    pk_string("varchar(100)");

    private final String value;

    PkTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
