/*
 * Stand-in for the outside platform: a scope in which the sharding layer leaves external calls alone. The
 * stand-in routes no SQL statement by itself, so there is nothing to suspend and the scope does nothing.
 */
package kd.bos.xdb;

public final class XDBExternal implements AutoCloseable {

    private XDBExternal() {
    }

    public static XDBExternal notSupportedAlways(String name) {
        return new XDBExternal();
    }

    @Override
    public void close() {
    }
}
