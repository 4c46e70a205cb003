/*
 * Tracks a main archive task and saves its state to the t_cbs_archi_task row, or to the
 * t_cbs_archi_splittask row when isSplit is set, both matched on fid = taskId. of() either starts
 * fresh or restores a saved sign and prepares it to resume. A restored object has its transient
 * deletion semaphore rebuilt. store() adds the time used, updates the row and can publish a log
 * message.
 */
package kd.bos.archive.progress;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

public class MainTaskProgress extends BaseProgress {

    private static final long serialVersionUID = 3538779506586909042L;

    private boolean curStepExecuted = false;

    private boolean isSplit = false;

    private Date maxModifytime = null;

    /**
     * A blank sign gives a new object with the given taskId and entity. A restored sign keeps its
     * own serialized taskId and entitynumber, so the arguments are not applied in that case. If
     * the sign cannot be restored, the method falls back to a new object.
     */
    public static MainTaskProgress of(long taskId, String entitynumber, String s) {
        MainTaskProgress sp;
        if (s == null || s.trim().length() == 0) {
            sp = new MainTaskProgress();
        } else {
            try {
                sp = (MainTaskProgress) MainTaskProgress.unserialize(s);
                // The restored object gets a new start time and is set to resume sharding when it
                // holds a toPk, to delete, and to forget the previous SQL.
                sp.tsLastFrom = System.currentTimeMillis();
                sp.continueSharding = true;
                sp.needDel = true;
                sp.setExecSql(null);
                // 序列化的时候不会序列化这个字段
                sp.deletePKSemaphore = new Semaphore(1);
                return sp;
            } catch (Exception e) {
                sp = new MainTaskProgress();
            }
        }
        sp.taskId = taskId;
        sp.entitynumber = entitynumber;
        return sp;
    }

    /**
     * Holds a single permit, so only one holder at a time gets past acquire.
     */
    private transient Semaphore deletePKSemaphore = new Semaphore(1);

    public MainTaskProgress() {
        this.tsLastFrom = System.currentTimeMillis();
    }

    public Semaphore getDeletePKSemaphore() {
        return deletePKSemaphore;
    }

    public Date getMaxModifytime() {
        return maxModifytime;
    }

    public void setMaxModifytime(Date maxModifytime) {
        this.maxModifytime = maxModifytime;
    }

    public boolean isCurStepExecuted() {
        return curStepExecuted;
    }

    public void setCurStepExecuted(boolean curStepExecuted) {
        this.curStepExecuted = curStepExecuted;
    }

    public boolean isSplit() {
        return isSplit;
    }

    public void setSplit(boolean split) {
        isSplit = split;
    }

    /**
     * The first call measures from tsLastFrom and later calls from tsLastStore, so no interval is
     * counted twice. Example: start at 0, store at 5000 gives tsUsed=5000; store again at 8000
     * adds 3000.
     */
    public void store(boolean isLog) {
        long segUsed;
        if (this.tsLastStore == 0) {
            segUsed = System.currentTimeMillis() - this.tsLastFrom;
        } else {
            segUsed = System.currentTimeMillis() - this.tsLastStore;
        }

        this.tsUsed += segUsed;
        this.tsLastStore = System.currentTimeMillis();

        StringBuilder sql = new StringBuilder();
        sql.append("update ");
        List<Object> params = new ArrayList<>();
        // Split rows get only the sign; main task rows also get the progress text and the
        // description.
        if(isSplit) {
            sql.append(" t_cbs_archi_splittask set fprogresssign = ? ");
            params.add(progressSign());
        } else {
            sql.append(" t_cbs_archi_task set fprogress = ?, fprogressdesc = ?, fprogresssign = ? ");
            params.add(progress());
            params.add(progressDesc());
            params.add(progressSign());
        }
        sql.append(" where fid = ? ");
        params.add(taskId);
        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), params.toArray());

        // The message is built even when isLog is false.
        String msg = progress() + "\r\n" + progressDesc();
        if (!StringUtils.isEmpty(execSql)) {
            msg += "\r\n" + execSql;
        }
        if (isLog) {
            ArchiveLogPublish.get().publishLog(taskId, entitynumber, msg, progressType);
        }
    }

}
