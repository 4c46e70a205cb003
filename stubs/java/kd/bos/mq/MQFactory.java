/*
 * Stand-in for the outside platform: makes publishers to message queues. Delivering to the consumer bound to a
 * queue belongs to a later job.
 */
package kd.bos.mq;

public final class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        throw new UnsupportedOperationException("issue 4: MQ publisher to " + region + ":" + queue);
    }
}
