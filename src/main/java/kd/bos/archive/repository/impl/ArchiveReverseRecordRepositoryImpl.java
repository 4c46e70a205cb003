/*
 * Inserts one reverse-record row into t_cbs_archi_reversercd on the base route, linking a batch
 * number and a reversed count to an archive entity row id.
 */
package kd.bos.archive.repository.impl;

import java.util.Date;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.repository.ArchiveReverseRecordRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveReverseRecordRepositoryImpl implements ArchiveReverseRecordRepository,ArchiveLogable {
	
	/**
	 * The caller supplies the id, and only fcreatetime is generated, as the current time. The
	 * statement passes through ArchiveUtil.wrapSQL before it runs.
	 */
	@Override
	public void insertReverseRecord(long id,long archiEntityid, String batchnum, long reverseCount) {		
		String sql = "insert into t_cbs_archi_reversercd(fid,farchi_entityid,fbatchnum,freversecount,fcreatetime) values (?,?,?,?,?)";
		DB.execute(DBRoute.base,ArchiveUtil.wrapSQL(sql,true,true),new Object[]{id,archiEntityid,batchnum,reverseCount,new Date()});
	}



	
	
	/**
	 * 唯一实例
	 * 
	 */
	public static final ArchiveReverseRecordRepositoryImpl instance = new ArchiveReverseRecordRepositoryImpl();
}
