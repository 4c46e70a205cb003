/*
 * Stand-in for the outside platform: named extensions (implementations) of an extension type. They are
 * registered in class-path resources META-INF/extensions/<type's class name>.properties, one line
 * "name=implementation class" each; every copy of the resource on the class path is read. An implementation
 * needs a public no-argument constructor.
 */
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class ExtensionFactory<T> {
    private static final Map<Class<?>, ExtensionFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Properties names = new Properties();
    private final Map<String, T> shared = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
        String resource = "META-INF/extensions/" + type.getName() + ".properties";
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : type.getClassLoader();
            Enumeration<URL> urls = loader.getResources(resource);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    names.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Extensions of " + type.getName() + " can't be read from " + resource, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) FACTORIES.computeIfAbsent(type, ExtensionFactory::new);
    }

    /**
     * The extension registered under {@code name}, or null when none is. Without {@code createNew} every call
     * gets the same instance; with it, a new one.
     */
    public T getExtension(String name, boolean createNew) throws ReflectiveOperationException {
        String className = names.getProperty(name);
        if (className == null) {
            return null;
        }
        if (createNew) {
            return newInstance(className.trim());
        }
        T extension = shared.get(name);
        if (extension == null) {
            extension = newInstance(className.trim());
            T raced = shared.putIfAbsent(name, extension);
            if (raced != null) {
                extension = raced;
            }
        }
        return extension;
    }

    private T newInstance(String className) throws ReflectiveOperationException {
        Class<?> clazz = Class.forName(className, true, type.getClassLoader());
        return type.cast(clazz.getDeclaredConstructor().newInstance());
    }
}
