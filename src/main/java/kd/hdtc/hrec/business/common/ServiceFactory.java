/*
 * Hands out one shared implementation object per service interface. The object is built by
 * reflection the first time it is asked for and kept in a concurrent map, so every later call for
 * the same interface returns that same instance.
 */
package kd.hdtc.hrec.business.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the implementation of a service interface: for pkg.IXxxService it is the single instance
 * of pkg.impl.XxxServiceImpl.
 */
public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        // computeIfAbsent on the ConcurrentHashMap runs create at most once per interface even
        // under concurrent calls. The cast checks that the built object really implements the
        // requested type.
        return type.cast(SERVICES.computeIfAbsent(type, ServiceFactory::create));
    }

    private static Object create(Class<?> type) {
        // For kd.x.IFooService this gives kd.x.impl.FooServiceImpl. substring(1) drops the first
        // character of the simple name, whatever that character is.
        String implName = type.getPackage().getName() + ".impl." + type.getSimpleName().substring(1) + "Impl";
        try {
            return Class.forName(implName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class, a missing no-arg constructor or a failing constructor all surface
            // as this unchecked exception.
            throw new IllegalStateException("no implementation of " + type.getName(), e);
        }
    }
}
