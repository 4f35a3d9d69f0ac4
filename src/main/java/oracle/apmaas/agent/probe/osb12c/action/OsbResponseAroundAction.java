/*
 * Closes tracking of an OSB message exchange once an instrumented call returns. A subclass builds
 * an InvocationInfo for the response. This class then looks up the InvocationInfo the request
 * stored in the DispatchContext under "InvocationInfo" and ends it through the handler. An inbound
 * end is reported first, and then the handler's response propagation context is written into the
 * DispatchContext. An outbound end reads that context from the DispatchContext, sets it on the
 * handler, and then reports the end. Both paths then ask the DispatchContext to drop the stored
 * request info, so the DispatchContext is the state that request and response actions share.
 */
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
 * It's the based action class for tracking all responses
 * </p>
 * 
 * 
 */
public abstract class OsbResponseAroundAction extends APMAroundAction implements OsbCommonInfo {
  /**
   * Nothing is tracked on entry; all work happens in postProcess once the response or throwable
   * exists.
   */
  public void preProcess(LocalHolder holder, APMActionState diagnosticActionState) {
  }

  /**
   * Gate for postProcess that subclasses may override; this version only checks that the server is
   * WebLogic 12.
   */
  protected boolean needToProcess(LocalHolder holder, APMActionState state) {
    if (!OsbCommonUtils.isWeblogic12()) {
      return false;
    }
    return true;
  }

  public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
    if (!needToProcess(holder, diagnosticActionState)) {
      return;
    }

