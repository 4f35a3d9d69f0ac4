/*
 * Stand-in for WebLogic's EJB bean manager: the container part that runs the instances of one bean.
 */
package weblogic.ejb.container.interfaces;

public interface BeanManager {
    BeanInfo getBeanInfo();
}
