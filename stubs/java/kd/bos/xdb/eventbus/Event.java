/*
 * Stand-in for the outside platform: an event of the sharding layer's event bus, sent between nodes
 * serialized.
 */
package kd.bos.xdb.eventbus;

import java.io.Serializable;

public abstract class Event implements Serializable {
    private static final long serialVersionUID = 1L;
}
