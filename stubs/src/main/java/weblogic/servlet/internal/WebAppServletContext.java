// Stand-in for WebLogic's weblogic.servlet.internal.WebAppServletContext (a deployed web application): its
// names, its class loader and its filters.
package weblogic.servlet.internal;

public class WebAppServletContext {
    private final String applicationName;
    private final String appName;
    private final String appDisplayName;
    private final ClassLoader loader;
    private final FilterManager filterManager;

    public WebAppServletContext(String applicationName, String appName, String appDisplayName, ClassLoader loader) {
        this.applicationName = applicationName;
        this.appName = appName;
        this.appDisplayName = appDisplayName;
        this.loader = loader;
        this.filterManager = new FilterManager(this);
    }

    public FilterManager getFilterManager() {
        return filterManager;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDisplayName() {
        return appDisplayName;
    }

    public ClassLoader getServletClassLoader() {
        return loader;
    }
}
