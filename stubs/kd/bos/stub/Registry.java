// Stand-in for the platform's plug-in metadata: which classes run where, read from classpath /plugins.properties.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Registry {
    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Registry.class.getResourceAsStream("/plugins.properties")) {
            if (in != null) {
                PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plug-in classes of ENTITY.OPERATION, in order; empty when none is registered. */
    public static List<String> plugins(String entity, String operation) {
        List<String> names = new ArrayList<>();
        for (String name : PROPS.getProperty(entity + "." + operation, "").split(",")) {
            if (!name.isBlank()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    public static String convertPlugin(String source, String target) {
        return PROPS.getProperty("convert." + source + "." + target);
    }

    public static String importPlugin(String entity) {
        return PROPS.getProperty("import." + entity);
    }

    public static String service(String cloud, String app, String service) {
        return PROPS.getProperty("service." + cloud + "." + app + "." + service);
    }

    /** A new instance through the class's declared no-argument constructor, private or not. */
    public static Object newInstance(String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
