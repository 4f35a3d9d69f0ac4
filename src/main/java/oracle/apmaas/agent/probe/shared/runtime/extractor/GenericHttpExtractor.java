package oracle.apmaas.agent.probe.shared.runtime.extractor;

import java.util.logging.Level;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.util.StringUtil;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.agent.probe.shared.system.extractor.HttpExtractor;

/**
 * The HTTP extractor for any servlet container, through the servlet API.
 */
public class GenericHttpExtractor implements HttpExtractor {

    static final String NO_DEPLOYMENT = "(no deployment)";

    /** Servlet 3.0 and later: the request knows its servlet context; before, only its session does */
    static final boolean SERVLET_30 = hasRequestServletContext();

    static boolean hasRequestServletContext() {
        try {
            return ServletRequest.class.getMethod("getServletContext") != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public void extractDeploymentInfo(Object request, String contextPath, InvocationInfo info) {
        HttpServletRequest httpRequest = request instanceof HttpServletRequest ? (HttpServletRequest) request : null;
        HttpSession session = httpRequest != null && !SERVLET_30 ? httpRequest.getSession(false) : null;
        ServletContext servletContext = httpRequest == null ? null : SERVLET_30 ? httpRequest.getServletContext() : session != null ? session.getServletContext() : null;
        if (StringUtil.isEmpty(info.deploymentFileName) && servletContext != null) {
            info.deploymentFileName = servletContext.getRealPath("/");
        }
        extractFromContextPath(contextPath, info);
        parseFilePath(info, contextPath);
    }

    /** "" is the ROOT application */
    public void extractFromContextPath(String contextPath, InvocationInfo info) {
        String context = StringUtil.isEmpty(contextPath) ? "/" : contextPath;
        if (StringUtil.isEmpty(info.deploymentName)) {
            info.deploymentName = "/".equals(context) ? "ROOT" : context.substring(context.startsWith("/") ? 1 : 0);
        }
        if (StringUtil.isEmpty(info.additionalDeploymentInfo)) {
            info.additionalDeploymentInfo = context;
        }
    }

    /** the last element of the deployment's file path, or the application name */
    public void parseFilePath(InvocationInfo info, String contextPath) {
        String path = info.deploymentFileName;
        if (StringUtil.isEmpty(path)) {
            if (StringUtil.isEmpty(info.deploymentName)) {
                extractFromContextPath(contextPath, info);
            }
            info.deploymentFileName = info.deploymentName;
            return;
        }
        path = path.replace('\\', '/');
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        info.deploymentFileName = path.substring(path.lastIndexOf('/') + 1);
    }

    public void checkForEmptyValues(InvocationInfo info) {
        if (StringUtil.isEmpty(info.deploymentName)) {
            info.deploymentName = NO_DEPLOYMENT;
        }
        if (StringUtil.isEmpty(info.deploymentFileName)) {
            info.deploymentFileName = NO_DEPLOYMENT;
        }
        if (StringUtil.isEmpty(info.additionalDeploymentInfo)) {
            info.additionalDeploymentInfo = NO_DEPLOYMENT;
        }
    }

    /** the request's URL path, without path parameters such as the session id */
    public void extractOperationName(Object request, InvocationInfo info) {
        if (!(request instanceof HttpServletRequest)) {
            return;
        }
        String path = ((HttpServletRequest) request).getRequestURI();
        if (path != null) {
            int parameters = path.indexOf(';');
            path = parameters >= 0 ? path.substring(0, parameters) : path;
            info.operationName = path.isEmpty() ? "/" : path;
        }
    }

    public int extractResponseStatusCode(ServletInvocationInfo info) {
        Object response = info.unwrappedResponse != null ? info.unwrappedResponse : info.servletResponse;
        try {
            if (response instanceof HttpServletResponse) {
                return ((HttpServletResponse) response).getStatus();
            }
            if (response != null) {
                return (Integer) response.getClass().getMethod("getStatus").invoke(response);
            }
        } catch (Exception e) {
            ServletConstants.LOGGER.log(Level.FINE, "Could not determine the HTTP response code of " + info.operationName, e);
        }
        return -1;
    }

    /** the servlet is the called object when no server action named it; those of the servers' own packages are skipped */
    public boolean extractServletFwk(ServletInvocationInfo info, String containerVersion) {
        if (info.servletClassName == null && info.servlet instanceof Servlet) {
            info.servletClassName = info.servlet.getClass().getName();
        }
        String className = info.servletClassName;
        int dot = className != null ? className.lastIndexOf('.') : -1;
        return dot < 0 || !ServletConstants.excludedPackages.contains(className.substring(0, dot));
    }
}
