package kd.bos.archive.repository.impl;

import kd.bos.archive.repository.ArchiveCrossMvrcdRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveCrossMvrcdRepositoryImpl implements ArchiveCrossMvrcdRepository {
	public static final ArchiveCrossMvrcdRepositoryImpl instance = new ArchiveCrossMvrcdRepositoryImpl();

	@Override
	public long countCrossMvrcdByTaskId(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select count(*) from t_cbs_archi_cross_mvrcd ");
		sql.append(" where ftaskid = ? ");
		// count(*) always returns exactly one row, so the 0L fallback only guards against a
		// missing row.
		return DB.query(DBRoute.base, sql.toString(), new Object[]{taskId}, rs -> {
			if (rs.next()) {
				return rs.getLong(1);
			}
			return 0L;
		});
	}
}
