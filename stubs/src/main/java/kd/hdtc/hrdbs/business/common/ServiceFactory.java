// Sibling-app replacement: the sibling app's services: for pkg.IXxxService the single instance of
// pkg.impl.XxxServiceImpl.
package kd.hdtc.hrdbs.business.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, key -> {
            String implName = key.getPackage().getName() + ".impl." + key.getSimpleName().substring(1) + "Impl";
            try {
                return Class.forName(implName).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no implementation of " + key.getName(), e);
            }
        }));
    }
}
