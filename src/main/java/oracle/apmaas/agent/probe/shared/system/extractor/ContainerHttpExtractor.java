package oracle.apmaas.agent.probe.shared.system.extractor;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.util.StringUtil;

/**
 * Deployment and operation info of an HTTP request, for the server in use.
 */
public class ContainerHttpExtractor {

    /** the web application of the request: its name, archive and context path */
    public static void extractDeploymentInfo(HttpServletRequest request, String contextPath, InvocationInfo info) {
        ServletContext servletContext = request != null ? request.getServletContext() : null;
        if (StringUtil.isEmpty(info.deploymentFileName) && servletContext != null) {
            info.deploymentFileName = servletContext.getRealPath("/");
        }
        extractFromContextPath(contextPath, info);
        parseFilePath(info, contextPath);
    }

    /** the application name and context from the context path ("" is the ROOT application) */
    public static void extractFromContextPath(String contextPath, InvocationInfo info) {
        String context = StringUtil.isEmpty(contextPath) ? "/" : contextPath;
        if (StringUtil.isEmpty(info.deploymentName)) {
            info.deploymentName = "/".equals(context) ? "ROOT" : context.substring(context.startsWith("/") ? 1 : 0);
        }
        if (StringUtil.isEmpty(info.additionalDeploymentInfo)) {
            info.additionalDeploymentInfo = context;
        }
    }

    /** the archive name: the last element of the deployment's file path, or the application name */
    public static void parseFilePath(InvocationInfo info, String contextPath) {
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
}
