// Stand-in for WebLogic's weblogic.servlet.internal.TailFilter (the last link of a filter chain): calls the
// servlet of its stub.
package weblogic.servlet.internal;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class TailFilter implements Filter {
    private final ServletStubImpl servletStub;

    public TailFilter(ServletStubImpl servletStub) {
        this.servletStub = servletStub;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        servletStub.getServlet().service(request, response);
    }
}
