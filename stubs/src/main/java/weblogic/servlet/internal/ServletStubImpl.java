// Stand-in for WebLogic's weblogic.servlet.internal.ServletStubImpl (a servlet of a web application):
// holds the servlet's class name and, once made, the servlet.
package weblogic.servlet.internal;

import javax.servlet.Servlet;

public class ServletStubImpl {
    private final String className;
    private Servlet servlet;

    public ServletStubImpl(String className, Servlet servlet) {
        this.className = className;
        this.servlet = servlet;
    }

    public String getClassName() {
        return className;
    }

    Servlet getServlet() {
        return servlet;
    }
}
