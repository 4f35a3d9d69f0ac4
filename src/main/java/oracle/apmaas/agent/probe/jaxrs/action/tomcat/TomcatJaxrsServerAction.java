/*
 * Traces server-side CXF resource method invocations under Tomcat. ServerInvokeAction treats root
 * resources and sub-resources differently. For a root it replaces any leftover per-thread
 * JaxrsInvocationInfo and names the operation. It then reads incoming propagation headers from the
 * servlet request and starts inbound handling, and on exit records faults, writes the operation id
 * and adds response propagation headers. A sub-resource reuses the root's deployment data to open
 * a nested Wire-mode invocation through SharedProcessing. state.context carries either the root
 * info or the InboundOutboundInfo from preProcess to postProcess. ServerClearAction, after its
 * intercepted call, clears the flow context and removes the invocation info so the next request on
 * the thread starts empty.
 */
package oracle.apmaas.agent.probe.jaxrs.action.tomcat;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.jaxrs.action.JaxrsServerAroundActionBase;
import oracle.apmaas.agent.probe.jaxrs.action.utils.JaxrsOperation;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsConstants;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsInvocationInfo;
import oracle.apmaas.agent.probe.shared.action.ActionUtils;
import oracle.apmaas.agent.probe.shared.action.SharedProcessing;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.apache.cxf.jaxrs.model.ClassResourceInfo;
import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;

public class TomcatJaxrsServerAction {

  public static class ServerInvokeAction extends JaxrsServerAroundActionBase {

    @Override
    public InvocationHandler getInvocationHandler() {
      return JaxrsConstants.TOMCAT_HANDLER;
    }

    public void preProcess(LocalHolder holder, APMActionState state) {
      // Parameters are the CXF Exchange, the resource instance and the Method being invoked.
      // Returning early leaves state.context unset, which postProcess treats as nothing to do.
      Exchange exchange = (Exchange)getParam(holder, state, 0);
      Object resourceObject = getParam(holder, state, 1);
      Method targetMethod = (Method)getParam(holder, state, 2);

      // if any of these parameters is null, ignore it.
      if(exchange == null || resourceObject == null || targetMethod == null) {
        return;
      }

      OperationResourceInfo ori = exchange.get(OperationResourceInfo.class);
      if(ori == null) return;

      ClassResourceInfo cri = ori.getClassResourceInfo();
      if(cri == null) return;

      // this is a top level resource service
      if(cri.isRoot()) {
        // Info left from an earlier request on this thread would mix data between requests, so it
        // is discarded before the root creates its own.
        if(invocationInfoExists()) {
          removeInvocationInfo();
          if(LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.log(Level.FINEST, "invocationInfo is not removed for some unknown reason.");
          }
        }

        // set deployment name and file name here.
        JaxrsInvocationInfo rootInfo = getOrCreateInvocationInfo();
        if(rootInfo == null) {
          return;
        }

        TomcatApacheCXFExtractor.extractDeploymentInfo(rootInfo, exchange);
        
        // check whether the target method is overloaded in the resource class
        Class targetResourceClass = resourceObject.getClass();
        Method[] allMethods = targetResourceClass.getMethods();
        // The overload flag goes into buildOperationName so overloaded methods with the same name
        // yield distinct operation names.
        boolean overloadMethod = JaxrsOperation.isOverloadMethod(targetMethod, allMethods);

        // the HTTP method is read from the annotated method, falling back to the target method
        Method annoMethod = ori.getAnnotatedMethod();
        if(annoMethod == null) {
          annoMethod = targetMethod;
        }
        String httpMethod = JaxrsOperation.getHTTPMethod(annoMethod);

        String serviceName = null;
        // A Proxy instance has a generated class name, so the declared service class name is used
        // instead when one exists.
        if(cri.getServiceClass() != null && Proxy.class.isAssignableFrom(targetResourceClass)) {
          // only gets the service interface class name when the target implementation
          // is a Proxy object, which means a Resource service is implementing interface.
          serviceName = cri.getServiceClass().getSimpleName();
        }
        // otherwise fall back to the implementation class name
        if(serviceName == null) {
          serviceName = targetResourceClass.getSimpleName();
        }

        // For an implementation class OrderResource the name starts with "OrderResourceService."
        // followed by the built method part.
        rootInfo.operationName = serviceName + "Service." + JaxrsOperation.buildOperationName(targetMethod, httpMethod, overloadMethod);

        // start to process propagation
        InvocationHandler handler = getInvocationHandler();
        Message message = exchange.getInMessage();

        // if this is a servlet application
        if(message != null) {
          HttpServletRequest request = (HttpServletRequest)message.get("HTTP.REQUEST");

          if(request != null) {
            String oldContextPropagation = request.getHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT");
            String contextPropagation = request.getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");

            // When a request carries both headers, the older JAXRS one wins and the agent header
            // is ignored.
            if(oldContextPropagation != null) {
              handler.setPropagationContextV1(oldContextPropagation);
            }else if(contextPropagation != null) {
              handler.setPropagationContext(contextPropagation);
            }
          }
        }

        // state.context is set only after inbound start succeeds, so postProcess handles root end
        // processing only when start ran.
        handler.handleInboundStart(rootInfo);
        // This keeps a copy of the first JaxrsInvocationInfo.
        state.context = rootInfo;
      } else {
        // A sub-resource needs the root's info for deployment data, so it is skipped when no root
        // is being traced.
        if(!invocationInfoExists()) {
          if(LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.log(Level.FINEST, "root service invocation info does not exists");
          }
          return;
        }

        subServicePreProcess(state, resourceObject, targetMethod);
      }
    }

