/*
 * Reads and writes rows of t_cbs_archi_basedata on the base database route, each row pairing an
 * entity number with an archive route plus an id and creation time. loadArchiveBasedataList builds
 * the select and maps rows to ArchiveBasedataEntity. The three lookup methods only supply a where
 * condition and parameters to it, then reduce the list to a first match or to a list of routes.
 * checkBasedataExist counts matching rows, and insertBasedata adds a row with a generated id and
 * the current time.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveBasedataEntity;
import kd.bos.archive.repository.ArchiveBasedataRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class ArchiveBasedataRepositoryImpl implements ArchiveBasedataRepository {

	/**
	 * Shared instance; the class has no other fields, so sharing it carries no per-call state.
	 */
	public static final ArchiveBasedataRepositoryImpl instance = new ArchiveBasedataRepositoryImpl();
	
	/**
	 * condition is appended verbatim after where and its ? markers are bound from paramList in
	 * order; a null condition selects all rows and a null paramList passes null parameters.
	 */
	@Override
	public List<ArchiveBasedataEntity> loadArchiveBasedataList(String condition, List<Object> paramList) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		// Column order here is relied on by the positional getters below (1 fid, 2 fentitynumber,
		// 3 farchiveroute, 4 fcreatetime); reordering it would put values into the wrong fields.
		sql.append(" fid,fentitynumber,farchiveroute,fcreatetime ");
		sql.append(" from t_cbs_archi_basedata  ");
		if (condition != null) {
			sql.append(" where ").append(condition);
		}
		return DB.query(DBRoute.base, sql.toString(),paramList == null ? null : paramList.toArray(),(rs) -> {
			// The result is never null: no matching rows gives an empty list, which the lookup
			// methods test with isEmpty.
			List<ArchiveBasedataEntity> ret = new ArrayList<>(100);
			while (rs.next()) {
				ArchiveBasedataEntity entityrcd = new ArchiveBasedataEntity();
				entityrcd.setId(rs.getLong(1));
				entityrcd.setEntitynumber(rs.getString(2));
				entityrcd.setArchiveRoute(rs.getString(3));
				entityrcd.setCreatetime(rs.getTimestamp(4));
			    ret.add(entityrcd);
			}
			return ret;
		});
	}

	@Override
	public ArchiveBasedataEntity loadArchiveBasedata(long entityrcdId) {
		String condition = " fid = ? ";
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(entityrcdId);
		
		List<ArchiveBasedataEntity> ret = this.loadArchiveBasedataList(condition, paramList);
		// No row gives null; if several rows match, only the first one the query returns is used.
		return (ret.isEmpty()) ? null : ret.get(0);
	}

	@Override
	public List<String> loadArchiveBasedata(String entityNumber) {
		String condition = " fentitynumber = ?";
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(entityNumber);
		
		List<ArchiveBasedataEntity> ret = this.loadArchiveBasedataList(condition, paramList);
		// Returns null rather than an empty list when the entity has no rows; otherwise one
		// archive route per row, e.g. two rows give a two-element list in query order.
		return (ret.isEmpty()) ? null : ret.stream().map(i -> i.getArchiveRoute()).collect(Collectors.toList());
	}

	@Override
	public ArchiveBasedataEntity loadArchiveBasedata(String entityNumber, String archiveRoute) {
		String condition = " fentitynumber = ? and farchiveroute = ?";
		List<Object> paramList = new ArrayList<>(2);
		paramList.add(entityNumber);
		paramList.add(archiveRoute);
		
		List<ArchiveBasedataEntity> ret = this.loadArchiveBasedataList(condition, paramList);
		return (ret.isEmpty()) ? null : ret.get(0);
	}

	@Override
	public boolean checkBasedataExist(String entityNumber, String archiveRoute) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select count(*) from t_cbs_archi_basedata ");
		sql.append(" where  fentitynumber = ? and farchiveroute = ? ");
		
		List<Object> paramList = new ArrayList<>(2);
		paramList.add(entityNumber);
		paramList.add(archiveRoute);
		
		return DB.query(DBRoute.base, sql.toString(), paramList.toArray(), rs -> {
			// count(*) yields one row; any count above zero, duplicates included, gives true.
			if (rs.next() && rs.getLong(1) > 0) {
				return true;
			} else {
				return false;
			}
		});
	}

	@Override
	public void insertBasedata(String entityNumber, String archiveRoute) {
		StringBuilder sql = new StringBuilder();
		sql.append(" insert into t_cbs_archi_basedata(");
		sql.append(" fid,fentitynumber,farchiveroute,fcreatetime ");
		sql.append(" ) values( ");
		sql.append(" ?,?,?,? ");
		sql.append(" ) ");
		
		// The id comes from ID.genLongId and the creation time from the application clock at
		// insert, not from the database.
		Object[] obj = { ID.genLongId(), entityNumber, archiveRoute,new Date()};
		// The statement goes through ArchiveUtil.wrapSQL with both flags true before it runs on
		// the base route.
		DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), obj);
	}

}
