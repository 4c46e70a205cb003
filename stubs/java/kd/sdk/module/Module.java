/*
 * Stand-in for the outside platform: the marker interface of SDK module descriptors.
 */
package kd.sdk.module;

public interface Module {
}
