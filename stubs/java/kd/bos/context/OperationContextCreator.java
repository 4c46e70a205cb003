/*
 * Stand-in for the outside platform: makes sure the current thread has an operation context, creating one for
 * the "bos" app when it has none.
 */
package kd.bos.context;

public final class OperationContextCreator {
    private OperationContextCreator() {
    }

    public static OperationContext getOrCreateForBos() {
        OperationContext oc = OperationContext.get();
        if (oc == null) {
            oc = new OperationContext();
            oc.setAppId("bos");
            OperationContext.set(oc);
        }
        return oc;
    }
}
