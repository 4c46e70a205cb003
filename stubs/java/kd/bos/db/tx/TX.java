/* Stand-in for the outside platform: opens transaction scopes on the current thread (see TXHandle). */
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    /** A new transaction, whatever surrounds it; it commits when the handle closes. */
    public static TXHandle requiresNew(String name) {
        return new TXHandle(name, true);
    }

    /** No transaction: until the handle closes, every DB call on this thread commits by itself. */
    public static TXHandle notSupported(String name) {
        return new TXHandle(name, false);
    }
}
