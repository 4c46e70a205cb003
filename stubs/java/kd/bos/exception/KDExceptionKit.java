/*
 * Stand-in for the outside platform: turns any exception into an unchecked one; a runtime exception is
 * returned as is.
 */
package kd.bos.exception;

public final class KDExceptionKit {
    private KDExceptionKit() {
    }

    public static RuntimeException wrapRuntimeException(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t.getMessage(), t);
    }
}
