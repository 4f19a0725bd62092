// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.stub.Registry;

/** Calls the class registered in plugins.properties as service.CLOUD.APP.SERVICE, in this process. */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String className = Registry.service(cloud, app, service);
        if (className == null) {
            throw new IllegalStateException("No class registered for service " + cloud + "." + app + "." + service);
        }
        Object target = Registry.newInstance(className);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No method " + method + " with " + args.length + " arguments on " + className);
    }
}
