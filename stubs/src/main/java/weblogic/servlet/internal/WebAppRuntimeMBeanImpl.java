/*
 * Stand-in for WebLogic's runtime bean of a web application module (weblogic.servlet.internal.WebAppRuntimeMBeanImpl).
 */
package weblogic.servlet.internal;

import weblogic.management.runtime.ComponentRuntimeMBean;
import weblogic.management.runtime.RuntimeMBeanDelegate;

public class WebAppRuntimeMBeanImpl extends RuntimeMBeanDelegate implements ComponentRuntimeMBean {
    private final String componentName;
    private final String contextRoot;

    public WebAppRuntimeMBeanImpl(String name, String type, String componentName, String contextRoot) {
        super(name, type);
        this.componentName = componentName;
        this.contextRoot = contextRoot;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getContextRoot() {
        return contextRoot;
    }
}
