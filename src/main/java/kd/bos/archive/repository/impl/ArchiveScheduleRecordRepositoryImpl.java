/*
 * Inserts one schedule-record row into t_cbs_archi_schedulercd on the base route, storing a batch
 * number, a task count and a description against a schedule id.
 */
package kd.bos.archive.repository.impl;

import java.util.Date;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.repository.ArchiveScheduleRecordRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 *  t_cbs_archi_schedulercd  对应仓库类实现
 *
 */
public class ArchiveScheduleRecordRepositoryImpl implements ArchiveScheduleRecordRepository,ArchiveLogable{
	
	/**
	 * The caller supplies the id, taskSize is stored in ftaskcount and fcreatetime is the current
	 * time. The statement passes through ArchiveUtil.wrapSQL before it runs.
	 */
	@Override
	public void insertScheduleRecord(long id,long scheduleId, String batchnum, int taskSize, String recordDesc) {		
		String sql = "insert into t_cbs_archi_schedulercd(fid,fscheduleid,fbatchnum,ftaskcount,fdesc,fcreatetime) "
				+ "values (?,?,?,?,?,?)";
		DB.execute(DBRoute.base,ArchiveUtil.wrapSQL(sql,true,true),new Object[] {id,scheduleId,batchnum,taskSize,recordDesc,new Date()});
	}
	
	
	/**
	 * 唯一实例
	 * 
	 */
	public static final ArchiveScheduleRecordRepositoryImpl instance = new ArchiveScheduleRecordRepositoryImpl();
}
