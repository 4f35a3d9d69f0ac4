/*
 * Fills an InvocationInfo's deployment fields from an Apache CXF exchange: the servlet request
 * stored under the in-message's HTTP.REQUEST key goes to ContainerHttpExtractor, or, when there is
 * no in-message, each field gets the NO_DEPLOYMENT marker.
 */
package oracle.apmaas.agent.probe.jaxrs.action.tomcat;

import javax.servlet.http.HttpServletRequest;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.shared.system.extractor.ContainerHttpExtractor;

import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;

public class TomcatApacheCXFExtractor {
  static public String NO_DEPLOYMENT = "(no deployment)";
  
  static public void extractDeploymentInfo(InvocationInfo info, Exchange exchange){
    Message message = exchange.getInMessage();
    if(message != null){
      HttpServletRequest request = (HttpServletRequest) exchange.getInMessage().get("HTTP.REQUEST");
      // A missing request is still passed on, with a null context path, so the container extractor
      // decides what to fill in.
      ContainerHttpExtractor.extractDeploymentInfo(request, request == null ? null : request.getContextPath(), info);
    }else{
      info.deploymentName = NO_DEPLOYMENT;
      info.deploymentFileName = NO_DEPLOYMENT;
      info.additionalDeploymentInfo = NO_DEPLOYMENT;
    }
  }
}
