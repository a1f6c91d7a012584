// Stand-in of the platform's dispatch to its own services by name: "XService" is the service
// kd.bos.service.x.XService of the service factory; its method of that name and arity is invoked.
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
    public static Object invokeBOSServiceByAppId(String appId, String service, String method, Object... args) {
        try {
            String pkg = service.replaceAll("Service$", "").toLowerCase(Locale.ROOT);
            Class<?> type = Class.forName("kd.bos.service." + pkg + "." + service);
            Object impl = ServiceFactory.getService(type);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(impl, args);
                }
            }
            throw new IllegalArgumentException("no method " + method + " in " + type.getName());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
