package oracle.apmaas.agent.probe.jaxrs.action.weblogic;

import javax.servlet.http.HttpServletRequest;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.shared.system.extractor.ContainerHttpExtractor;

public class WeblogicJerseyExtractor
{
  /**
   * Extract deployment information from {@link HttpServletRequest}
   * 
   * @param info invocation info to fill
   * @param request the servlet request, may be null
   */
  public static void extractDeploymentInfo(InvocationInfo info, HttpServletRequest request)
  {
    ContainerHttpExtractor.extractDeploymentInfo(request, ((request == null) ? null : request.getContextPath()), info);

    if (info.deploymentName == null || info.deploymentName.length() == 0)
    {
      info.deploymentName = "(no deployment)";
      info.deploymentFileName = "(no deployment)";
      info.additionalDeploymentInfo = "(no deployment)";
    }
  }
}
