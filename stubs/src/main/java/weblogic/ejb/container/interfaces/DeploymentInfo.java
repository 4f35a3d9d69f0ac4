/*
 * Stand-in for WebLogic's deployment of an EJB module: its application, module and jar file.
 */
package weblogic.ejb.container.interfaces;

public interface DeploymentInfo {
    String getApplicationName();

    String getJarFileName();

    String getModuleURI();
}
