/*
 * Reads rows of t_cbs_archi_billset on the base route, each holding an entity number, store, clean
 * and preset flags and a creation time. loadBillSetList builds the select from an optional where
 * condition and maps each row to an ArchiveBillSetEntity. The two loadBillSetEntity overloads feed
 * it an id or entity number and keep the first row, and checkEntityExist counts rows for an entity
 * number.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.entity.ArchiveBillSetEntity;
import kd.bos.archive.repository.ArchiveBillSetRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveBillSetRepositoryImpl implements ArchiveBillSetRepository {

	public static final ArchiveBillSetRepositoryImpl instance = new ArchiveBillSetRepositoryImpl();
	
	@Override 
	public List<ArchiveBillSetEntity> loadBillSetList(String condition, List<Object> paramList) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(" fid,fentitynumber,fis_store,fis_clean,fpreset,fcreatetime ");
		sql.append(" from t_cbs_archi_billset  ");
		// A null condition loads every row; otherwise it is appended as raw SQL after where, with
		// its ? markers bound from paramList in order.
		if (condition != null) {
			sql.append(" where ").append(condition);
		}
		return DB.query(DBRoute.base, sql.toString(), paramList == null ? null : paramList.toArray(), (rs) -> {
			List<ArchiveBillSetEntity> ret = new ArrayList<>(100);
			while (rs.next()) {
				ArchiveBillSetEntity entity = new ArchiveBillSetEntity();
				// Columns are read by name, so the select list can be reordered without breaking
				// the mapping, but each name must still appear in it.
				entity.setId(rs.getLong("fid"));
				entity.setEntitynumber(rs.getString("fentitynumber"));
				// The three flags are read with getBoolean, so the JDBC driver's conversion of the
				// stored value decides each one.
				entity.setStore(rs.getBoolean("fis_store"));
				entity.setClean(rs.getBoolean("fis_clean"));
				entity.setPreset(rs.getBoolean("fpreset"));
				entity.setCreatetime(rs.getTimestamp("fcreatetime"));
				ret.add(entity);
			}
			return ret;
		});
	}

	@Override
	public ArchiveBillSetEntity loadBillSetEntity(long fId) {
		String condition = " fid = ? ";
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(fId);
		List<ArchiveBillSetEntity> ret = this.loadBillSetList(condition, paramList);
		// Null when nothing matches; with several matches only the first returned row is kept.
		return (ret.isEmpty()) ? null : ret.get(0);
	}

	@Override
	public ArchiveBillSetEntity loadBillSetEntity(String entityNumber) {
		String condition = " fentitynumber = ?";
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(entityNumber);
		List<ArchiveBillSetEntity> ret = this.loadBillSetList(condition, paramList);
		return (ret.isEmpty()) ? null : ret.get(0);
	}

	@Override
	public boolean checkEntityExist(String entityNumber) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select count(*) from t_cbs_archi_billset ");
		sql.append(" where  fentitynumber = ? ");
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(entityNumber);
		return DB.query(DBRoute.base, sql.toString(), paramList.toArray(), rs -> {
			// True for any count above zero.
			if (rs.next() && rs.getLong(1) > 0) {
				return true;
			} else {
				return false;
			}
		});
	}

}
