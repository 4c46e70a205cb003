/* Stand-in for the outside platform: the database products the platform knows; a route here is PostgreSQL or MySQL. */
package kd.bos.db;

public enum DBType {
    MySQL(1),
    TDSQL(2),
    TiDB(3),
    Oracle(4),
    OceanBase_Oracle(5),
    DM(6),
    YasDB(7),
    HANA(8),
    SQLServer(9),
    PostgreSQL(10),
    GS(11),
    GS100(12),
    GaussDB(13),
    Gauss200(14),
    Gbase(15),
    KingBase(16),
    Vastbase(17);

    private final int value;

    DBType(int value) {
        this.value = value;
    }

    /** The code {@code kd.bos.ksql.TransUtil.translate} takes to name the target dialect. */
    public int getValue() {
        return value;
    }
}
