/*
 * Keeps the resumable state of an archive run: task id, entity, round count, time used, the resume
 * key toPk, the shard index, a delete flag and a description map. serialize turns the whole object
 * into a Base64 string of Java serialization, which subclasses save as the progress sign.
 * unserialize turns that string back into an object on a later run. Subclasses supply
 * store(boolean), which adds elapsed time to tsUsed and saves the state. progress() and
 * progressDesc() give the readable text that goes with it.
 */
package kd.bos.archive.progress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.archive.ArchiveLogable;
import kd.bos.bundle.BosRes;
import kd.bos.exception.KDExceptionKit;
import kd.bos.xdb.util.DateUtil;

abstract class BaseProgress implements IProgress, Serializable, ArchiveLogable {

    /**
     * Stored signs only deserialize while this value and the subclass values stay unchanged; Java
     * serialization rejects a mismatch.
     */
    private static final long serialVersionUID = -8345327702729155660L;
    protected long taskId;
    protected String entitynumber;
    /**
     * Number of executions, raised by incRunRound and shown by progress().
     */
    protected int runRound = 0;
    /**
     * Milliseconds added up over every store call; formatUsedTS turns it into text.
     */
    protected long tsUsed = 0;
    /**
     * Epoch milliseconds when the current run began; the first store measures from here.
     */
    protected long tsLastFrom = 0;

    protected boolean continueSharding = false;

    protected boolean needDel = false;
    /**
     * Resume key for sharding; its value must itself be Serializable, or serialize throws.
     */
    protected Object toPk = null;

    protected long movingShardingIndex = -1;

    /**
     * Transient, so it is 0 after unserialize and the next store measures from tsLastFrom instead.
     */
    protected transient long tsLastStore = 0;

    protected String progressType;

    protected String execSql;

    public Object getToPk() {
        return toPk;
    }

    public void setToPk(Object toPk) {
        this.toPk = toPk;
    }

    public long getMovingShardingIndex() {
        return movingShardingIndex;
    }

    public void setMovingShardingIndex(long movingShardingIndex) {
        this.movingShardingIndex = movingShardingIndex;
    }

    /**
     * Serialized with the object, so every value must be Serializable; toString order follows the
     * HashMap.
     */
    protected Map<String, Object> progressDescMap = new HashMap<>();

    /**
     * A null value removes the key, so the description never shows a key with a null value.
     */
    public void setProgressDesc(String key, Object value) {
        if (value == null) {
            this.progressDescMap.remove(key);
        } else {
            this.progressDescMap.put(key, value);
        }
    }

    /**
     * The levels nest as p1 > p2 > p3, and setting a level clears every lower one: with p1=a,
     * p2=b, p3=c, calling setProgressDesc_1("x") leaves only {p1=x}.
     */
    public void setProgressDesc_1(Object value) {
        setProgressDesc("p1", value);
        setProgressDesc_2(null);
        setProgressDesc_3(null);
    }

    public void setProgressDesc_2(Object value) {
        setProgressDesc("p2", value);
        setProgressDesc_3(null);
    }

    public void setProgressDesc_3(Object value) {
        setProgressDesc("p3", value);
    }

    public void incRunRound() {
        this.runRound++;
    }

    public String getProgressType() {
        return progressType;
    }

    public void setProgressType(String progressType) {
        this.progressType = progressType;
    }

    public String getExecSql() {
        return execSql;
    }

    public void setExecSql(String execSql) {
        this.execSql = execSql;
    }

    public boolean isNeedDel() {
        return needDel;
    }

    public void setNeedDel(boolean needDel) {
        this.needDel = needDel;
    }

    /**
     * Integer division truncates at each step: tsUsed=3725000 gives s=3725, m=62, h=1, so
     * 1h2min5s; below 1000 ms it gives 0s.
     */
    public String formatUsedTS() {
        long s = this.tsUsed / 1000L;
        if (s < 60) {
            return BosRes.get("bos-archive", "ArchiveProgress_1",  "{0}s", s);
        }
        long m = s / 60;
        if (m < 60) {
            return BosRes.get("bos-archive", "ArchiveProgress_2",  "{0}min{1}s", m, s % 60);
        }
        long h = m / 60;
        return BosRes.get("bos-archive", "ArchiveProgress_3",  "{0}h{1}min{2}s", h, m % 60, s % 60);
    }

    public String progressDesc() {
        return progressDescMap.toString();
    }

    /**
     * The sign is the full serialized object, not a digest of it.
     */
    public String progressSign() {
        return serialize();
    }

    public String serialize() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(this);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * A bad Base64 string, stream or class becomes a wrapped runtime exception; callers cast the
     * result to their own subclass.
     */
    public static BaseProgress unserialize(String s) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(s));
            ObjectInputStream is = new ObjectInputStream(in);
            return (BaseProgress) is.readObject();
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * True only when the flag is set and a resume key exists.
     */
    public boolean isContinueSharding() {
        return continueSharding && this.toPk != null;
    }

    public void setContinueSharding(boolean continueSharding) {
        this.continueSharding = continueSharding;
    }

    public String progress() {
        return BosRes.get("bos-archive", "ArchiveProgress_0",  "Executed {0} times, elapsed time {1}, last start time {2}", runRound, formatUsedTS(),
                DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(this.tsLastFrom)));
    }

    public abstract void store(boolean isLog);

    /**
     * Always publishes a log entry.
     */
    public void store() {
        store(true);
    }

}
