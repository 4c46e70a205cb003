/*
 * Stand-in for the outside platform: calls a method of a service an app publishes through a service factory.
 */
package kd.bos.service;

public interface DispatchService {
    /**
     * Calls {@code methodName} with {@code args} on the service {@code serviceName} of the service factory
     * {@code factory}, and returns its result.
     */
    Object invoke(String factory, String serviceName, String methodName, Object[] args) throws Exception;
}
