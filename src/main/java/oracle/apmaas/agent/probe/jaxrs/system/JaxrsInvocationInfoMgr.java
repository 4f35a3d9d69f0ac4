package oracle.apmaas.agent.probe.jaxrs.system;

/**
 * The server side JAX-RS observation of the request the current thread serves, and the one kept from a
 * sub-resource locator for the resource method that follows it.
 */
public class JaxrsInvocationInfoMgr {

    private static final ThreadLocal<JaxrsInvocationInfo> CURRENT = new ThreadLocal<JaxrsInvocationInfo>();
    private static final ThreadLocal<JaxrsInvocationInfo> CACHED = new ThreadLocal<JaxrsInvocationInfo>();

    private JaxrsInvocationInfoMgr() {
    }

    public static JaxrsInvocationInfo getOrCreateInvocationInfo() {
        JaxrsInvocationInfo info = CURRENT.get();
        if (info == null) {
            info = new JaxrsInvocationInfo();
            CURRENT.set(info);
        }
        return info;
    }

    public static JaxrsInvocationInfo getInvocationInfo() {
        return CURRENT.get();
    }

    public static boolean invocationInfoExists() {
        return CURRENT.get() != null;
    }

    public static void removeInvocationInfo() {
        CURRENT.remove();
    }

    public static JaxrsInvocationInfo getCachedInvocationInfo() {
        return CACHED.get();
    }

    /** keeps the given observation; returns the one kept before */
    public static JaxrsInvocationInfo putCachedInvocationInfo(JaxrsInvocationInfo info) {
        JaxrsInvocationInfo previous = CACHED.get();
        CACHED.set(info);
        return previous;
    }

    public static void clearCachedInvocationInfo() {
        CACHED.remove();
    }
}
