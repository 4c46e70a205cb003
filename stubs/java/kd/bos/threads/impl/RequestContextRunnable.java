/*
 * Stand-in for the outside platform: runs a runnable under copies of the given request and operation
 * contexts, on whatever thread runs it, and then binds the thread's previous contexts again.
 */
package kd.bos.threads.impl;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {
    private final Runnable runnable;
    private final RequestContext rc;
    private final OperationContext oc;

    public RequestContextRunnable(Runnable runnable, RequestContext rc, OperationContext oc) {
        this.runnable = runnable;
        this.rc = rc == null ? null : rc.copy();
        this.oc = oc == null ? null : oc.copy();
    }

    @Override
    public void run() {
        RequestContext previousRc = RequestContext.get();
        OperationContext previousOc = OperationContext.get();
        RequestContext.copyAndSet(rc);
        OperationContext.set(oc == null ? null : oc.copy());
        try {
            runnable.run();
        } finally {
            RequestContext.set(previousRc);
            OperationContext.set(previousOc);
        }
    }
}
