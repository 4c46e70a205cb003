/*
 * Sends archive results to the message queue, where ArchiveResultNotifyConsumer picks them up.
 * Callers use the shared instance. Each publish builds an ArchiveResultBody with the tenant and
 * account of the current request context, serializes it to JSON and publishes it on the
 * ArchiveResultNotify queue.
 */
package kd.bos.archive.task.resultnotify.mq;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.db.RequestContextInfo;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 向MQ发布归档结果通知
 */
public class ArchiveResultNotifyPublish implements ArchiveLogable {

    public static final ArchiveResultNotifyPublish instance = new ArchiveResultNotifyPublish();

    public static ArchiveResultNotifyPublish get(){
        return instance;
    }

    /**
     * 消息内容：
     * result：归档操作结果枚举
     * taskId：归档TaskId
     * count：归档表条数
     */
    public void publishResultNotify( String result, String entityName, String rootEntityName, long taskId, long schedulercdid, String archiveRoute, long count) {
        try{
            // A new publisher is created on every call and closed in the finally block below, so
            // none is kept between calls.
            MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.archive.mq.ArchiveResultNotify");
            RequestContextInfo rci = RequestContextInfo.get();
            ArchiveResultBody mqBody = new ArchiveResultBody(rci.getTenantId(), rci.getAccountId(), entityName, rootEntityName, result, schedulercdid, taskId, archiveRoute, count);
            // If serialization or publishing fails, the error is logged with the entity and task
            // id, and the publisher is still closed.
            try{
                if(log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()){
                    log.info("ArchiveResultNotify ArchiveResultNotifyPublish," + mqBody.toString());
                }
                ObjectMapper objectMapper = new ObjectMapper();
                //转换成字符串
                String message = objectMapper.writeValueAsString(mqBody);
                //发送消息到MQ中间件，相当于发给监听器   bos:kd.bos.archive.mq.ArchiveResultNotify
                pub.publish(message);
            }catch (Throwable e){
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String error = MessageFormat.format("ArchiveResultNotify ArchiveResultNotifyPublish publishOperationLog error inner, entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                        entityName, taskId, sw.toString());
                log.error(error, e);
            }finally {
                pub.close();
            }
        }catch (Throwable e){
            // Catches failures in creating the publisher, reading the request context or closing,
            // so the caller sees them only in the log.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ArchiveResultNotify ArchiveResultNotifyPublish publishOperationLog error outter, entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                    entityName, taskId, sw.toString());
            log.error(error, e);
        }
    }
}
