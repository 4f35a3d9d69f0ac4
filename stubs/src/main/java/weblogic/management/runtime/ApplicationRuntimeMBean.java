/*
 * Stand-in for WebLogic's runtime view of a deployed application (weblogic.management.runtime.ApplicationRuntimeMBean).
 */
package weblogic.management.runtime;

public interface ApplicationRuntimeMBean {
    String getApplicationName();

    ComponentRuntimeMBean[] getComponentRuntimes();
}
