// Stand-in for WebLogic's weblogic.servlet.internal.FilterManager: the filters of a web application and
// their mappings, by URL pattern and by servlet name ("*" for all), in the order registered; builds the
// chain of a request.
package weblogic.servlet.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;

public class FilterManager {
    private final WebAppServletContext context;
    private final Map<String, FilterWrapper> filters = new HashMap<String, FilterWrapper>();
    private final ArrayList<FilterInfo> filterPatternList = new ArrayList<FilterInfo>();
    private final ArrayList<FilterInfo> filterServletList = new ArrayList<FilterInfo>();

    /** one mapping: the filter's name and a URL pattern or a servlet name */
    static class FilterInfo {
        private final String filterName;
        private final String target;

        FilterInfo(String filterName, String target) {
            this.filterName = filterName;
            this.target = target;
        }
    }

    public FilterManager(WebAppServletContext context) {
        this.context = context;
    }

    public boolean isFilterRegistered(String name) {
        return filters.containsKey(name);
    }

    @SuppressWarnings("rawtypes")
    void registerFilter(String name, String className, String[] urlPatterns, String[] servletNames, Map initParams,
            String[] dispatchers) {
        filters.put(name, new FilterWrapper(className, context.getServletClassLoader()));
        for (int i = 0; urlPatterns != null && i < urlPatterns.length; i++) {
            filterPatternList.add(new FilterInfo(name, urlPatterns[i]));
        }
        for (int i = 0; servletNames != null && i < servletNames.length; i++) {
            filterServletList.add(new FilterInfo(name, servletNames[i]));
        }
    }

    /** the chain for a request to the path served by the servlet of stub: filters by pattern, then by servlet */
    public FilterChainImpl getFilterChain(ServletStubImpl stub, String path, String servletName, ServletResponse response)
            throws ServletException {
        List<Filter> chain = new ArrayList<Filter>();
        try {
            for (FilterInfo info : filterPatternList) {
                String pattern = info.target;
                if (pattern.equals(path) || pattern.equals("/*")
                        || pattern.endsWith("/*") && path.startsWith(pattern.substring(0, pattern.length() - 1))) {
                    chain.add(filters.get(info.filterName).getFilter());
                }
            }
            for (FilterInfo info : filterServletList) {
                if (info.target.equals("*") || info.target.equals(servletName)) {
                    chain.add(filters.get(info.filterName).getFilter());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
        chain.add(new TailFilter(stub));
        return new FilterChainImpl(chain, response);
    }
}
