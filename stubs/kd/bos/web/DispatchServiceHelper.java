// Stand-in of the platform's dispatch to its own (BOS) services: the service named is the class
// kd.bos.service.<service>; its method of that name and arity is invoked.
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBOSServiceByAppId(String appId, String service, String method, Object... args) {
        try {
            Class<?> type = Class.forName("kd.bos.service." + service);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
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
