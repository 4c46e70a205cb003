/* Stand-in for the outside platform: what a consumer answers for a message. */
package kd.bos.mq;

public interface MessageAcker {
    /** Done with. */
    void ack(String messageId);

    /** Can never be handled: dropped. */
    void discard(String messageId);

    /** Failed this time: delivered again. */
    void deny(String messageId);
}
