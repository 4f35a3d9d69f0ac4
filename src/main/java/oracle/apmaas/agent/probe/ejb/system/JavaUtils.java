package oracle.apmaas.agent.probe.ejb.system;

public class JavaUtils {

    /**
     * The first interface implemented by the class (or its superclasses) that extends the given EJB
     * object interface (EJBObject or EJBLocalObject), or null.
     */
    public static Class getMatchRemoteInterface(Class targetClass, Class ejbObjectInterface) {
        for (Class c = targetClass; c != null; c = c.getSuperclass()) {
            for (Class intf : c.getInterfaces()) {
                if (intf != ejbObjectInterface && ejbObjectInterface.isAssignableFrom(intf)) {
                    return intf;
                }
            }
        }
        return null;
    }
}
