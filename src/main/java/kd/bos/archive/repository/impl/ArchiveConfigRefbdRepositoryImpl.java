/*
 * Reads and maintains the rows of t_cbs_archi_config_refbd, which list the base data entities
 * referenced by one archive configuration, keyed by the configuration id fid and, within it, by
 * fentryid or fbdnumber. Every statement runs on the base route after passing through
 * ArchiveUtil.wrapSQL, and each method issues one statement or batch of its own, so no state is
 * carried between calls.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveConfigRefbdEntity;
import kd.bos.archive.repository.ArchiveConfigRefbdRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 归档方案引用基础资料实现
 */
public class ArchiveConfigRefbdRepositoryImpl implements ArchiveConfigRefbdRepository, ArchiveLogable {
	/**
	 * Holds no fields, so this one shared instance serves every caller.
	 */
	public static final ArchiveConfigRefbdRepositoryImpl instance = new ArchiveConfigRefbdRepositoryImpl();

	@Override
	public List<ArchiveConfigRefbdEntity> loadConfigRefbdList(long configId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select fid,fentryid,fseq, fbdnumber,fbdname,fcustom,ftimeattr,fbd ");
		sql.append(" from t_cbs_archi_config_refbd ");
		sql.append(" where fid = ? ");
		return DB.query(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[]{configId}
		, rs -> {
			List<ArchiveConfigRefbdEntity> list = new ArrayList<>(16);
			while (rs.next()) {
				ArchiveConfigRefbdEntity refbdEntity = new ArchiveConfigRefbdEntity();
				// The query filters on fid = configId, so column 1 equals configId and is filled
				// from the argument instead of being read.
				refbdEntity.setFid(configId);
				// Columns are read by position, so indices 2 to 8 must stay aligned with the
				// select list above.
				refbdEntity.setEntryid(rs.getLong(2));
				refbdEntity.setSeq(rs.getInt(3));
				refbdEntity.setBdnumber(rs.getString(4));
				refbdEntity.setBdname(rs.getString(5));
				refbdEntity.setCustom(rs.getString(6));
				refbdEntity.setTimeAttr(rs.getString(7));
				refbdEntity.setBd(rs.getString(8));
				list.add(refbdEntity);
			}
			return list;
		});
	}

	/**
	 * 删除表中多于方案增加的引用的基础数据信息
	 */
	@Override
	public void delSurplusNum(List<Long> findSurplus) {
		StringBuilder sql = new StringBuilder();
		sql.append(" delete from t_cbs_archi_config_refbd ");
		sql.append(" where fentryid in( ");
		// Adds one placeholder per id, with no comma after the last; three ids give in(?,?,?),
		// bound from findSurplus in list order.
		int n = findSurplus.size();
		for (int i = 0; i < n; i++) {
			/*
			 * 判断条件数量
			 */
			if (i == n - 1) {
				sql.append("?");
			} else {
				sql.append("?,");
			}
		}
		sql.append(" ) ");
		DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), findSurplus.toArray());
	}

	/**
	 * Each Object[] must hold eight values in the column order written here, where fbd comes
	 * before fcustom, unlike the select in loadConfigRefbdList.
	 */
	@Override
	public void insertLackedNum(List<Object[]> paramsList) {
		StringBuilder sql = new StringBuilder();
		sql.append(" insert into t_cbs_archi_config_refbd(");
		sql.append(" fid,fentryid,fseq,fbdnumber,fbdname,fbd,fcustom,ftimeattr ");
		sql.append(" ) values( ");
		sql.append(" ?,?,?,?,?,?,?,? ");
		sql.append(" ) ");

		// An empty list skips the batch call altogether.
		if (paramsList.size() > 0) {
			DB.executeBatch(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);
		}
	}

	/**
	 * Returns the first matching row's ftimeattr, or null when no row matches.
	 */
	@Override
	public String getTimeAttr(long configId, String entityNumber) {
		String sql = "select ftimeattr from t_cbs_archi_config_refbd where fid = ? and fbdnumber = ?";

		return DB.query(DBRoute.base, ArchiveUtil.wrapSQL(sql, true, true), new Object[]{configId, entityNumber}, resultSet -> {
			if (resultSet.next()) {
				return resultSet.getString(1);
			}

			return null;
		});
	}

	/**
	 * 检查实体是否存在于归档方案关联的基础资料上，即关联上了，增加
	 */
	@Override
	public boolean existBasedata(long configId, String entityNumber) {
		String sql = "select count(*) from t_cbs_archi_config_refbd where fid = ? and fbdnumber = ?";

		Integer cnt = DB.query(DBRoute.base, ArchiveUtil.wrapSQL(sql, true, true), new Object[]{configId, entityNumber}, resultSet -> {
			if (resultSet.next()) {
				return resultSet.getInt(1);
			}

			return 0;
		});

		return (cnt != 0);
	}

	/**
	 * max over no rows is SQL NULL, which JDBC getInt reads as 0, so an entity with no rows yields
	 * 0 just like the no-row branch.
	 */
	@Override
	public int getMaxSeq(long configId, String entityNumber) {
		String sql = "select max(fseq) from t_cbs_archi_config_refbd where fid = ? and fbdnumber = ?";

		return DB.query(DBRoute.base, ArchiveUtil.wrapSQL(sql, true, true), new Object[]{configId, entityNumber}, resultSet -> {
			if (resultSet.next()) {
				return resultSet.getInt(1);
			}

			return 0;
		});
	}

	@Override
	public void deleteBasedata(long configId, String entityNumber, boolean isForce) {
		String sql = "delete from t_cbs_archi_config_refbd where fid = ? and fbdnumber = ?";

		// Without isForce, only rows whose fcustom is '1' are removed; with it, every row for this
		// entity in the configuration goes.
		if (!isForce) {
			sql += " and fcustom = '1'";
		}

		DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql, true, true), new Object[]{configId, entityNumber});
	}

	/**
	 * Updates every row that matches the configuration and entity number, not just one.
	 */
	@Override
	public void updateTimeAttr(long configId, String entityNumber, String timeAttr) {
		String sql = "update t_cbs_archi_config_refbd set ftimeattr = ? where fid = ? and fbdnumber = ? ";

		DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql, true, true), new Object[]{timeAttr, configId, entityNumber});
	}
}