    public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
      // if it is not set then it indicates there is something wrong happened on previous steps.
      if(state.context == null) {
        return;
      }

      // preProcess sets state.context only after finding the operation and class info, so these
      // lookups are expected to succeed again here.
      Exchange exchange = (Exchange)getParam(holder, state, 0);
      OperationResourceInfo ori = exchange.get(OperationResourceInfo.class);
      ClassResourceInfo cri = ori.getClassResourceInfo();

      if(cri.isRoot()) {
        JaxrsInvocationInfo info = (JaxrsInvocationInfo)state.context;
        if(t != null) {
          info.addFaultContext(t);
        }

        InvocationHandler handler = getInvocationHandler();
        Message message = exchange.getInMessage();
        HttpServletResponse response = null;
        if(message != null) {
          response = (HttpServletResponse)message.get("HTTP.RESPONSE");
         
          // The operation id for this root invocation is passed to ActionUtils together with the
          // servlet response.
          ActionUtils.setResponseHeader(handler.getCurrentOperationId(info), response);
        }
        
        handler.handleInboundEnd(info);
       
        // The response context is read after handleInboundEnd has run for this invocation.
        String responsePropContext = handler.getResponsePropagationContext();
        if(responsePropContext != null && response != null) {
          // The same value is written under both names, so callers reading either header receive
          // it. The client action checks the JAXRS name first.
          response.addHeader("X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT", responsePropContext);
          response.addHeader("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT", responsePropContext);
        }
      } else {
        subServicePostProcess(state, t);
      }
    }

    protected void subServicePreProcess(APMActionState state, Object resourceObject, Method targetMethod) {
      // This JaxrsInvocationInfo holds only deployment information.
      JaxrsInvocationInfo rootInfo = getOrCreateInvocationInfo();

      InvocationInfo subInfo = new InvocationInfo(OperationGenre.JAXRS);
      // Wire mode marks the nested resource call, distinct from the Inbound root and Outbound
      // client calls.
      subInfo.processingMode = ProcessingMode.Wire;
      subInfo.deploymentFileName = rootInfo.deploymentFileName;
      subInfo.deploymentName = rootInfo.deploymentName;
      subInfo.additionalDeploymentInfo = rootInfo.additionalDeploymentInfo;

      Class targetResourceClass = resourceObject.getClass();
      String serviceName = targetResourceClass.getSimpleName();
      // Unlike the root, the name uses the plain method name and the implementation class, with no
      // HTTP method or overload handling.
      subInfo.operationName = serviceName + "Service." + targetMethod.getName();

      InvocationHandler handler = getInvocationHandler();
      // state.context is replaced by the InboundOutboundInfo, which subServicePostProcess passes
      // back to SharedProcessing to close the nested call.
      state.context = SharedProcessing.handleOutboundInboundStart(handler, subInfo);
    }

    protected void subServicePostProcess(APMActionState state, Throwable t) {
      SharedProcessing.InboundOutboundInfo info = (SharedProcessing.InboundOutboundInfo)state.context;

      InvocationHandler handler = getInvocationHandler();
      SharedProcessing.handleOutboundInboundEnd(handler, info, t);
    }
  }

  /**
   * Clears the flow context and the current invocation info after the call.
   */
  public static class ServerClearAction extends JaxrsServerAroundActionBase {
    @Override
    public InvocationHandler getInvocationHandler() {
      return JaxrsConstants.TOMCAT_HANDLER;
    }

    /**
     * Nothing is done before the call; all cleanup happens after it returns.
     */
    public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
    }

    public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
      InvocationHandler handler = getInvocationHandler();
      handler.clearFlowContext(null);
      // Removing the info after clearing the flow context lets the next root invocation on this
      // thread create fresh state.
      removeInvocationInfo();
    }
  }
}
