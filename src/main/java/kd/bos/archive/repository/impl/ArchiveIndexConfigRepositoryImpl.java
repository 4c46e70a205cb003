/*
 * Loads archive index settings from t_cbs_archi_index on the base route, one row per entity number
 * with a comma-separated field list. loadIndexConfigList does the query and mapping. The two
 * single-row lookups build a where fragment and keep the first result, or null.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.repository.ArchiveIndexConfigRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveIndexConfigRepositoryImpl implements ArchiveIndexConfigRepository,ArchiveLogable {

	/**
	 * condition is appended after where as given, with its ? marks filled from paramList in order;
	 * a null condition reads every row. Columns are read by name here, so the order of the select
	 * list does not matter.
	 */
	@Override
	public List<ArchiveIndexConfigEntity> loadIndexConfigList(String condition,List<Object> paramList) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(" fid,fentitynumber,findicesfields ");
		sql.append(" from t_cbs_archi_index ");
		if(condition != null){
			sql.append(" where ").append(condition);
		}
		return DB.query(DBRoute.base,sql.toString(),paramList == null?null:paramList.toArray(), rs->{
			List<ArchiveIndexConfigEntity> ret = new ArrayList<>(100);
			while (rs.next()){
				ArchiveIndexConfigEntity indexConfigEntity = new ArchiveIndexConfigEntity();
				indexConfigEntity.setId(rs.getLong("fid"));
				indexConfigEntity.setEntitynumber(rs.getString("fentitynumber"));		
				String indicesFields = rs.getString("findicesfields");
				indexConfigEntity.setIndicesfields(indicesFields);
				
				// A null field list leaves indicesProperties unset. Otherwise String.split turns
				// "fbillno,fdate" into two names, and an empty string into a single empty name.
				if(indicesFields != null ){
					indexConfigEntity.setIndicesProperties(indicesFields.split(","));
				}
				ret.add(indexConfigEntity);
			}
			return ret;
			
		});
	}

	@Override
	public ArchiveIndexConfigEntity loadIndexConfig(long configId) {
		String condition = " fid = ? "; 
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(configId);
		List<ArchiveIndexConfigEntity> ret = loadIndexConfigList(condition,paramList);
		return ret.isEmpty() ? null : ret.get(0);
	}
	
	/**
	 * Keeps only the first row if several share the entity number, and returns null when none do.
	 */
	@Override
	public ArchiveIndexConfigEntity loadIndexConfig(String entityNumber) {
		String condition = " fentitynumber = ? "; 
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(entityNumber);
		List<ArchiveIndexConfigEntity> ret = loadIndexConfigList(condition,paramList);
		return ret.isEmpty() ? null : ret.get(0);
	}
	
	
	/**
	 * 唯一实例
	 * 
	 */
	public static final ArchiveIndexConfigRepositoryImpl instance = new ArchiveIndexConfigRepositoryImpl();
}
