/*
 * Records JAX-WS server calls on JBoss as inbound JAXWS transactions. needToProcess decides
 * whether a call is tracked. populateInvocationInfoStart builds an InvocationInfo named
 * "service.operation", fills in deployment details and the one-way flag, and stores it in
 * invocationInfoLocal. postProcess clears that holder before handing off to the parent action.
 * Trace context is read from request headers, and the response context is written back, through
 * the servlet request and response kept in servletSavedInfoLocal.
 */
package oracle.apmaas.agent.probe.jaxws.action;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.servlet.http.HttpServletResponse;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.agent.instrumentation.util.StringUtil;
import oracle.apmaas.agent.probe.jaxws.system.JaxWsConstants;
import oracle.apmaas.agent.probe.jdbc.action.was.WasJdbcDeploymentExtractor;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletSavedInfo;
import oracle.apmaas.agent.probe.shared.action.DataReportingAction;
import oracle.apmaas.agent.probe.shared.action.GenericDeploymentExtractor;
import oracle.apmaas.agent.probe.shared.action.jboss.JbossDeploymentExtractor;
import oracle.apmaas.agent.probe.shared.system.extractor.ThreadContextExtractor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class GenericJaxwsServerAction {
    
  public static class JaxwsObjectCallAction extends DataReportingAction implements JaxWsConstants {

    void setOperationName(Class<?> serviceClass, Method serviceMethod, InvocationInfo info) {
      String serviceName = null;
      String operationName = null;
      // try to get service name from @WebService
      WebService ws = serviceClass.getAnnotation(WebService.class);
      if (ws != null) {
        serviceName = ws.serviceName();
      }
      // fall back to service class name
      if (StringUtil.isEmpty(serviceName)) {
        // Used when there is no @WebService annotation or its serviceName is empty, which is the
        // annotation's default.
        serviceName = serviceClass.getSimpleName() + "Service";
      }
      // try to get operation name @WebMethod
      WebMethod wm = serviceMethod.getAnnotation(WebMethod.class);
      if (wm != null) {
        operationName = wm.operationName();
      }
      // fall back to method name
      if (StringUtil.isEmpty(operationName)) {
        operationName = serviceMethod.getName();
      }
      // use combination of service name and operation name for report transaction
      info.operationName = serviceName + "." + operationName;

    }

    @Override
    protected boolean needToProcess(LocalHolder holder, APMActionState state) {
      // This action tracks JAX-WS calls only when the agent runs on JBoss.
      if (!PropertiesUtil.isJboss) {
        return false;
      }
      // A value already in the holder means an outer call is being tracked, so a nested call is
      // not recorded a second time.
      if (invocationInfoLocal.get() != null) {
        return false;
      }
      Class<?> serviceClass = getTargetClass(holder);
      Method serviceMethod = getTargetMethod(holder);
      // Without a resolvable class and method, no name can be built, so the call is skipped.
      if (serviceClass == null || serviceMethod == null) {
        return false;
      }
      WebMethod wm = serviceMethod.getAnnotation(WebMethod.class);
      // Methods marked @WebMethod(exclude = true) are not web operations, so they are not
      // reported.
      if (wm != null && wm.exclude()) {
        return false;
      }
      return true;
    }

    @Override
    protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state) {
      Class<?> serviceClass = getTargetClass(holder);
      Method serviceMethod = getTargetMethod(holder);
      InvocationInfo info = new InvocationInfo(OperationGenre.JAXWS);
      setOperationName(serviceClass, serviceMethod, info);
      extractDeploymentInfo(info);
      Oneway oneway = serviceMethod.getAnnotation(Oneway.class);
      // @Oneway operations send no reply, so they are marked asynchronous.
      if (oneway != null) {
        info.isAsynchronousCall = true;
      }
      // Stored so that needToProcess rejects nested calls until postProcess removes it.
      invocationInfoLocal.set(info);
      return info;
    }

    @Override
    public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
      // Cleared before the parent's postProcess runs, so the holder is empty even if that call
      // throws.
      invocationInfoLocal.remove();
      super.postProcess(holder, state, t);
    }
    
    @Override
    protected void injectResponsePropagationContext(InvocationInfo invocationInfo, String propagationContext) {

      // A null context adds no header; so does a missing saved servlet or response.
      if (propagationContext != null) {
        ServletSavedInfo servletSavedInfo = ServletConstants.servletSavedInfoLocal.get();
        if (servletSavedInfo != null) {
          HttpServletResponse response = servletSavedInfo.servletResponse;
          if (response != null) {
            // add the response context header
            response.addHeader("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT", propagationContext);
          }
        }
      }
    }

   @Override
    protected String collectPropagationContextV1(InvocationInfo invocationInfo) {
      // Returns null when no servlet request was saved for this call.
      ServletSavedInfo servletSavedInfo = ServletConstants.servletSavedInfoLocal.get();
      if (servletSavedInfo != null && servletSavedInfo.servletRequest != null) {
        return servletSavedInfo.servletRequest.getHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
      }
      return null;
    }

	@Override
    protected String collectPropagationContext(InvocationInfo invocationInfo) {
      ServletSavedInfo servletSavedInfo = ServletConstants.servletSavedInfoLocal.get();
      if (servletSavedInfo != null && servletSavedInfo.servletRequest != null) {
        // Reads a different header from collectPropagationContextV1.
        return servletSavedInfo.servletRequest.getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");
      }
      return null;
    }

    @Override
    protected ProcessingMode getProcessingMode() {
      // Inbound because these calls arrive at the server.
      return ProcessingMode.Inbound;
    }

    @Override
    protected InvocationHandler getHandler() {
      return HANDLER;
    }

    @Override
    protected Logger getLogger() {
      return LOGGER;
    }

    public EntryPoint getEntryPoint() {
      return EntryPoint.JAXWS;
    }
  }

  /**
   * Fills deployment details only when none are set yet. When the WebLogic and Tomcat flags are
   * clear, it picks the extractor for the detected server and falls back to the generic one.
   */
  private static void extractDeploymentInfo(InvocationInfo info) {
    // Weblogic and Tomcat are skipped here; other servers use their own deployment extractor
    if (info.deploymentName == null && !PropertiesUtil.isWeblogic && !PropertiesUtil.isTomcat) {
      if (PropertiesUtil.isJboss) {
        JbossDeploymentExtractor.extract(info);
      } else if (PropertiesUtil.isWebsphere) {
        WasJdbcDeploymentExtractor.extract(info);
      } else if (PropertiesUtil.isJetty) {
        // The cast requires the extractor from AgentClassLoader to be a ThreadContextExtractor;
        // any other type throws ClassCastException.
        ThreadContextExtractor extractor = (ThreadContextExtractor) AgentClassLoader.getExtractor();
        extractor.extractThreadContextDeploymentInfo(info);
      } else {
        GenericDeploymentExtractor.extract(info);
      }
    }
  }
}
