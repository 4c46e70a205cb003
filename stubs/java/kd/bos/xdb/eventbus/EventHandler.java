/*
 * Stand-in for the outside platform: handles the events of one type from the sharding layer's event bus.
 */
package kd.bos.xdb.eventbus;

public interface EventHandler<E extends Event> {
    void handle(E event);
}
