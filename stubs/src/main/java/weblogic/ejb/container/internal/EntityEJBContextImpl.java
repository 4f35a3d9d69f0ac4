/*
 * Stand-in for WebLogic's entity bean context.
 */
package weblogic.ejb.container.internal;

import weblogic.ejb.container.interfaces.BeanManager;

public class EntityEJBContextImpl extends BaseEJBContext {
    public EntityEJBContextImpl(BeanManager beanManager) {
        super(beanManager);
    }
}
