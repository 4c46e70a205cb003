/*
 * Declares the progress calls that archive steps use: the resume key, the nested three-level
 * description, the SQL being run, the delete flag and saving.
 */
package kd.bos.archive.progress;

public interface IProgress {

    Object getToPk();

    void setToPk(Object toPk);

    void setProgressDesc(String key, Object value);

    void setProgressDesc_1(Object value);

    void setProgressDesc_2(Object value);

    void setProgressDesc_3(Object value);

    void setExecSql(String execSql);

    boolean isNeedDel();

    void setNeedDel(boolean needDel);

    void store(boolean isLog);

    void store();
}
