/*
 * Stand-in for the interface that WebLogic's EJB compiler adds to the generated subclass of each bean
 * class: it gives the bean's container context.
 */
package weblogic.ejb.container.interfaces;

import javax.ejb.EJBContext;

public interface WLEnterpriseBean {
    EJBContext __WL_getEJBContext();
}
