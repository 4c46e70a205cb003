/*
 * Stand-in for the outside platform: told of a new value of an observed configuration key.
 */
package kd.bos.util;

public interface ConfigurationChangeListener {
    void onChange(Object key, Object newValue);
}
