/*
 * Reads cascade settings from t_cbs_archi_cascade on the base route, each row linking an entity
 * number to a parent number through a join field. loadCascadeConfigList performs the select and
 * the mapping, and the lookup methods only supply a where condition on the id, the entity number
 * or the parent number. Querying by parent number returns the rows whose parent is the given
 * entity, letting a caller move from a parent to the entities cascaded under it.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.repository.ArchiveCascadeConfigRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveCascadeConfigRepositoryImpl implements ArchiveCascadeConfigRepository, ArchiveLogable {

	public static final ArchiveCascadeConfigRepositoryImpl instance = new ArchiveCascadeConfigRepositoryImpl();
	
	/**
	 * A null condition loads every cascade row; a non-null one is appended as raw SQL with its ?
	 * markers bound from paramList in order.
	 */
	@Override
	public List<ArchiveCascadeConfigEntity> loadCascadeConfigList(String condition, List<Object> paramList) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(" fid,fentitynumber,fparentnumber,fjoinfield ");
		sql.append(" from t_cbs_archi_cascade ");
		if (condition != null) {
			sql.append(" where ").append(condition);
		}
		return DB.query(DBRoute.base, sql.toString(), paramList == null ? null : paramList.toArray(), (rs) -> {
			List<ArchiveCascadeConfigEntity> ret = new ArrayList<>(100);
			while (rs.next()) {
				ArchiveCascadeConfigEntity cascadeConfigEntity = new ArchiveCascadeConfigEntity();
				cascadeConfigEntity.setId(rs.getLong("fid"));
				cascadeConfigEntity.setEntitynumber(rs.getString("fentitynumber"));
				cascadeConfigEntity.setParentnumber(rs.getString("fparentnumber"));
				cascadeConfigEntity.setJoinfield(rs.getString("fjoinfield"));
				ret.add(cascadeConfigEntity);
			}
			// Never null; no matches give an empty list.
			return ret;
		});
	}

	@Override
	public ArchiveCascadeConfigEntity loadCascadeConfig(long configId) {
		String condition = " fid = ? ";
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(configId);
		List<ArchiveCascadeConfigEntity> ret = this.loadCascadeConfigList(condition, paramList);
		return (ret.isEmpty()) ? null : ret.get(0);
	}

	@Override
	public ArchiveCascadeConfigEntity loadCascadeConfig(String entityNumber) {
		String condition = " fentitynumber = ? ";
		List<Object> paramList =new ArrayList<>(1);
		paramList.add(entityNumber);
		List<ArchiveCascadeConfigEntity> ret = this.loadCascadeConfigList(condition, paramList);
		// If the entity number occurs in more than one row, only the first returned is used; none
		// gives null.
		return (ret.isEmpty()) ? null : ret.get(0);
	}

	@Override
	public List<ArchiveCascadeConfigEntity> loadCascadeChildConfig(String entityNumber) {
		String condition = " fparentnumber = ? ";
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(entityNumber);
		// Unlike the single lookups, this returns the whole list, which is empty rather than null
		// when the entity has no children.
		return this.loadCascadeConfigList(condition, paramList);
	}
}
