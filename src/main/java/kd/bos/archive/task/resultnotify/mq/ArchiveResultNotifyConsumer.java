/*
 * Handles one archive result message from the queue. The String body is parsed into an
 * ArchiveResultBody and handed to every listener registered in ArchiveResultNotifyServiceListener
 * through a remote call to its onReceiveResultNotify. The message is acknowledged once all
 * listeners have been tried.
 */
package kd.bos.archive.task.resultnotify.mq;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

/**
 * 同步中心收到归档结果消息
 */
public class ArchiveResultNotifyConsumer implements MessageConsumer, ArchiveLogable {

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        try{
            String bodyText = (String)body;
            // Logs the raw body when info logging or the archive service log switch is on.
            if(log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()){
                log.info(MessageFormat.format("ArchiveResultNotify ArchiveResultNotifyConsumer body:{0}", bodyText));
            }
            ObjectMapper objectMapper = new ObjectMapper();
            //解析消息
            ArchiveResultBody mqBody = objectMapper.readValue(bodyText, ArchiveResultBody.class);
            //同步中心通知业务端
            for (ArchiveResultNotifyServiceListener.ArchiveResultNotifyListener notifyListener : ArchiveResultNotifyServiceListener.getClList()) {
                try{
                    String serviceAppId = ServiceLookup.getServiceAppId(notifyListener.getAppid());
                    DispatchService service = (DispatchService) ServiceLookup.lookup(DispatchService.class, serviceAppId);
                    service.invoke(notifyListener.getFactory(), notifyListener.getServiceName(),
                            "onReceiveResultNotify", new Object[]{mqBody});
                }catch (Throwable e){
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String error = MessageFormat.format("ArchiveResultNotify ArchiveResultNotifyConsumer invoke error, messageId:{0}, errorinfo:{1}",
                            messageId, sw.toString());
                    log.error(error, e);
                }
            }
            //ack
            acker.ack(messageId);
        }catch (Throwable e){
            // Jackson parse errors are IOExceptions, so an unreadable body is discarded. Any other
            // failure, such as a body that is not a String, denies the message instead.
            boolean discard = e instanceof IOException;
            if(discard){
                acker.discard(messageId);
            }else{
                acker.deny(messageId);
            }
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ArchiveResultNotify ArchiveResultNotifyConsumer onMessage error, messageId:{0}, discard:{1}, errorinfo:{2}",
                    messageId, discard, sw.toString());
            log.error(error, e);
        }
    }
}
