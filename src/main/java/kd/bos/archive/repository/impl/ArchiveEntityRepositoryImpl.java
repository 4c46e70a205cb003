/*
 * Reads and updates rows of t_cbs_archi_entity on the base database route, keyed by entity number
 * and archive route. Each row carries an archived count, a reversed count, a creation time and a
 * database type. Four of the readers only build a where fragment with parameters and hand it to
 * loadArchiveEntityList, which does the query and mapping. insertEntity starts the reversed count
 * at zero, and the two inc methods then add to the counters by row id.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.id.ID;

public class ArchiveEntityRepositoryImpl implements ArchiveEntityRepository {

	/**
	 * condition is appended verbatim after where, so its ? marks must match paramList in order. A
	 * null condition reads the whole table, and a null paramList passes no parameters. Columns are
	 * read by position, so the getter indexes must follow the select list; for example, column 7
	 * is fdatabase_type, mapped through ArchiveRouteType.from.
	 */
	@Override
	public List<ArchiveEntityEntity> loadArchiveEntityList(String condition,List<Object> paramList) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(" fid,fentitynumber,farchiveroute,farchivecount,freversecount,fcreatetime,fdatabase_type ");
		sql.append(" from t_cbs_archi_entity  ");
		if(condition != null){
			sql.append(" where ").append(condition);
		}
		return DB.query(DBRoute.base,sql.toString(),paramList == null?null:paramList.toArray(), rs->{
			List<ArchiveEntityEntity> ret = new ArrayList<>(100);
			while (rs.next()){
				ArchiveEntityEntity entityrcd = new ArchiveEntityEntity();
				entityrcd.setId(rs.getLong(1));
				entityrcd.setEntitynumber(rs.getString(2));
				entityrcd.setArchiveRoute(rs.getString(3));
				entityrcd.setArchivecount(rs.getLong(4));
				entityrcd.setReversecount(rs.getLong(5));
				entityrcd.setCreatetime(rs.getTimestamp(6));
				entityrcd.setRouteType(ArchiveRouteType.from(rs.getString(7)));
				ret.add(entityrcd);
			}
			return ret;
			
		});
	}
	
	/**
	 * Reads the route column directly. Unlike loadArchiveEntity(String), an entity with no rows
	 * yields an empty list here rather than null.
	 */
	@Override
	public List<String> loadArchiveRouteList(String entityNumber) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(" farchiveroute ");
		sql.append(" from t_cbs_archi_entity  ");
		sql.append(" where  fentitynumber = ? ");
		return DB.query(DBRoute.base,sql.toString(),new Object[] {entityNumber}, rs->{
			List<String> ret = new ArrayList<>(100);
			while (rs.next()){
				ret.add(rs.getString(1));	
			}
			return ret;
			
		});
	}

	
	/**
	 * Returns the row with this id, or null when the id is absent.
	 */
	@Override
	public ArchiveEntityEntity loadArchiveEntity(long entityrcdId) {
		String condition = " fid = ? "; 
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(entityrcdId);
		List<ArchiveEntityEntity> ret = loadArchiveEntityList(condition,paramList);
		return ret.isEmpty() ? null : ret.get(0);
	}

	/**
	 * If several rows share the entity number and route, only the first one the query returns is
	 * kept; null when none match.
	 */
	@Override
	public ArchiveEntityEntity loadArchiveEntity(String entityNumber,String archiveRoute) {
		String condition = " fentitynumber = ? and farchiveroute = ?";
		List<Object> paramList = new ArrayList<>(2);
		paramList.add(entityNumber);
		paramList.add(archiveRoute);
		List<ArchiveEntityEntity> ret = loadArchiveEntityList(condition,paramList);
		return ret.isEmpty() ? null : ret.get(0);	
	}
	
	/**
	 * Returns null, not an empty list, when the entity has no rows. Otherwise it returns the
	 * routes in row order, with duplicates kept.
	 */
	@Override
	public List<String> loadArchiveEntity(String entityNumber) {
		String condition = " fentitynumber = ?";
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(entityNumber);
		List<ArchiveEntityEntity> ret = loadArchiveEntityList(condition,paramList);
		return ret.isEmpty() ? null : ret.stream().map(ArchiveEntityEntity::getArchiveRoute).collect(Collectors.toList());	
	}
	
	@Override
	public List<ArchiveEntityEntity> loadArchiveEntityList(String entityNumber) {
		String condition = " fentitynumber = ?";
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(entityNumber);
		return loadArchiveEntityList(condition,paramList);
	}

	/**
	 * True when at least one row matches both values, so duplicate rows still give true; a count
	 * of zero gives false.
	 */
	@Override
	public boolean checkEntityExist(String entityNumber,String archiveRoute) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select count(*) from t_cbs_archi_entity ");
		sql.append(" where  fentitynumber = ? and farchiveroute = ? ");
		
		List<Object> paramList = new ArrayList<>(2);
		paramList.add(entityNumber);
		paramList.add(archiveRoute);
		return DB.query(DBRoute.base,sql.toString(),paramList.toArray(), rs->{
			if(rs.next() && rs.getLong(1) > 0) {
				return true;
			}
			return false;
		});
	}

	/**
	 * Generates a new id, stamps the current time and starts freversecount at 0. routeType must be
	 * non-null because its key is read for fdatabase_type. The array follows the column list, not
	 * the parameter order of the method.
	 */
	@Override
	public void insertEntity(String entityNumber,String archiveRoute, long archiveCount, ArchiveRouteType routeType) {
		StringBuilder sql = new StringBuilder();
		sql.append(" insert into t_cbs_archi_entity(");
		sql.append(" fid,fentitynumber,fdatabase_type,farchiveroute,farchivecount,freversecount,fcreatetime ");
		sql.append(" ) values( ");
		sql.append(" ?,?,?,?,?,?,? ");
		sql.append(" ) ");
		
		Object[] obj = {ID.genLongId(), entityNumber,routeType.getKey(),archiveRoute,archiveCount,0l,new Date()};
		DB.execute(DBRoute.base,ArchiveUtil.wrapSQL(sql.toString(),true,true),obj);
	}

	/**
	 * Adds incCount inside the update statement instead of reading and rewriting the value. An
	 * unknown fid changes no row, and a negative incCount lowers the count.
	 */
	@Override
	public void incArchiveCount(long fid, long incCount) {
		String sql = "update t_cbs_archi_entity set farchivecount= farchivecount + ? where fid =? ";
		Object[] params = { incCount, fid };
		sql = ArchiveUtil.wrapSQL(sql,true,true);
		DB.execute(DBRoute.base, sql, params);
	}

	/**
	 * Same pattern as incArchiveCount, applied to freversecount.
	 */
	@Override
	public void incReverseCount(long fid, long incCount) {
		String sql = "update t_cbs_archi_entity set freversecount= freversecount + ? where fid =? ";
		Object[] params = { incCount, fid };
		sql = ArchiveUtil.wrapSQL(sql,true,true);
		DB.execute(DBRoute.base, sql, params);
	}

	/**
	 * Removes every row for the entity number whatever its route, and unlike the insert and
	 * updates it does not go through ArchiveUtil.wrapSQL.
	 */
	@Override
	public void deleteArchiveRoute(String entityNumber) {
		StringBuilder sql = new StringBuilder();
		sql.append(" delete ");
		sql.append(" from t_cbs_archi_entity  ");
		sql.append(" where  fentitynumber = ? ");
		DB.execute(DBRoute.base, sql.toString(), new Object[] { entityNumber });
		
	}	
	
	
	/**
	 * 唯一实例
	 * 
	 */
	public static final ArchiveEntityRepositoryImpl instance = new ArchiveEntityRepositoryImpl(); 
}
