/*
 * Timestamps an archive task log text, caps its length, wraps it with a fresh ID in ArchiveLogBody
 * and publishes it as JSON through a simple publisher created on each call. A single shared
 * instance is exposed through get. Failures are caught and logged, so callers never see an
 * exception from publishing.
 */
package kd.bos.archive.mq;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.id.ID;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.xdb.util.DateUtil;

public class ArchiveLogPublish implements ArchiveLogable {

    public static final ArchiveLogPublish instance = new ArchiveLogPublish();

    public static ArchiveLogPublish get() {
        return instance;
    }

    public void publishLog(long taskId, String entityName, String logText, String progresstype) {
        try {
            // A null progress type becomes an empty string, so neither the log line nor the
            // message body carries null.
            if (null == progresstype) {
                progresstype = "";
            }
            SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // The bracketed timestamp prefix is added before truncation, so it counts toward the
            // 1333-character limit.
            logText = "[" + sdf.format(new Date()) + "] " + logText;
            long id = ID.genLongId();
            final int maxLength = 1333;
            //超过 maxLength 截取;
            if (logText.length() > maxLength) {
                // Keeps the first 1333 characters; a 1500-character text loses its last 167.
                logText = logText.substring(0, maxLength);
            }

            if (log.isInfoEnabled()||ArchiveServiceConfig.isEnableLog()) {
                log.info(MessageFormat.format("ArchiveServiceLog ArchiveLogPublish  entitynumber:{0}, taskId:{1}, progresstype:{2}, log:{3}", entityName, taskId, progresstype, logText));
            }
            MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.archive.mq.ArchiveServiceLog");
            try {
                ArchiveLogBody logBody = new ArchiveLogBody(id, taskId, entityName, logText, progresstype, new Date());
                ObjectMapper objectMapper = new ObjectMapper();
                String message = objectMapper.writeValueAsString(logBody);
                pub.publish(message);
            } catch (Throwable e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String error = MessageFormat.format("ArchiveServiceLog ArchiveLogPublish publishOperationLog error inner, entitynumber:{0}, taskId:{1}, errorinfo:{2}", entityName, taskId, sw.toString());
                log.error(error, e);
            } finally {
                // The publisher is closed on success and on failure, since a new one is created on
                // every call.
                pub.close();
            }
        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ArchiveServiceLog ArchiveLogPublish publishOperationLog error outter, entitynumber:{0}, taskId:{1}, errorinfo:{2}", entityName, taskId, sw.toString());
            log.error(error, e);
        }
    }
}
