package oracle.apmaas.agent.probe.shared.system.extractor;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;

/**
 * Reads the deployment, operation name and status of an HTTP request for the server in use.
 */
public interface HttpExtractor {

    /** the web application of the request: its name, archive and context path */
    void extractDeploymentInfo(Object request, String contextPath, InvocationInfo info);

    /** the application name and context from the context path */
    void extractFromContextPath(String contextPath, InvocationInfo info);

    /** the archive name from the deployment's file path */
    void parseFilePath(InvocationInfo info, String contextPath);

    /** fills the deployment values left empty */
    void checkForEmptyValues(InvocationInfo info);

    void extractOperationName(Object request, InvocationInfo info);

    /** the response's HTTP status, or -1 when it can't be read */
    int extractResponseStatusCode(ServletInvocationInfo info);

    /** finds the servlet serving the request; false if its requests are not to be observed */
    boolean extractServletFwk(ServletInvocationInfo info, String containerVersion);
}
