/*
 * Stand-in for WebLogic's description of a deployed bean: its class and its deployment.
 */
package weblogic.ejb.container.interfaces;

public interface BeanInfo {
    Class getBeanClass();

    DeploymentInfo getDeploymentInfo();
}
