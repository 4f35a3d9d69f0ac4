package oracle.apmaas.agent.probe.shared.system;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;

/**
 * Null-safe reflective navigation of server objects the agent can't link against: each step wraps its
 * result in a new explorer, invalid when the step failed. Fields and methods looked up under a key are
 * kept, so later steps with the same key skip the lookup.
 */
public class ObjectExplorer {

    /** keys of the fields looked up: the class (dots as _) and the field, joined by __ */
    public enum EnumFieldKey {
        io_undertow_servlet_spec_ServletOutputStreamImpl__buffer,
        io_undertow_servlet_spec_ServletOutputStreamImpl__servletRequestContext,
        org_jboss_as_naming_NamingContext__namingStore,
        org_jboss_as_naming_NamingStore__serviceNameBase,
        org_jboss_msc_service_ServiceName__name
    }

    /** keys of the methods looked up: the class (dots as _) and the method, joined by __ */
    public enum EnumMethodKey {
        io_undertow_servlet_spec_ServletOutputStreamImpl__updateWritten_long,
        org_jboss_modules_ModuleClassLoader__getModule,
        org_jboss_modules_ModuleIdentifier__getName,
        org_jboss_modules_Module__getIdentifier,
        org_jboss_resteasy_core_SynchronousDispatcher__getMethod,
        org_jboss_resteasy_core_SynchronousDispatcher__getName,
        org_jboss_resteasy_core_SynchronousDispatcher__getResourceClass,
        org_jboss_resteasy_core_SynchronousDispatcher__getSimpleName,
        org_jboss_resteasy_core_SynchronousDispatcher__invoke,
        psft_pt8_adapter_PSHttpServletRequest_getOriginalRequest
    }

    private static final Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION);
    private static final Map<EnumFieldKey, Field> FIELDS = new ConcurrentHashMap<EnumFieldKey, Field>();
    private static final Map<EnumMethodKey, Method> METHODS = new ConcurrentHashMap<EnumMethodKey, Method>();

    private final Object target;

    public ObjectExplorer(Object target) {
        this.target = target;
    }

    public static boolean isValid(ObjectExplorer explorer) {
        return explorer != null && explorer.target != null;
    }

    public Object getObject() {
        return target;
    }

    public ObjectExplorer getMemberObject(String fieldName, EnumFieldKey key) {
        if (target == null) {
            return this;
        }
        try {
            Field field = key != null ? FIELDS.get(key) : null;
            if (field == null || !field.getDeclaringClass().isInstance(target)) {
                field = findField(target.getClass(), fieldName);
                if (key != null) {
                    FIELDS.put(key, field);
                }
            }
            return new ObjectExplorer(field.get(target));
        } catch (Exception e) {
            LOGGER.log(Level.FINEST, "Cannot read field " + fieldName + " of " + target.getClass().getName(), e);
            return new ObjectExplorer(null);
        }
    }

    public String getMemberString(String fieldName, EnumFieldKey key) {
        Object value = getMemberObject(fieldName, key).getObject();
        return value != null ? value.toString() : null;
    }

    public ObjectExplorer invokeMethod(String methodName, Object[] args, Class<?>[] argTypes, EnumMethodKey key) {
        if (target == null) {
            return this;
        }
        try {
            Method method = key != null ? METHODS.get(key) : null;
            if (method == null || !method.getDeclaringClass().isInstance(target)) {
                method = findMethod(target.getClass(), methodName, argTypes);
                if (key != null) {
                    METHODS.put(key, method);
                }
            }
            return new ObjectExplorer(method.invoke(target, args));
        } catch (Exception e) {
            LOGGER.log(Level.FINEST, "Cannot invoke " + methodName + " on " + target.getClass().getName(), e);
            return new ObjectExplorer(null);
        }
    }

    public String invokeMethodToString(String methodName, Object[] args, Class<?>[] argTypes, EnumMethodKey key) {
        Object value = invokeMethod(methodName, args, argTypes, key).getObject();
        return value != null ? value.toString() : null;
    }

    /** looks up a method of a class by name, with the thread's context class loader, and keeps it under the key */
    public static Method insertMethodIntoCache(String className, String methodName, Class<?>[] argTypes, Object[] args,
            EnumMethodKey key) {
        return insertMethodIntoCache(className, Thread.currentThread().getContextClassLoader(), methodName, argTypes, args, key);
    }

    public static Method insertMethodIntoCache(String className, ClassLoader loader, String methodName, Class<?>[] argTypes,
            Object[] args, EnumMethodKey key) {
        try {
            Method method = findMethod(Class.forName(className, false, loader), methodName, argTypes);
            METHODS.put(key, method);
            return method;
        } catch (Throwable t) {
            LOGGER.log(Level.FINEST, "Cannot find " + className + "." + methodName, t);
            return null;
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private static Method findMethod(Class<?> type, String name, Class<?>[] argTypes) throws NoSuchMethodException {
        Class<?>[] types = argTypes != null ? argTypes : new Class<?>[0];
        try {
            // a public method needs no access change (the JDK's own classes refuse it)
            return type.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            // look for a non-public one
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
