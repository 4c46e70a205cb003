/*
 * Chooses the shared Imeta instance for a route from its DBType; the DM, Oracle-like, YasDB,
 * MySQL-like, PostgreSQL-like and SQL Server families each map to one implementation.
 */
package kd.bos.archive.tablemanager.meta;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;

public class MetaFactory {

	public static Imeta getMeta(DBRoute dbRoute) {
		Imeta imeta = null;
		DBType dbType = DB.getDBType(dbRoute);
		switch (dbType){
			case DM:
				imeta = DMMetaImpl.instance;
				break;
			case Oracle:
			case OceanBase_Oracle:
			case HANA:
				imeta = OracleMetaImpl.instance;
				break;
			case YasDB:
				imeta = YasdbMetaImpl.instance;
				break;
			case MySQL:
			case TDSQL:
			case TiDB:
				imeta = MysqlMetaImpl.instance;
				break;
			case PostgreSQL:
			case GS:
			case GS100:
			case GaussDB:
			case Gauss200:
			case Gbase:
			case KingBase:
			case Vastbase:
				imeta = PgMetaImpl.instance;
				break;
			case SQLServer:
				imeta = MsSqlMetaImpl.instance;
				break;
			default:
				// Any other database type fails with a localized UnsupportedOperationException
				// that names the type.
				throw new UnsupportedOperationException(BosRes.get("bos-archive", "ArchiveService_1", "Replicated table structures and indexes have not been implemented: dbType={0}", new Object[]{dbType}));

		}
		return imeta;
	}

}
