/*
 * Tracks one sub task, a single moving table, and saves only its sign to the t_cbs_archi_subtask
 * row matched on fid = taskId. of() restores a saved sign or starts fresh. Unlike the main task, a
 * restore counts a new round here and leaves continueSharding as it was stored.
 */
package kd.bos.archive.progress;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

public class SubTaskProgress extends BaseProgress {

    private static final long serialVersionUID = 7930177781750563120L;

    private String movingTable;

    /**
     * Serialized together with this object, so a sign carries a copy of the parent's state.
     */
    private MainTaskProgress parentSp;

    /**
     * On restore, the taskId, entitynumber and parentSp passed in are not applied; the serialized
     * values remain.
     */
    public static SubTaskProgress of(long taskId, String entitynumber, String s, MainTaskProgress parentSp) {
        SubTaskProgress sp;
        if (s == null || s.trim().length() == 0) {
            sp = new SubTaskProgress();
        } else {
            try {
                sp = (SubTaskProgress) SubTaskProgress.unserialize(s);
                // 初始化新的progress
                sp.tsLastFrom = System.currentTimeMillis();
                sp.needDel = true;
                sp.setExecSql(null);
                // Each resume counts as another run in progress().
                sp.runRound++;
                return sp;
            } catch (Exception e) {
                sp = new SubTaskProgress();
            }
        }
        sp.taskId = taskId;
        sp.entitynumber = entitynumber;
        sp.parentSp = parentSp;
        return sp;
    }

    public SubTaskProgress() {
        this.tsLastFrom = System.currentTimeMillis();
    }

    public String getMovingTable() {
        return movingTable;
    }

    public void setMovingTable(String movingTable) {
        this.movingTable = movingTable;
    }

    public MainTaskProgress getParentSp() {
        return parentSp;
    }

    /**
     * Time is added up as in the main task: the first call measures from tsLastFrom, later calls
     * from the previous store.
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
        String sql = "update t_cbs_archi_subtask set fprogresssign = ? where fid = ? ";
        Object[] params = new Object[]{progressSign(), taskId};
        sql = ArchiveUtil.wrapSQL(sql, true, true);
        DB.execute(DBRoute.base, sql, params);

        // The log text is built whether or not isLog asks for publishing.
        String msg = progress() + "\r\n" + progressDesc();
        if (!StringUtils.isEmpty(execSql)) {
            msg += "\r\n" + execSql;
        }
        if (isLog) {
            ArchiveLogPublish.get().publishLog(taskId, entitynumber, msg, progressType);
        }
    }
}
