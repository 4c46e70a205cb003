/*
 * Message queue consumer that parses each JSON archive log message into ArchiveLogBody and stores
 * it through ArchiveLogRepository.
 */
package kd.bos.archive.mq;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.repository.ArchiveLogRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class ArchiveLogConsumer implements MessageConsumer, ArchiveLogable {

	@Override
	public void onMessage(Object obj, String messageid, boolean resent, MessageAcker acker) {
		try {
			String body = (String) obj;
			if (log.isInfoEnabled()||ArchiveServiceConfig.isEnableLog()) {
				log.info(MessageFormat.format("ArchiveServiceLog ArchiveLogConsumer body:{0}", body));
			}

			ObjectMapper objectMapper = new ObjectMapper();
			ArchiveLogBody logBody = objectMapper.readValue(body, ArchiveLogBody.class);

			ArchiveLogRepository.get().insertLog(logBody);
			// The ack comes only after the insert returns, so a failed insert never acknowledges
			// the message.
			acker.ack(messageid);
		} catch (Throwable e) {
			// IOException covers Jackson parse and mapping failures, so malformed bodies are
			// discarded; any other failure, such as a ClassCastException from a non-String payload
			// or an insert error, is denied instead.
			boolean discard =  (e instanceof IOException);
			if (discard) {
				acker.discard(messageid);
			} else {
				acker.deny(messageid);
			}
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String error = MessageFormat.format("ArchiveServiceLog ArchiveLogConsumer onMessage error, messageId:{0}, discard:{1}, errorinfo:{2}", messageid, discard, sw.toString());
			log.error(error, e);
		}
	}
}
