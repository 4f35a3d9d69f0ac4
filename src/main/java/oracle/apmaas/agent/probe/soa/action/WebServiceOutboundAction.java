/*
 * Describes outbound SOAP web service calls and carries trace context onto them. getBasicInfo
 * reads the address, service QName, request message and request context from the intercepted
 * parameters and chooses one of two paths. For an external binding component, the names come from
 * the WsBindingModel found in the request context and the call is not a callback. For any other
 * target, the call is treated as a callback with no composite DN. populateInvocationInfo then
 * parses the address into host, port and display operation name. The inject methods add
 * propagation headers to the outgoing message's MIME headers.
 */
package oracle.apmaas.agent.probe.soa.action;

import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;

import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.SoaHandlerUtils;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.agent.probe.soa.system.info.ModelInfo;
import oracle.fabric.composite.model.CompositeConfigModel;
import oracle.fabric.composite.model.WsBindingModel;
import oracle.integration.platform.blocks.soap.SoapUtils;
import oracle.integration.platform.blocks.soap.WebServiceExternalBindingComponent;

public class WebServiceOutboundAction extends SoaBaseAction {

  @Override
  public ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
    return ProcessingMode.Outbound;
  }

  @Override
  protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {
    String address = (String) instrumentationInfo.params[0];
    QName serviceQName = (QName) instrumentationInfo.params[1];
    SOAPMessage requestMessage = (SOAPMessage) instrumentationInfo.params[3];
    Boolean oneWay = (Boolean) instrumentationInfo.params[4];
    Map<String, Object> dispatchRequestContext = (Map)instrumentationInfo.params[5];

    if (instrumentationInfo.targetObject instanceof WebServiceExternalBindingComponent) {
      // The binding model must be present under this request-context key; if it is missing or of
      // another type, a RuntimeException naming the address stops processing.
      Object subj = dispatchRequestContext.get("oracle.jaxws.dispatch.policy.subject");

      if (subj == null ||
          !(subj instanceof WsBindingModel)) {
        throw new RuntimeException("WsBindingModel not found [model="+subj+"][address="+address+"]");
      }
      WsBindingModel wsBindingModel = (WsBindingModel) subj;
      CompositeConfigModel compositeConfigModel = wsBindingModel.getParent().getConfigComposite();

      String operationName;
      try {
        // Resolves the operation from the WSDL service and port, falls back to the local name of
        // the body's first child, and uses "unknown" if either lookup throws.
        operationName = SoapUtils.determineOperationNameFromMessage(wsBindingModel.getWSDLDefinition(),
                                                                  wsBindingModel.getServiceQName(),
                                                                  wsBindingModel.getPortQName(), requestMessage);
        if (operationName == null)
          operationName = oracle.j2ee.ws.common.soap.SoapUtils.getSOAPBodyFirstChildQName(requestMessage).getLocalPart();
      } catch (Exception e) {
        operationName = "unknown";
      }
      
      BasicInfo basicInfo = new BasicInfo();
      basicInfo.compositeDN = compositeConfigModel.getDN();
      basicInfo.targetName = serviceQName.getLocalPart();
      basicInfo.operationName = operationName;
      basicInfo.isCallback = false;
      
      return basicInfo;
      
    } else {
      String operationName;
      try {
        operationName = oracle.j2ee.ws.common.soap.SoapUtils.getSOAPBodyFirstChildQName(requestMessage).getLocalPart();
      } catch (Exception e) {
        operationName = "unknown";
      }
      
      String[] strings = address.split("/");
      String serviceName = strings[strings.length-1];

      BasicInfo basicInfo = new BasicInfo();
      basicInfo.compositeDN = null;
      basicInfo.targetName = serviceName;
      basicInfo.operationName = operationName;
      basicInfo.isCallback = true;
      
      return basicInfo;
      
    }
    
  }

  @Override
  protected String getOperationGenre(InstrumentationInfo instrumentationInfo, BasicInfo basicInfo, ModelInfo modelInfo) {
    return OperationGenreLookup.getOperationType("binding.ws");
  }

  @Override
  protected void populateInvocationInfo(SoaInvocationInfo iInfo) {
    String rawTargetUrl = (String)iInfo.instrumentationInfo.params[0];
    String urlPath;
    try {
      // Canonicalizes through the invocation handler, which must be a SoaHandlerUtils for the cast
      // to succeed.
      String targetUrl = ((SoaHandlerUtils)getInvocationHandler()).canonicalize(rawTargetUrl);
      URL url = new URL(targetUrl);
      urlPath = url.getPath();
      iInfo.targetHost = url.getHost();
      // URL.getPort returns -1 when the address has no explicit port, so targetPort becomes "-1"
      // in that case.
      iInfo.targetPort = String.valueOf(url.getPort());
    } catch (Exception e) {
      // Any failure, from canonicalizing, a malformed URL or the cast, becomes a RuntimeException
      // that carries the raw address.
      throw new RuntimeException("Unable to get host and port from url [url="+rawTargetUrl+"]");
    }
    if (iInfo.basicInfo.isCallback) {
      // Callbacks have no composite-level target name, so the endpoint is used instead: host "h",
      // port 8001, path "/ctx/Svc" and operation "process" give "h:8001/ctx/Svc.process".
      iInfo.operationName = iInfo.targetHost+":"+iInfo.targetPort+urlPath+"."+iInfo.basicInfo.operationName;
    } else {
      // Example: target "OrderService" and operation "submit" give "OrderService.submit".
      iInfo.operationName = iInfo.basicInfo.targetName+"."+iInfo.basicInfo.operationName;
    }
  }

  @Override
  protected String injectPropagationContext(SoaInvocationInfo iInfo, String propagationContext) {
    SOAPMessage soapMessage = (SOAPMessage)iInfo.instrumentationInfo.params[3];
    // If the message is null, no header is added; the method returns null either way.
    if (soapMessage != null) {
      soapMessage.getMimeHeaders().addHeader("X-ORACLE-APMAAS-AGENT-CONTEXT", propagationContext);
    }
    return null;
  }

  @Override
  protected String injectPropagationContextV1(SoaInvocationInfo iInfo, String propagationContext) {
    SOAPMessage soapMessage = (SOAPMessage)iInfo.instrumentationInfo.params[3];
    if (soapMessage != null) {
      soapMessage.getMimeHeaders().addHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT", propagationContext);
    }
    return null;
  }

}
