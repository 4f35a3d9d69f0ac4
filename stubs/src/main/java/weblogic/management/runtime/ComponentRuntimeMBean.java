/*
 * Stand-in for WebLogic's runtime view of a module of an application (weblogic.management.runtime.ComponentRuntimeMBean).
 */
package weblogic.management.runtime;

public interface ComponentRuntimeMBean {
    String getName();
}
