// Stand-in for WebLogic's weblogic.servlet.internal.FilterWrapper: one registered filter, its class made
// into an instance with the web application's class loader when first used.
package weblogic.servlet.internal;

import javax.servlet.Filter;

public class FilterWrapper {
    private final String className;
    private final ClassLoader loader;
    private boolean asyncSupported;
    private Filter filter;

    public FilterWrapper(String className, ClassLoader loader) {
        this.className = className;
        this.loader = loader;
    }

    public boolean isAsyncSupported() {
        return asyncSupported;
    }

    synchronized Filter getFilter() throws ReflectiveOperationException {
        if (filter == null) {
            filter = (Filter) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        }
        return filter;
    }
}
