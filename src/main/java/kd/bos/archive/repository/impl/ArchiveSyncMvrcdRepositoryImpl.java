/*
 * Counts the rows in t_cbs_archi_sync_mvrcd recorded for one task, reading through DB on the base
 * route.
 */
package kd.bos.archive.repository.impl;

import kd.bos.archive.repository.ArchiveSyncMvrcdRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveSyncMvrcdRepositoryImpl implements ArchiveSyncMvrcdRepository {

	public static final ArchiveSyncMvrcdRepositoryImpl instance = new ArchiveSyncMvrcdRepositoryImpl();

	@Override
	public long countSyncMvrcdByTaskId(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select count(*) from t_cbs_archi_sync_mvrcd ");
		sql.append(" where ftaskid = ? ");
		// Returns 0 when no row comes back; count(*) yields a single row, so the fallback applies
		// only to an empty result set.
		return DB.query(DBRoute.base, sql.toString(),
				new Object[] { taskId }, rs -> {
					if (rs.next()) {
						return rs.getLong(1);
					}
					return 0L;
				});
	}
}
