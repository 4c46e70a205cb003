/*
 * Loads archive configuration rows from t_cbs_archi_config into ArchiveConfigEntity objects
 * through three query shapes. The general filtered load joins the archive database table for
 * routing, the single-row load adds region and target type for syncing, and the schedule load
 * returns the enabled configurations linked to a schedule. loadConfig is a thin wrapper that feeds
 * an id condition into loadConfigList. Filter and moving types are converted from their stored
 * strings with from, and route information is attached only in loadConfigList.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.util.StringUtils;

/**
 * 描述： 归档方案操作
 */
public class ArchiveConfigRepositoryImpl implements ArchiveConfigRepository, ArchiveLogable {
	public static final ArchiveConfigRepositoryImpl instance = new ArchiveConfigRepositoryImpl();

	/**
	 * condition is appended verbatim after where and may refer to alias c for configurations and p
	 * for databases; null loads every configuration.
	 */
	@Override
	public List<ArchiveConfigEntity> loadConfigList(String condition) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(" c.fid,c.fentitynumber,c.fcondition,c.ffiltertype,c.farchiveplugin,c.fmovingtype ");
		sql.append(" ,p.fdatabase,p.farchiveroute,p.fdatabase_type ");
		// The left join keeps configurations that have no database group; their p columns come
		// back null.
		sql.append(" from t_cbs_archi_config c left join t_cbs_archi_database p on c.fgroupid = p.fid");
		if (condition != null) {
			sql.append(" where ").append(condition);
		}
		return DB.query(DBRoute.base, sql.toString(), rs -> {
			List<ArchiveConfigEntity> ret = new ArrayList<>(100);
			while (rs.next()) {
				ArchiveConfigEntity configEntity = new ArchiveConfigEntity();
				configEntity.setId(rs.getLong("fid"));
				configEntity.setEntitynumber(rs.getString("fentitynumber"));
				configEntity.setCondition(rs.getString("fcondition"));
				configEntity.setArchivePlugin(rs.getString("farchiveplugin"));
				configEntity.setFilterType(ArchiveConfigFilterTypeEnum.from(rs.getString("ffiltertype")));
				ArchiveConfigMovingTypeEnum fmovingtype = ArchiveConfigMovingTypeEnum.from(rs.getString("fmovingtype"));
				configEntity.setMovingType(fmovingtype);
				// Route and route type are set only when the moving type is not CLEAR and
				// farchiveroute is non-empty; otherwise they stay unset on the entity.
				if (ArchiveConfigMovingTypeEnum.CLEAR != fmovingtype && StringUtils.isNotEmpty(rs.getString("farchiveroute"))) {
					configEntity.setArchiveRoute(rs.getString("farchiveroute"));
					configEntity.setRouteType(ArchiveRouteType.from(rs.getString("fdatabase_type")));
				}
				ret.add(configEntity);
			}
			return ret;
		});
	}

	/**
	 * Unlike loadConfigList, this reads region and target type but does no join, so route fields
	 * stay unset; an unknown id yields null.
	 */
	@Override
	public ArchiveConfigEntity loadConfigToSync(long configId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(" fid,fentitynumber,fcondition,ffiltertype,farchiveplugin,fmovingtype ");
		sql.append(" ,fregion,ftarget_type ");
		sql.append(" from t_cbs_archi_config ");
		sql.append(" where ").append(" fid = ? ");

		return DB.query(DBRoute.base, sql.toString(), new Object[]{configId}, rs -> {
			if (rs.next()) {
				ArchiveConfigEntity configEntity = new ArchiveConfigEntity();
				configEntity.setId(rs.getLong("fid"));
				configEntity.setEntitynumber(rs.getString("fentitynumber"));
				configEntity.setCondition(rs.getString("fcondition"));
				configEntity.setArchivePlugin(rs.getString("farchiveplugin"));
				configEntity.setFilterType(ArchiveConfigFilterTypeEnum.from(rs.getString("ffiltertype")));
				ArchiveConfigMovingTypeEnum fmovingtype = ArchiveConfigMovingTypeEnum.from(rs.getString("fmovingtype"));
				configEntity.setMovingType(fmovingtype);

				configEntity.setRegion(rs.getString("fregion"));
				configEntity.setTargetType(rs.getString("ftarget_type"));
				return configEntity;
			}

			return null;
		});
	}

	@Override
	public ArchiveConfigEntity loadConfig(long configId) {
		// The c. prefix is needed because both joined tables in loadConfigList have a fid column.
		String condition = " c.fid = " + configId;
		List<ArchiveConfigEntity> ret = loadConfigList(condition);
		// Only the first row is kept; an unknown id gives null.
		return ret.isEmpty() ? null : ret.get(0);
	}

	/**
	 * Lists the configurations attached to a schedule entry, keeping only rows whose fenable is
	 * true.
	 */
	@Override
	public List<ArchiveConfigEntity> loadScheduleConfigList(long scheduleId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select a.fid as fconfigid, a.fentitynumber, a.ffiltertype,a.fmovingtype,a.ftarget_type ");
		sql.append(" from t_cbs_archi_config a inner join t_cbs_archi_scheduleentry b on a.fid = b.fconfigid");
		sql.append(" where b.fid = ? and a.fenable=? ");
		return DB.query(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[]{scheduleId, Boolean.TRUE}
		, rs -> {
			List<ArchiveConfigEntity> list = new ArrayList<>(16);
			while (rs.next()) {
				ArchiveConfigEntity obj = new ArchiveConfigEntity();
				obj.setId(rs.getLong(1));
				obj.setEntitynumber(rs.getString(2));
				// A null filter type defaults to BILL and a null moving type to ARCHIVE here,
				// whereas loadConfigList and loadConfigToSync pass the raw string to from.
				obj.setFilterType((null != rs.getString(3)) ? ArchiveConfigFilterTypeEnum.from(rs.getString(3))
						: ArchiveConfigFilterTypeEnum.BILL);
				obj.setMovingType((null != rs.getString(4)) ? ArchiveConfigMovingTypeEnum.from(rs.getString(4))
						: ArchiveConfigMovingTypeEnum.ARCHIVE);
				obj.setTargetType(rs.getString(5));
				list.add(obj);
			}
			return list;
		});
	}


}
