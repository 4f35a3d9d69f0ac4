package oracle.apmaas.agent.probe.osb12c.action;

import com.bea.wli.sb.services.dispatcher.DispatchContext;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb12c.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * It's the based action class for tracking requests among OSB components
 * 
 */
public abstract class OsbRequestAroundAction extends APMAroundAction implements OsbCommonInfo {
  public void preProcess(LocalHolder holder, APMActionState diagnosticActionState) {
    if (!needToProcess(holder, diagnosticActionState)) {
      return;
    }

    IOsbHandlerBase handler = getInvocationHandler();
    if (handler == null) {
      LOGGER.log(Level.SEVERE, "No handler configured for the action class " + this.getClass().getName());
      return;
    }

    initRequest(holder, diagnosticActionState);
    InvocationInfo info;
    try {
      info = populateRequestInvocationInfo(holder, diagnosticActionState);
    } catch (ThreadDeath td) {
      // ThreadDeath must always be rethrown
      throw td;
    } catch (Throwable t) {
      LOGGER.log(Level.WARNING, "Failed to populate invocation info - observation is ignored", t);
      return;
    }

    if (info != null) {
      if (ProcessingMode.Inbound == info.processingMode) {
        // Process the inbound invocation
        handleInboundRequest(info, handler);
        diagnosticActionState.context = info;
      } else if (ProcessingMode.Outbound == info.processingMode) {
        // Process the outbound invocation
        handleOutboundRequest(info, handler);
        // store invocation info as the context
        diagnosticActionState.context = info;
      } else if (ProcessingMode.Wire == info.processingMode) {
        // for wire mode, callback context is outbound invocation info
        handleOutboundRequest(info, handler);
        // construct inbound invocation info
        InvocationInfo inboundInvInfo = copyInvocationInfo(info);
        handleInboundRequest(inboundInvInfo, handler);
        inboundInvInfo.put("PREVIOUS_OUTBOUND_INVOCATION_INFO", info);
        diagnosticActionState.context = inboundInvInfo;

        if (needsClientOutbound(info)) {
          // build and start the client outbound invocation
          InvocationInfo clientInfo = populateClientInvocationInfo(info, handler);
          handleOutboundRequest(clientInfo, handler);
          inboundInvInfo.put("CLIENT_OUTBOUND_INVOCATION_INFO", clientInfo);
        }
      }
    }
  }

  protected void handleOutboundRequest(InvocationInfo info, InvocationHandler handler) {
    info.appendInstanceDetails("Outbound");
    handler.handleOutboundStart(info);
    storeInvocationInfoForResponse(info);
    // inject the handler's propagation contexts into the dispatch context
    String oldPropagationContext = handler.getPropagationContextV1();
    String propagationContext = handler.getPropagationContext();
    if (oldPropagationContext != null) {
      injectPropagationContextV1(info, oldPropagationContext);
    }
    if (propagationContext != null) {
      injectPropagationContext(info, propagationContext);
    }
  }

  private void handleInboundRequest(InvocationInfo info, InvocationHandler handler) {
    // Get corresponding PropagationContext for AAS and CA correlation
    String propagationContext = collectPropagationContext(info);
    String oldPropagationContext = collectPropagationContextV1(info);
  
    if (LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.log(Level.FINEST, "Inbound processing, get request propagation context: " + propagationContext);
      LOGGER.log(Level.FINEST, "Inbound processing, get V1 request propagation context: " + oldPropagationContext);
    }
    if (oldPropagationContext != null) {
      handler.setPropagationContextV1(oldPropagationContext);
      removePropagationContextV1(info);
      if (propagationContext != null) {
        removePropagationContext(info);
      }
    } else if (propagationContext != null) {
      handler.setPropagationContext(propagationContext);
      removePropagationContext(info);
    }
    info.appendInstanceDetails("Inbound");
    handler.handleInboundStart(info);
    storeInvocationInfoForResponse(info);
  }

  public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
    if (!needsResponse(holder, diagnosticActionState, t)) {
      return;
    }

