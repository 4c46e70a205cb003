/*
 * Stand-in for the outside platform: a service the host starts when the node starts and stops when it stops.
 */
package kd.bos.framework.lifecycle;

public interface Service {
    String getName();

    boolean isStarted();

    void start();

    void stop();
}
