/*
 * Stand-in for WebLogic's session bean context: it knows the business interface through which the
 * current call came in, as the container sets it for each call.
 */
package weblogic.ejb.container.internal;

import weblogic.ejb.container.interfaces.BeanManager;

public class SessionEJBContextImpl extends BaseEJBContext {
    private Class invokedBusinessInterface;

    public SessionEJBContextImpl(BeanManager beanManager) {
        super(beanManager);
    }

    public void setInvokedBusinessInterface(Class invokedBusinessInterface) {
        this.invokedBusinessInterface = invokedBusinessInterface;
    }

    public Class getInvokedBusinessInterface() throws IllegalStateException {
        if (invokedBusinessInterface == null) {
            throw new IllegalStateException("not invoked through a business interface");
        }
        return invokedBusinessInterface;
    }
}
