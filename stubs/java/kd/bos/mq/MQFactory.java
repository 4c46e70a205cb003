/*
 * Stand-in for the outside platform: the message queues of this JVM. The consumer class serving each queue is
 * named by the class path resources mq/queues.properties (<region>/<queue>=<consumer class>); each queue has one
 * consumer instance. A published message is delivered asynchronously on a small pool of daemon threads, under a
 * copy of the publisher's request context, with an id of its own. The consumer answers through the acker:
 * ack and discard end the message; deny delivers it again (marked resent), at most MAX_REDELIVERIES times.
 */
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;

public final class MQFactory {
    private static final Logger LOG = LoggerFactory.getLogger(MQFactory.class);
    private static final String QUEUES_RESOURCE = "mq/queues.properties";
    private static final int MAX_REDELIVERIES = 3;
    private static final MQFactory INSTANCE = new MQFactory();

    private final AtomicInteger threadNumber = new AtomicInteger();
    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "kd-mq-" + threadNumber.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private final Properties consumerClasses = loadQueues();
    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        String name = region + "/" + queue;
        String consumerClass = consumerClasses.getProperty(name);
        if (consumerClass == null) {
            throw new IllegalArgumentException("No consumer is bound to queue " + name + " in " + QUEUES_RESOURCE);
        }
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                MessageConsumer consumer = consumers.computeIfAbsent(name, n -> newConsumer(consumerClass));
                RequestContext rc = RequestContext.get();
                deliver(name, consumer, message, ID.genStringId(), 0, rc == null ? null : rc.copy());
            }

            @Override
            public void close() {
                // Nothing is held per publisher.
            }
        };
    }

    private void deliver(String queue, MessageConsumer consumer, Object message, String messageId, int redeliveries,
            RequestContext rc) {
        executor.execute(() -> {
            RequestContext.copyAndSet(rc);
            try {
                consumer.onMessage(message, messageId, redeliveries > 0, new MessageAcker() {
                    @Override
                    public void ack(String id) {
                    }

                    @Override
                    public void discard(String id) {
                        LOG.warn("Message {} of queue {} discarded by its consumer", id, queue);
                    }

                    @Override
                    public void deny(String id) {
                        if (redeliveries < MAX_REDELIVERIES) {
                            deliver(queue, consumer, message, messageId, redeliveries + 1, rc);
                        } else {
                            LOG.error("Message {} of queue {} denied {} times, dropped", id, queue, redeliveries + 1);
                        }
                    }
                });
            } catch (RuntimeException | Error e) {
                LOG.error("Consumer of queue " + queue + " failed on message " + messageId, e);
            } finally {
                RequestContext.set(null);
            }
        });
    }

    private static MessageConsumer newConsumer(String className) {
        try {
            return (MessageConsumer) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the queue consumer " + className, e);
        }
    }

    private static Properties loadQueues() {
        Properties queues = new Properties();
        try {
            Enumeration<URL> urls = MQFactory.class.getClassLoader().getResources(QUEUES_RESOURCE);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    queues.load(in);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + QUEUES_RESOURCE, e);
        }
        return queues;
    }
}
