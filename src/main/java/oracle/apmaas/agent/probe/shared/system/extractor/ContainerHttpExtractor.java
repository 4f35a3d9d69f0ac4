package oracle.apmaas.agent.probe.shared.system.extractor;

import javax.servlet.http.HttpServletRequest;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;

/**
 * Deployment and operation info of an HTTP request, for the server in use: through the extractor
 * registered for it, else through the generic one.
 */
public class ContainerHttpExtractor {

    static final String GENERIC = "oracle.apmaas.agent.probe.shared.runtime.extractor.GenericHttpExtractor";

    static HttpExtractor extractor() {
        Object registered = AgentClassLoader.getExtractor();
        return registered instanceof HttpExtractor ? (HttpExtractor) registered : (HttpExtractor) AgentClassLoader.getObjectInstance(GENERIC);
    }

    /** the web application of the request: its name, archive and context path */
    public static void extractDeploymentInfo(HttpServletRequest request, String contextPath, InvocationInfo info) {
        extractor().extractDeploymentInfo(request, contextPath, info);
    }

    /** the application name and context from the context path ("" is the ROOT application) */
    public static void extractFromContextPath(String contextPath, InvocationInfo info) {
        extractor().extractFromContextPath(contextPath, info);
    }

    /** the archive name: the last element of the deployment's file path, or the application name */
    public static void parseFilePath(InvocationInfo info, String contextPath) {
        extractor().parseFilePath(info, contextPath);
    }

    /** the operation name from the request's URL */
    public static void extractOperationName(HttpServletRequest request, InvocationInfo info) {
        extractor().extractOperationName(request, info);
    }

    public static int extractResponseStatusCode(ServletInvocationInfo info) {
        return extractor().extractResponseStatusCode(info);
    }

    /** false if the requests of the servlet called are not to be observed */
    public static boolean extractServletFwk(ServletInvocationInfo info, String containerVersion) {
        return extractor().extractServletFwk(info, containerVersion);
    }
}