    InvocationInfo info = populateResponseInvocationInfo(holder, diagnosticActionState, t);
    if (info != null) {
      IOsbHandlerBase handler = getInvocationHandler();

      if (ProcessingMode.Inbound == info.processingMode) {
        handleInboundResponse(t, info, handler);
      } else if (ProcessingMode.Outbound == info.processingMode) {
        handleOutboundResponse(t, info, handler);
      } else if (ProcessingMode.Wire == info.processingMode) {
        // for quick case to feed the correlation
        if (needsClientOutbound(info)) {
          InvocationInfo clientInfo = (InvocationInfo) info.get("CLIENT_OUTBOUND_INVOCATION_INFO");
          clientInfo.shallowCopyFaultContext(info);
          handleOutboundResponse(t, clientInfo, handler);
        }
        handleInboundResponse(t, info, handler);
        InvocationInfo preInfo = (InvocationInfo) info.get("PREVIOUS_OUTBOUND_INVOCATION_INFO");
        if (preInfo != null) {
          handleOutboundResponse(t, preInfo, handler);
        }
      }
    }
  }

  /**
   * Hook called before the request invocation info is populated.
   * 
   * @param holder
   * @param diagnosticActionState
   */
  protected void initRequest(LocalHolder holder, APMActionState diagnosticActionState) {
  }

  /**
   * Prepare and return the InvocationInfo parameter for the corresponding
   * request entry instrumentation action class
   * </p>
   * 
   * @param holder
   * @param state
   * @return InvocationInfo object
   */
  protected abstract InvocationInfo populateRequestInvocationInfo(LocalHolder holder, APMActionState state);

  /**
   * Returns the InvocationHandler configured for the action class.
   * 
   * @return InvocationHandler
   */
  @Override
  public abstract IOsbHandlerBase getInvocationHandler();

  /**
   * @param info
   * @return whether need to construct client outbound data
   */
  protected boolean needsClientOutbound(InvocationInfo info) {
    return false;
  }

  /**
   * Construct client outbound
   * 
   * @param info
   * @return outbound invocation info
   */
  protected InvocationInfo populateClientInvocationInfo(InvocationInfo info, IOsbHandlerBase handler) {
    return null;
  }

  /**
   * Injects the propagation context to the invocation data object.
   * 
   * @param invocationInfo
   *          invocation info object
   * @param propagationContext
   *          propagation context
   * @return void
   */
  protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext) {
    if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
      DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
      OsbCommonUtils.setContext(dispatchContext, "X-ORACLE-APMAAS-AGENT-CONTEXT", true, propagationContext);
    }
  }

  /**
   * Injects the propagation context (for CA correlation)to the invocation data object.
   * 
   * @param invocationInfo
   *          invocation info object
   * @param propagationContext
   *          propagation context for CA correlation
   * @return void
   */
  protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {
    if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
      DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
      OsbCommonUtils.setContext(dispatchContext, "PROPAGATION_CONTEXT", true, propagationContext);
    }
  }

  /**
   * Collects the propagation context for apmaas from the invocation data object.
   * 
   * @param invocationInfo
   *          invocation info object
   * @return propagation context
   */
  protected String collectPropagationContext(InvocationInfo invocationInfo) {
    String retVal = null;
    if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
      DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
      retVal = (String) OsbCommonUtils.getContext(dispatchContext, "X-ORACLE-APMAAS-AGENT-CONTEXT", true);
    }
    return retVal;
  }

  /**
   * Collects the propagation context for CA correlation from the invocation data object.
   * 
   * @param invocationInfo
   *          invocation info object
   * @return propagation context
   */
  protected String collectPropagationContextV1(InvocationInfo invocationInfo) {
    String retVal = null;
    if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
      DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
      retVal = (String) OsbCommonUtils.getContext(dispatchContext, "PROPAGATION_CONTEXT", true);
    }
    return retVal;
  }

  /**
   * Removes the propagation context for apmaas from the invocation data object.
   * </p>
   * 
   * @param invocationInfo
   *          invocation info object
   * @return propagation context
   */
  protected Object removePropagationContext(InvocationInfo invocationInfo) {
    Object retVal = null;
    if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
      DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
      retVal = OsbCommonUtils.removeContext(dispatchContext, "X-ORACLE-APMAAS-AGENT-CONTEXT", true);
    }
    return retVal;
  }

  /**
   * Removes the propagation context for CA correlation from the invocation data object.
   * </p>
   * 
   * @param invocationInfo
   *          invocation info object
   * @return propagation context
   */
  protected Object removePropagationContextV1(InvocationInfo invocationInfo) {
    Object retVal = null;
    if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
      DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
      retVal = OsbCommonUtils.removeContext(dispatchContext, "PROPAGATION_CONTEXT", true);
    }
    return retVal;
  }

  protected boolean needToProcess(LocalHolder holder, APMActionState state) {
    if (!OsbCommonUtils.isWeblogic12()) {
      return false;
    }
    return true;
  }

  protected void storeInvocationInfoForResponse(InvocationInfo invocationInfo) {
    if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
      DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
      OsbCommonUtils.setContext(dispatchContext, "InvocationInfo", false, invocationInfo);
    }
  }

  protected InvocationInfo copyInvocationInfo(InvocationInfo info) {
    InvocationInfo newInfo = new InvocationInfo(info.operationGenre);
    newInfo.deploymentName = info.deploymentName;
    newInfo.deploymentFileName = info.deploymentFileName;
    newInfo.additionalDeploymentInfo = info.additionalDeploymentInfo;
    newInfo.operationName = info.operationName;
    newInfo.processingMode = info.processingMode;
    newInfo.isAsynchronousCall = info.isAsynchronousCall;
    
    newInfo.put("DispatchContext", info.get("DispatchContext"));
    newInfo.put("MessageContext", info.get("MessageContext"));
    newInfo.put("PipelineContext", info.get("PipelineContext"));
    newInfo.put("ServiceRef", info.get("ServiceRef"));
    newInfo.put("Throwable", info.get("Throwable"));
    return newInfo;
  }

  private void handleInboundResponse(Throwable t, InvocationInfo info, InvocationHandler handler) {
    handler.handleInboundEnd(info);
    info.put("IS_RESPONSE_HANDLED", "true");
  }

  private void handleOutboundResponse(Throwable t, InvocationInfo info, InvocationHandler handler) {
    handler.handleOutboundEnd(info);
    info.put("IS_RESPONSE_HANDLED", "true");
  }

  /**
   * Returns true if the action method needs a Response.
   * 
   * @param holder
   * @param diagnosticActionState
   * @return true if response is needed
   */
  protected abstract boolean needsResponse(LocalHolder holder, APMActionState diagnosticActionState, Throwable t);

  /**
   * Prepares and returns the invocation data object to be passed to the
   * corresponding response instrumentation handler method.
   * </p>
   * 
   * @param holder
   * @param diagnosticActionState
   * @param throwable
   * @return invocation info
   */
  protected abstract InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState diagnosticActionState, Throwable t);

  public EntryPoint getEntryPoint() {
    return EntryPoint.OSB;
  }
}
