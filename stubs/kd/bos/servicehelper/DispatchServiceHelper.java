// Stand-in for the host platform's service dispatch: kd.<cloud>.<app>.mservice.ServiceFactory and a public method by name and argument count.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object getService(String cloud, String app, String serviceName) {
        try {
            Class<?> factory = Class.forName("kd." + cloud + "." + app + ".mservice.ServiceFactory");
            return factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("service not found: " + cloud + "." + app + "." + serviceName);
        }
    }

    public static Object invokeBizService(String cloud, String app, String serviceName, String methodName, Object... args) {
        Object service = getService(cloud, app, serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw rethrow(e);
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException("method not found: " + serviceName + "." + methodName);
    }

    private static RuntimeException rethrow(InvocationTargetException e) {
        Throwable cause = e.getCause();
        return cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
    }
}
