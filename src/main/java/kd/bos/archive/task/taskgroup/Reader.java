package kd.bos.archive.task.taskgroup;

import kd.bos.archive.transport.exchanger.RecordSender;

/**
 * description: 数据读取接口
 */
public interface Reader {

    /**
     * 开始读数据
     * @param recordSender
     */
    void startRead(RecordSender recordSender);
}
