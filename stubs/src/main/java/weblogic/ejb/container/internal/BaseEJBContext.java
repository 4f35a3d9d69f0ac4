/*
 * Stand-in for the base of WebLogic's EJB contexts: the context of a bean instance, bound to the bean
 * manager that runs it. Only the bean manager, the rollback flag and the context data are kept; the
 * container services are not part of the stand-in.
 */
package weblogic.ejb.container.internal;

import java.security.Identity;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;

import weblogic.ejb.container.interfaces.BeanManager;

@SuppressWarnings("deprecation")
public class BaseEJBContext implements EJBContext {
    private final BeanManager beanManager;
    private final Map<String, Object> contextData = new HashMap<String, Object>();
    private boolean rollbackOnly;

    public BaseEJBContext(BeanManager beanManager) {
        this.beanManager = beanManager;
    }

    private static IllegalStateException unavailable() {
        return new IllegalStateException("container service not available");
    }

    public EJBHome getEJBHome() {
        throw unavailable();
    }

    public EJBLocalHome getEJBLocalHome() {
        throw unavailable();
    }

    public Properties getEnvironment() {
        throw unavailable();
    }

    public Identity getCallerIdentity() {
        throw unavailable();
    }

    public Principal getCallerPrincipal() {
        throw unavailable();
    }

    public boolean isCallerInRole(Identity role) {
        throw unavailable();
    }

    public boolean isCallerInRole(String roleName) {
        throw unavailable();
    }

    public UserTransaction getUserTransaction() {
        throw unavailable();
    }

    public void setRollbackOnly() {
        rollbackOnly = true;
    }

    public boolean getRollbackOnly() {
        return rollbackOnly;
    }

    public TimerService getTimerService() {
        throw unavailable();
    }

    public Object lookup(String name) {
        throw unavailable();
    }

    public Map<String, Object> getContextData() {
        return contextData;
    }
}
