package oracle.apmaas.agent.probe.servlet.action.accessors;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.probe.servlet.system.IHttpObjectsAccessor;

/**
 * Class for accessing the ServletRequest and ServletResponse.
 * All code for accessing servlet entities, should be placed here, so that ServletAccessor class will have access
 * to single server facade class to retrieve information.
 */
public class HttpObjectsAccessor implements IHttpObjectsAccessor {
    /**
     * Logger shared by every instance; the FINER guards below keep message strings from being
     * built when that level is off.
     */
    private static final Logger logger = Trace.getLogger(Trace.FunctionalArea.PROCESSING, Trace.Technology.SERVLET);

    private ServletRequest request = null;
    private ServletResponse response = null;

    /**
     * Computed once when the class loads and shared by all instances, so the answer reflects the
     * servlet API this class was linked against.
     */
    private static boolean isServlet30;

    static {
        isServlet30 = true;
        // Servlet 3.0 support - check if the interface HttpServletResponse has the getStatus() function.
        // if it has, we are running servlet 3.0 and above, else servlet2.5 and below.
        try {
            // On an older API a missing getStatus() shows up as NoSuchMethodException, which the
            // catch below turns into false.
            if (HttpServletResponse.class.getDeclaredMethod("getStatus") != null) {
                isServlet30 = true;
            } else {
                isServlet30 = false;
            }
        } catch (NoSuchMethodException exc) {
            isServlet30 = false;
        }
    }

    /**
     * You can't create HttpServletRequest and HttpServletResponse object so in case they are not of class type
     * HttpServletResponse but of type Response and Request, we will not be able to make use of these objects,
     * and then variables are set to null
     */
    private HttpServletRequest httpServletRequest = null;
    private HttpServletResponse httpServletResponse = null;

    /**
     * The typed fields stay null when the container passes non-HTTP request or response objects,
     * so every HTTP accessor and getter here can return null.
     */
    public HttpObjectsAccessor(ServletRequest req, ServletResponse res) {
        this.request = req;
        this.response = res;
        if (this.request instanceof HttpServletRequest) {
            this.httpServletRequest = (HttpServletRequest) this.request;

        }
        if (this.response instanceof HttpServletResponse) {
            this.httpServletResponse = (HttpServletResponse) this.response;
        }
    }

    /**
     * Get the response status, if its servlet3.0, else return -1
     */
    public int responseGetStatus() {
        // -1 means unknown: the response is not HTTP, or the API predates getStatus(), where
        // calling it would fail with NoSuchMethodError.
        int status = -1;
        if (this.httpServletResponse != null && isServlet30) {
            status = this.httpServletResponse.getStatus();
        }
        return status;
    }

    /**
     * The request's servlet context, if servlet3.0, else through the request's session, if it has one
     */
    private ServletContext requestGetServletContext() {
        // ServletRequest.getServletContext() exists only from 3.0 on; it uses the plain request,
        // so request must be non-null here.
        if (isServlet30) {
            return request.getServletContext();
        }
        // getSession(false) never creates a session, so a request without one yields a null
        // context instead of a new session.
        HttpSession session = this.httpServletRequest != null ? this.httpServletRequest.getSession(false) : null;
        return session != null ? session.getServletContext() : null;
    }

    /**
     * Request getInitParameter - get getServletContext().getInitParameter(parameterName)
     */
    public String requestGetInitParameter(String parameterName) {
        // Null when no context can be reached or the parameter is not defined.
        ServletContext servletContext = requestGetServletContext();
        String parameterValue = null;
        if (servletContext != null) {
            parameterValue = servletContext.getInitParameter(parameterName);
        }
        return parameterValue;
    }

    /**
     * Request getParameterMap - access the request parameter map
     */
    public Map requestGetParameterMap() {
        // Unlike the header methods, this has no null guard, so it relies on a non-null request.
        return request.getParameterMap();
    }

    /**
     * Request getHeader - access the request HTTP header
     *
     * @param name - the HTTP header name
     */
    public String requestGetHeader(String name) {
        // Returns null for non-HTTP requests, which callers must handle.
        if (this.httpServletRequest != null) {
            return this.httpServletRequest.getHeader(name);
        }
        return null;
    }

    /**
     * Request getHeaders - access the request HTTP header
     *
     * @param name - the HTTP header name
     */
    public Enumeration requestGetHeaders(String name) {
        // Returns null for non-HTTP requests, which callers must handle.
        if (this.httpServletRequest != null) {
            return this.httpServletRequest.getHeaders(name);
        }
        return null;
    }

    /**
     * Discover the deployment name
     */
    public String getDeploymentFileName() {
        String deploymentFileName = null;
        ServletContext servletContext = requestGetServletContext();

        if (servletContext != null) {
            // First, try to obtain deployment name from getRealPath. If this name is not available,
            // try getting the name from the javax.servlet.context.tempdir attribute.
            // if there is any exception, it just does debug logging
            String realPath = servletContext.getRealPath("/");
            // For a real path such as "/srv/apps/shop.war", File.getName() gives "shop.war".
            if (realPath != null && realPath.contains(".war")) {
                try {
                    deploymentFileName = new File(realPath).getName();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Exception caught while getting deployment file name for " + realPath + ":" + e);
                    }
                }
            }
            else {
                // Possible in case of EAR packaged WAR, e.g.
                // $wls_home/user_projects/domains/base_domain/servers/AdminServer/tmp/_WL_user/adminconsole/
                // dzm2jd/APP-INF/lib/webapp.jar
                Object dirAttribute = servletContext.getAttribute("javax.servlet.context.tempdir");
                // Reached also when getRealPath returns null, as it can for an unexploded archive.
                if (dirAttribute != null) {
                    String realDeploymentPath =  dirAttribute.toString();
                    if (realDeploymentPath != null && realDeploymentPath.contains(".war")) {
                        try {
                            deploymentFileName = new File(realDeploymentPath).getName();
                        } catch (Exception e) {
                            if (logger.isLoggable(Level.FINER)) {
                                logger.finer("Exception caught while getting deployment file name for " +
                                        realDeploymentPath + ":" + e);
                            }
                        }
                    }
                }
            }
        }
        return deploymentFileName;
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    public HttpServletRequest getHttpServletRequest() {
        return this.httpServletRequest;
    }

    public HttpServletResponse getHttpServletResponse() {
        return this.httpServletResponse;
    }

    /**
     * Static flag, so it gives the same value for every instance.
     */
    @Override
    public boolean isServlet30() {
        return isServlet30;
    }

}
