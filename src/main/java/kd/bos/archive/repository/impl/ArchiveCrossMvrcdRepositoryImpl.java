/*
 * Copies the ids found in a given table into t_cbs_archi_cross_mvrcd under a task id, and counts
 * the rows stored per task.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.repository.ArchiveCrossMvrcdRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class ArchiveCrossMvrcdRepositoryImpl implements ArchiveCrossMvrcdRepository {
	public static final ArchiveCrossMvrcdRepositoryImpl instance = new ArchiveCrossMvrcdRepositoryImpl();

	@Override
	public long countCrossMvrcdByTaskId(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select count(*) from t_cbs_archi_cross_mvrcd ");
		sql.append(" where ftaskid = ? ");
		// Returns how many rows carry the task id, 0 when there are none.
		return DB.query(DBRoute.base, sql.toString(), new Object[]{taskId}, rs -> {
			if (rs.next()) {
				return rs.getLong(1);
			}
			return 0L;
		});
	}

	@Override
	public void insertCrossMvrcd(long taskId, DBRoute route, String pkmTable) {
		// Every fid from pkmTable on the given route is read into memory first, each paired with a
		// new row id and the task id, then written in one batch to the base route.
		List<Object[]> paramList = DB.query(route, "select fid from " + pkmTable, rs -> {
			List<Object[]> ret = new ArrayList<>();
			while (rs.next()) {
				ret.add(new Object[] {ID.genLongId(), taskId, rs.getString(1)});
			}
			return ret;
		});
		DB.executeBatch(DBRoute.base, "insert into t_cbs_archi_cross_mvrcd(fid,ftaskid,fbillid) values(?,?,?)", paramList);
	}
}
