/*
 * Writes and reads archive task log rows in t_cbs_archi_log on the base route. One insertLog
 * builds the row itself: it prefixes a timestamp, truncates the text and echoes it to the
 * application log. The other insertLog stores a prepared ArchiveLogBody as it is. The two
 * loadLatestLog methods return the newest row for a task or an entity, where newest means the
 * largest fid.
 */
package kd.bos.archive.repository.impl;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveLogEntity;
import kd.bos.archive.mq.ArchiveLogBody;
import kd.bos.archive.repository.ArchiveLogRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.xdb.util.DateUtil;

/**
 * 
 *	t_cbs_archi_log  对应仓库类实现
 *
 */
public class ArchiveLogRepositoryImpl implements ArchiveLogRepository,ArchiveLogable {
	
	/**
	 * A null progresstype is stored as an empty string. The text gains a 26-character prefix, made
	 * of the bracketed yyyy-MM-dd HH:mm:ss.SSS time plus a space, and a null logStr becomes the
	 * text "null".
	 */
	@Override
	public void insertLog(long taskId,String entityName,String logStr,String progresstype) {
		String sql = "insert into t_cbs_archi_log(fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime) values (?,?,?,?,?,?)";
		if(null == progresstype) {
			progresstype = "";
		}
		SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		logStr = "[" + sdf.format(new Date()) + "] " + logStr;
		
		long id = ID.genLongId();
		// The cut happens after the prefix is added, so the prefix counts toward the limit. A
		// 1400-character message becomes 1426 characters and is cut to 1333, which drops its last
		// 93 characters.
		int maxLength = 1333;
		if(logStr.length() > maxLength ) {
			logStr = logStr.substring(0, maxLength);
		}
		// fcreatetime takes its own new Date, read after the prefix time, so the two values can
		// differ slightly.
		DB.execute(DBRoute.base,ArchiveUtil.wrapSQL(sql,true,true),new Object[]{id,taskId,entityName,logStr,progresstype,new Date()});
		// Echoes the row to the log obtained through ArchiveLogable only when info is enabled.
		// MessageFormat formats the numeric taskId with locale grouping, so 12345 can appear as
		// 12,345.
		if(log.isInfoEnabled()) {
			log.info(MessageFormat.format("ArchiveLog, taskId:{0}, entitynumber:{1}, progresstype:{2}, log:{3}",taskId,entityName,progresstype,logStr));
		}
	
	}
	
	/**
	 * Stores the body's own id, text and date with no truncation, prefixing or null handling, so
	 * the body must already carry them.
	 */
	@Override
	public void insertLog(ArchiveLogBody logBody) {
		String sql = "insert into t_cbs_archi_log(fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime) values "
				+ "(?,?,?,?,?,?)";
		
		DB.execute(DBRoute.base,ArchiveUtil.wrapSQL(sql,true,true),new Object[]{logBody.getId(),logBody.getTaskId(),
				logBody.getEntityName(),logBody.getLog(),logBody.getProgresstype(),logBody.getDate()});
	}
	
	/**
	 * Takes the row with the largest fid for the task, not the latest fcreatetime, and returns
	 * null when the task has no log rows.
	 */
	@Override
	public ArchiveLogEntity loadLatestLog(long taskid) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select top 1 ");
		sql.append(" fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime ");
		sql.append(" from t_cbs_archi_log where ftaskid = ? ");
		sql.append(" order by fid desc ");
		return DB.query(DBRoute.base, sql.toString(), new Object[] {taskid}, rs->{
			if(rs.next()) {
				ArchiveLogEntity logEntity = new ArchiveLogEntity();
				logEntity.setId(rs.getLong("fid"));
				logEntity.setTaskid(rs.getLong("ftaskid"));
				logEntity.setEntitynumber(rs.getString("fentitynumber"));
				logEntity.setOperationlog(rs.getString("foperationlog"));
				logEntity.setProgresstype(rs.getString("fprogresstype"));
				logEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
				return logEntity;
			}
			return null;
		});
	}
	
	/**
	 * Same lookup as the task-based one, but keyed by entity number across all tasks.
	 */
	@Override
	public ArchiveLogEntity loadLatestLog(String entityNumber) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select top 1 ");
		sql.append(" fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime ");
		sql.append(" from t_cbs_archi_log where fentitynumber = ? ");
		sql.append(" order by fid desc ");
		return DB.query(DBRoute.base, sql.toString(), new Object[] {entityNumber}, rs->{
			if(rs.next()) {
				ArchiveLogEntity logEntity = new ArchiveLogEntity();
				logEntity.setId(rs.getLong("fid"));
				logEntity.setTaskid(rs.getLong("ftaskid"));
				logEntity.setEntitynumber(rs.getString("fentitynumber"));
				logEntity.setOperationlog(rs.getString("foperationlog"));
				logEntity.setProgresstype(rs.getString("fprogresstype"));
				logEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
				return logEntity;
			}
			return null;
		});
	}
	

	
	
	/**
	 * 唯一实例
	 * 
	 */
	public static final ArchiveLogRepositoryImpl instance = new ArchiveLogRepositoryImpl();
}
