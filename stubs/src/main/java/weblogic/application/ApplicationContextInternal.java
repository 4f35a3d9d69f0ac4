/*
 * Stand-in for WebLogic's application context (weblogic.application.ApplicationContextInternal).
 */
package weblogic.application;

import weblogic.management.runtime.ApplicationRuntimeMBean;

public interface ApplicationContextInternal {
    String getApplicationFileName();

    ApplicationRuntimeMBean getRuntime();
}
