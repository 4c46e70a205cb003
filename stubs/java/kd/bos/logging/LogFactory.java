/*
 * Stand-in for the outside platform: gives the platform's loggers, each over the slf4j logger of the class.
 */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }
}
