/* Stand-in for the outside platform: publishes messages to one queue. */
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
