package oracle.apmaas.agent.probe.ejb.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * What the EJB client actions hand each other on the current thread.
 */
public class EJBActionContext {
    private static final ThreadLocal<Class> SESSION_BEAN_3X_BUSINESS_INTF = new ThreadLocal<Class>();
    private static final ThreadLocal<InvocationInfo> CLUSTER_STUB = new ThreadLocal<InvocationInfo>();

    /** the business interface of the EJB 3 proxy being called */
    public static void setSessionBean3xBusinessIntf(Class businessInterface) {
        SESSION_BEAN_3X_BUSINESS_INTF.set(businessInterface);
    }

    /** takes the business interface recorded for the current call: it is handed out once */
    public static Class getSessionBean3xBusinessIntf() {
        Class businessInterface = SESSION_BEAN_3X_BUSINESS_INTF.get();
        SESSION_BEAN_3X_BUSINESS_INTF.remove();
        return businessInterface;
    }

    /** the observation of the clustered stub call in progress, or null */
    public static InvocationInfo getClusterStubTL() {
        return CLUSTER_STUB.get();
    }
}
