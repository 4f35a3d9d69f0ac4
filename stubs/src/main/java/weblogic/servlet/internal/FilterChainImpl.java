// Stand-in for WebLogic's weblogic.servlet.internal.FilterChainImpl: runs its filters in turn, the last one
// a TailFilter calling the servlet; keeps the response the server made for the request.
package weblogic.servlet.internal;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class FilterChainImpl implements FilterChain {
    private final List<Filter> filters;
    private final ServletResponse origResponse;
    private int next;

    public FilterChainImpl(List<Filter> filters, ServletResponse origResponse) {
        this.filters = filters;
        this.origResponse = origResponse;
    }

    public ServletResponse getOrigResponse() {
        return origResponse;
    }

    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        if (next < filters.size()) {
            filters.get(next++).doFilter(request, response, this);
        }
    }
}
