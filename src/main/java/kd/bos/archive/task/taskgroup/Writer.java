package kd.bos.archive.task.taskgroup;

import java.sql.SQLException;

import kd.bos.archive.transport.exchanger.RecordReceiver;

/**
 * description: 数据写入接口
 */
public interface Writer {

    /**
     * 开始写入数据
     *
     * @param recordReceiver
     * @throws SQLException
     */
    void startWrite(RecordReceiver recordReceiver) throws SQLException;

    /**
     * 设置writer一次提交记录数
     *
     * @param bufferSize
     */
    void setBufferSize(int bufferSize);

}
