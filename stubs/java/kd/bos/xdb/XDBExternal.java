/*
 * Stand-in for the outside platform: a scope in which the sharding layer leaves external calls alone. With
 * sharding off there is nothing to suspend, so the scope does nothing.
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
