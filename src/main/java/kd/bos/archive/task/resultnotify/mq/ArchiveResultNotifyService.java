/*
 * Remote service that a business app exposes to receive each archive result body.
 */
package kd.bos.archive.task.resultnotify.mq;

/**
 * 业务端接收归档结果通知的服务
 */
public interface ArchiveResultNotifyService {

    void onReceiveResultNotify( ArchiveResultBody body ) throws Exception;
}
