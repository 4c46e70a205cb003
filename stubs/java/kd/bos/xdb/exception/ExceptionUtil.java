/*
 * Stand-in for the outside platform: turns exceptions and messages into unchecked exceptions. A runtime
 * exception is returned as is; anything else is wrapped with its message.
 */
package kd.bos.xdb.exception;

public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    public static RuntimeException wrap(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.getMessage(), t);
    }

    public static RuntimeException wrap(String message) {
        return new RuntimeException(message);
    }

    public static RuntimeException asRuntimeException(Throwable t) {
        return wrap(t);
    }
}
