/*
 * Stand-in for the outside platform: the operation context of the current thread (here only the app id the
 * work runs for), bound the same way as the request context.
 */
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private String appId;

    /** The operation context bound to the current thread, or null. */
    public static OperationContext get() {
        return CURRENT.get();
    }

    /** Binds {@code oc} to the current thread; null unbinds. */
    public static void set(OperationContext oc) {
        if (oc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(oc);
        }
    }

    public OperationContext copy() {
        OperationContext c = new OperationContext();
        c.appId = appId;
        return c;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
