/*
 * Stand-in for the outside platform: finds the services of an app. Every app is deployed in this JVM, so an
 * app is served by itself and the dispatch service calls in-process: the factory names a class with a public
 * static getService(String serviceName) method, and the method called is the service's public method of that
 * name whose parameters take the arguments.
 */
package kd.bos.service.lookup;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.service.DispatchService;

public final class ServiceLookup {
    private ServiceLookup() {
    }

    /** The app whose nodes serve {@code appId}: the app itself, since this JVM deploys every app. */
    public static String getServiceAppId(String appId) {
        return appId;
    }

    public static Object lookup(Class<?> serviceType, String appId) {
        if (serviceType != DispatchService.class) {
            throw new UnsupportedOperationException("Only the DispatchService is published here, not " + serviceType.getName());
        }
        return (DispatchService) ServiceLookup::invokeLocal;
    }

    private static Object invokeLocal(String factory, String serviceName, String methodName, Object[] args) throws Exception {
        Class<?> factoryClass = Class.forName(factory);
        Method getService = factoryClass.getMethod("getService", String.class);
        if (!Modifier.isStatic(getService.getModifiers())) {
            throw new NoSuchMethodException(factory + ".getService(String) is not static");
        }
        Object service = getService.invoke(null, serviceName);
        if (service == null) {
            throw new IllegalArgumentException("Service factory " + factory + " has no service " + serviceName);
        }
        Object[] actual = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), actual)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(service, actual);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof Exception ? (Exception) cause : e;
                }
            }
        }
        throw new NoSuchMethodException(service.getClass().getName() + "." + methodName + " taking " + actual.length + " argument(s)");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
            if (args[i] == null && types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        return MethodType.methodType(type).wrap().returnType();
    }
}