    // A null info from the subclass ends processing with nothing handled and nothing removed.
    InvocationInfo info = populateResponseInvocationInfo(holder, diagnosticActionState, t);
    InvocationHandler handler = getInvocationHandler();
    if (info != null) {
      // This check is separate from the mode dispatch below, so a subclass returning true gets an
      // outbound end even for an Inbound or Wire info.
      if (needsClientOutbound(info)) {
        InvocationInfo requestInfo = getInvocationInfoFromRequest(info);
        if (requestInfo != null) {
          handleOutboundResponse(t, requestInfo, handler);
        }
      }

      // Wire mode runs the inbound end first and then the outbound end, each with its own lookup
      // of the request info.
      if (ProcessingMode.Inbound == info.processingMode) {
        InvocationInfo requestInfo = getInvocationInfoFromRequest(info);
        if (requestInfo != null) {
          handleInboundResponse(t, requestInfo, handler);
        }
      } else if (ProcessingMode.Outbound == info.processingMode) {
        InvocationInfo requestInfo = getInvocationInfoFromRequest(info);
        if (requestInfo != null) {
          handleOutboundResponse(t, requestInfo, handler);
        }
      } else if (ProcessingMode.Wire == info.processingMode) {
        InvocationInfo requestInfo = getInvocationInfoFromRequest(info);
        if (requestInfo != null) {
          handleInboundResponse(t, requestInfo, handler);
        }

        // The request info is fetched again after the inbound path has called
        // removeInvocationInfoFromRequest, so this lookup sees whatever the DispatchContext holds
        // now; a null result skips the outbound end.
        requestInfo = getInvocationInfoFromRequest(info);
        if (requestInfo != null) {
          handleOutboundResponse(t, requestInfo, handler);
        }
      }
    }
  }

  private void handleOutboundResponse(Throwable t, InvocationInfo info, InvocationHandler handler) {
    // An info already marked IS_RESPONSE_HANDLED skips the handler, but its stored request info is
    // still removed below.
    if (info.get("IS_RESPONSE_HANDLED") == null) {
      // get response propagation context
      String propagationContext = collectResponsePropagationContext(info);
      if (propagationContext != null) {
        // The context is read before the propagation entry is removed, and it is set on the
        // handler before handleOutboundEnd is called.
        handler.setResponsePropagationContext(propagationContext);
      }
      // remove propagation context from DispatchContext
      removePropagationContext(info);
      handler.handleOutboundEnd(info);
    }
    // removeContext from DispatchContext
    removeInvocationInfoFromRequest(info);
  }

  private void handleInboundResponse(Throwable t, InvocationInfo info, InvocationHandler handler) {
    if (info.get("IS_RESPONSE_HANDLED") == null) {
      // The end is reported first; the handler's response propagation context is read afterwards
      // and stored in the DispatchContext only when it is non-null.
      handler.handleInboundEnd(info);
      // get and inject response propagation context
      String propagationContext = handler.getResponsePropagationContext();
      if (LOGGER.isLoggable(Level.FINEST)) {
        LOGGER.log(Level.FINEST, "get response propagation context: " + propagationContext);
      }
      if (propagationContext != null) {
        injectResponsePropagationContext(info, propagationContext);
      }
    }
    removeInvocationInfoFromRequest(info);
  }

  /**
   * Subclass hook that builds the response-side info from the intercepted call. If that info has
   * no DispatchContext entry, the request lookup hands back this same object.
   */
  protected abstract InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState diagnosticActionState, Throwable t);

  /**
   * @return InvocationHandler
   */
  @Override
  public abstract IOsbHandlerBase getInvocationHandler();

  /**
   * @param info
   * @return whether the client outbound response has to be handled
   */
  protected boolean needsClientOutbound(InvocationInfo info) {
    // Default turns the extra outbound pass off; subclasses return true to add it.
    return false;
  }

  /**
   * Collects the propagation context for response from the
   * invocation data object.
   * </p>
   * 
   * @param invocationInfo
   *          invocation info object
   * @return propagation context
   */
  protected String collectResponsePropagationContext(InvocationInfo invocationInfo) {
    // Stays null when the info is null, has no DispatchContext, or has no response context stored.
    String retVal = null;
    if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
      DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
      retVal = (String) OsbCommonUtils.getContext(dispatchContext, "RESPONSE_PROPAGATION_CONTEXT", true);
    }
    return retVal;
  }

  protected void removePropagationContext(InvocationInfo invocationInfo) {
    if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
      DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
      // Removes the PROPAGATION_CONTEXT entry, a different key from the
      // RESPONSE_PROPAGATION_CONTEXT entry read above.
      OsbCommonUtils.removeContext(dispatchContext, "PROPAGATION_CONTEXT", true);
    }
  }

  /**
   * Injects the propagation context to the invocation data object.
   * </p>
   * 
   * @param invocationInfo
   *          invocation info object
   * @param propagationContext
   *          propagation context
   */
  protected void injectResponsePropagationContext(InvocationInfo invocationInfo, String propagationContext) {
    if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
      DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
      OsbCommonUtils.setContext(dispatchContext, "RESPONSE_PROPAGATION_CONTEXT", true, propagationContext);
    }
  }

  /**
   * Gets the invocation info stored for the request in the dispatch context
   * </p>
   * 
   * @param invocationInfo
   * @return the stored request invocation info
   */
  protected InvocationInfo getInvocationInfoFromRequest(InvocationInfo invocationInfo) {
    // Three outcomes are possible. Without a DispatchContext, the argument itself comes back. With
    // one, the stored request info is returned, or null if none was stored. For example, a
    // response info whose DispatchContext holds a request info yields that request info, now
    // carrying the response's fault context.
    if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
      DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
      InvocationInfo info = (InvocationInfo) OsbCommonUtils.getContext(dispatchContext, "InvocationInfo", false);
      // make sure fault can be shared in both two directions
      if (info != null) {
        info.shallowCopyFaultContext(invocationInfo);
      }
      return info;
    }
    return invocationInfo;
  }

  /**
   * Removes the stored request invocation info from the dispatch context
   * 
   * @param invocationInfo
   */
  protected void removeInvocationInfoFromRequest(InvocationInfo invocationInfo) {
    if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
      DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
      OsbCommonUtils.removeContext(dispatchContext, "InvocationInfo", false);
    }
  }

  public EntryPoint getEntryPoint() {
    // Every action of this type reports OSB as its entry point.
    return EntryPoint.OSB;
  }
}
