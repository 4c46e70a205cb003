/*
 * Stores and reads t_cbs_archi_cross_info, one row per task recording the entity, task and
 * schedule ids, batch number, configuration, total row count, route type and route, and the
 * reverse and clean statuses. loadCrossInfoList is the common reader. The single-result loaders
 * build a condition with ? placeholders and a matching parameter list, then keep the first row it
 * returns. The remaining methods each issue a single statement on the base route for status
 * updates, existence checks, inserts and archived-row totals.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveCrossInfoEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveCrossInfoRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.id.ID;

/**
 * 跨库信息
 */
public class ArchiveCrossInfoRepositoryImpl implements ArchiveCrossInfoRepository {
	public static final ArchiveCrossInfoRepositoryImpl instance = new ArchiveCrossInfoRepositoryImpl();

	/**
	 * condition is appended verbatim after where, and its ? placeholders are bound from paramList
	 * in order; a null condition reads every row, and a null list passes null as the parameter
	 * array.
	 */
	@Override
	public List<ArchiveCrossInfoEntity> loadCrossInfoList(String condition, List<Object> paramList) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(
				" fid,ftaskid,ftasktype,fentitynumber,fscheduleid,fbatchnum,fconfigid,ftotalcount,fdatabase_type,farchiveroute,freversestatus,fcleanstatus,fcreatetime,fupdatetime ");
		sql.append(" from t_cbs_archi_cross_info  ");
		if (condition != null) {
			sql.append(" where ").append(condition);
		}
		return DB.query(DBRoute.base, sql.toString(), paramList == null ? null : paramList.toArray(), rs -> {
			List<ArchiveCrossInfoEntity> ret = new ArrayList<>(100);
			while (rs.next()) {
				ArchiveCrossInfoEntity crossInfoEntity = new ArchiveCrossInfoEntity();
				crossInfoEntity.setId(rs.getLong("fid"));
				crossInfoEntity.setTasktype(ArchiveTaskTypeEnum.from(rs.getString("ftasktype")));
				crossInfoEntity.setTaskid(rs.getLong("ftaskid"));
				crossInfoEntity.setEntitynumber(rs.getString("fentitynumber"));
				crossInfoEntity.setScheduleid(rs.getLong("fscheduleid"));
				crossInfoEntity.setBatchnum(rs.getString("fbatchnum"));
				crossInfoEntity.setConfigid(rs.getLong("fconfigid"));
				crossInfoEntity.setDatabaseType(ArchiveRouteType.from(rs.getString("fdatabase_type")));
				crossInfoEntity.setArchiveRoute(rs.getString("farchiveroute"));
				crossInfoEntity.setTotalcount(rs.getLong("ftotalcount"));
				crossInfoEntity.setReversestatus(rs.getString("freversestatus"));
				crossInfoEntity.setCleanstatus(rs.getString("fcleanstatus"));
				crossInfoEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
				crossInfoEntity.setUpdatetime(rs.getTimestamp("fupdatetime"));
				ret.add(crossInfoEntity);
			}
			return ret;
		});
	}

	/* 
	 * 加载跨库单据信息
	 */
	@Override
	public ArchiveCrossInfoEntity loadCrossInfo(long entityrcdId) {
		// Filters on the row id through loadCrossInfoList, so an unknown id gives null.
		String condition = " fid = ? ";
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(entityrcdId);
		List<ArchiveCrossInfoEntity> ret = loadCrossInfoList(condition, paramList);
		return ret.isEmpty() ? null : ret.get(0);

	}

	/* 
	 * 获取归档信息
	 */
	@Override
	public ArchiveCrossInfoEntity loadCrossInfoByTaskId(long taskId) {
		// If several rows share a task id, only the first the database returns is used, since no
		// ordering is applied.
		String condition = " ftaskid = ? ";
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(taskId);
		List<ArchiveCrossInfoEntity> ret = loadCrossInfoList(condition, paramList);
		return ret.isEmpty() ? null : ret.get(0);

	}

	/* 
	 * 更新还原状态
	 */
	@Override
	public int updateReversestatus(long entityrcdId, String reversestatus) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update  t_cbs_archi_cross_info set freversestatus = ? where fid = ?");
		// Returns the number of rows updated, 0 when the id is unknown.
		return DB.update(DBRoute.base, sql.toString(), new Object[]{reversestatus, entityrcdId});
	}

	/* 
	 * 更新清理状态
	 */
	@Override
	public int updateCleanstatus(long entityrcdId, String cleanstatus) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update  t_cbs_archi_cross_info set fcleanstatus = ? where fid = ?");
		// Returns the number of rows updated, 0 when the id is unknown.
		return DB.update(DBRoute.base, sql.toString(), new Object[]{cleanstatus, entityrcdId});
	}

	/*
	 * 查询归档信息
	 */
	@Override
	public ArchiveCrossInfoEntity loadCrossInfo(String entityNumber, String archiveRoute) {
		// Entity number and route may match several rows; the first returned is kept, or null when
		// none match.
		String condition = " fentitynumber = ? and farchiveroute = ?";
		List<Object> paramList = new ArrayList<>(2);
		paramList.add(entityNumber);
		paramList.add(archiveRoute);
		List<ArchiveCrossInfoEntity> ret = loadCrossInfoList(condition, paramList);
		return ret.isEmpty() ? null : ret.get(0);
	}

	/* 
	 * 检查归档信息
	 */
	@Override
	public boolean checkCrossInfoExist(String entityNumber, String archiveRoute) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select count(*) from t_cbs_archi_cross_info ");
		sql.append(" where  fentitynumber = ? and farchiveroute = ? ");
		List<Object> paramList = new ArrayList<>(2);
		paramList.add(entityNumber);
		paramList.add(archiveRoute);
		return DB.query(DBRoute.base, sql.toString(), paramList.toArray(), rs -> {
			if (rs.next()) {
				// Any positive count gives true; a zero count or no row gives false.
				if (rs.getLong(1) > 0)
					return true;
			}
			return false;
		});
	}

	/* 
	 * 插入归档信息
	 */
	@Override
	public void insertCrossInfo(ArchiveCrossInfoEntity crossInfoEntity) {
		StringBuilder sql = new StringBuilder();
		sql.append(" insert into t_cbs_archi_cross_info(");
		sql.append(
				" fid,ftaskid,ftasktype,fentitynumber,fscheduleid,fbatchnum,fconfigid,ftotalcount,fdatabase_type,farchiveroute,freversestatus,fcleanstatus,fcreatetime,fupdatetime ");
		sql.append(" ) values( ");
		sql.append(" ?,?,?,?,?,?,?,?,?,?,?,?,?,? ");
		sql.append(" ) ");
		// The stored fid is a freshly generated id rather than the entity's id, and create and
		// update times both get the current time; task type and database type must be non-null
		// because their keys are read.
		Object[] obj = new Object[]{ID.genLongId(), crossInfoEntity.getTaskid(), crossInfoEntity.getTasktype().getKey()
				, crossInfoEntity.getEntitynumber(), crossInfoEntity.getScheduleid(), crossInfoEntity.getBatchnum()
				, crossInfoEntity.getConfigid(), crossInfoEntity.getTotalcount(), crossInfoEntity.getDatabaseType().getKey()
				, crossInfoEntity.getArchiveRoute(), crossInfoEntity.getReversestatus(), crossInfoEntity.getCleanstatus(), new Date(), new Date()};
		DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), obj);
	}
	
	/**
	 * 查询实体指定日期以来的归档总数
	 */
	@Override
	public long count(String entityName, String archiveRoute, Date startTime) {
		// Sums ftotalcount for ARCHIVE tasks of the entity on this route created at or after
		// startTime; for example, matching rows of 100 and 250 give 350.
		String sql = "select sum(ftotalcount) cnt from t_cbs_archi_cross_info where fentitynumber = ? and farchiveroute = ? and fcreatetime >= ? and ftasktype = ?";
		
		Object[] params = new Object[] {entityName, archiveRoute, startTime, ArchiveTaskTypeEnum.ARCHIVE.getKey()};
		
		sql = ArchiveUtil.wrapSQL(sql, true, true);
		
		return DB.query(DBRoute.base, sql, params, resultSet -> {
			// With no matching rows, sum still yields one row holding NULL, which JDBC getLong
			// reads as 0.
			return resultSet.next() ? resultSet.getLong("cnt") : 0L;
		});
	}
}
