package oracle.apmaas.agent.probe.servlet.system;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;

/**
 * An HTTP request served by a servlet: an inbound observation.
 */
public class ServletInvocationInfo extends InvocationInfo {

    public ServletRequest servletRequest;
    public ServletResponse servletResponse;
    /** the server's own response object behind the servlet response, if known */
    public Object unwrappedResponse;
    public Object servlet;
    public String servletClassName;
    public IHttpObjectsAccessor httpObjectsAccessor;

    public String contextPath;
    public String requestURI;
    public String queryString;
    public String servletPath;
    public String pathInfo;
    public String httpMethod;
    public boolean isHttpServlet;

    public String frameworkName;
    public boolean acquiredPropagationContext;
    public boolean processedStart;
    public boolean shouldSkip;
    public boolean invalidUrl;
    /** the response is completed by another thread (asynchronous request) */
    public boolean responseInDiffThread;
    public Throwable unhandledThrowable;
    public Map<String, Map<String, String>> additionalInstanceInfo;

    public boolean adfParameterPresent;
    public Throwable adfUnhandledThrowable;
    public List<?> adfThrowablesList;
    public boolean shouldGetUserActivityInfo;
    public String userActivityInfo;
    public Object parsedUserActivityInfo;

    public ServletInvocationInfo() {
        super(OperationGenre.SERVLET);
        processingMode = ProcessingMode.Inbound;
    }
}
