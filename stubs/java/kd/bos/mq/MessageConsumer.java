/* Stand-in for the outside platform: the application's consumer of the messages of a queue. */
package kd.bos.mq;

public interface MessageConsumer {
    /** {@code resend}: the message was delivered before and denied. */
    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
