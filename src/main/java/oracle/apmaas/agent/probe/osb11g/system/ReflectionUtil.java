package oracle.apmaas.agent.probe.osb11g.system;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;

/**
 * Reads and writes members of Service Bus internals that have no public accessor.
 */
public class ReflectionUtil {

    /** the field of that name declared by the class or a superclass, made accessible; null when absent */
    public static Field getField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (RuntimeException e) {
                OsbCommonInfo.LOGGER.log(Level.FINE, "Field " + name + " of " + c.getName() + " is not accessible", e);
                return null;
            }
        }
        return null;
    }

    public static Object getFieldValue(Object target, String name) {
        Field field = target == null ? null : getField(target.getClass(), name);
        return field == null ? null : getFieldValue(target, field);
    }

    public static Object getFieldValue(Object target, Field field) {
        try {
            return field.get(target);
        } catch (Exception e) {
            OsbCommonInfo.LOGGER.log(Level.FINE, "Cannot read field " + field.getName(), e);
            return null;
        }
    }

    public static void setFieldValue(Object target, String name, Object value) {
        Field field = target == null ? null : getField(target.getClass(), name);
        if (field == null) {
            return;
        }
        try {
            field.set(target, value);
        } catch (Exception e) {
            OsbCommonInfo.LOGGER.log(Level.FINE, "Cannot write field " + name, e);
        }
    }

    /** calls the no-argument method of that name; null when the target or the method is missing or it fails */
    public static Object invokeMethod(Object target, String name) {
        if (target == null) {
            return null;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Exception e) {
                OsbCommonInfo.LOGGER.log(Level.FINE, "Cannot call " + name + " on " + c.getName(), e);
                return null;
            }
        }
        return null;
    }
}
