package oracle.apmaas.agent.probe.osb12c.action;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.service.handlerchain.handlers.OutboundMessageContentHandler;
import com.bea.wli.sb.service.handlerchain.handlers.UpdateOutboundStatistics;
import com.bea.wli.sb.services.dispatcher.DispatchContext;
import com.bea.wli.sb.services.dispatcher.callback.CallbackContext;
import com.bea.wli.sb.services.dispatcher.message.FaultMessage;
import com.bea.wli.sb.sources.Source;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb12c.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * Contains all actions for tracking response for outgoing calls
 * 
 */
public class BusinessServiceResponse {
  /**
   * Tracks the response of an outgoing call to a business service. Only
   * callback contexts that were marked by LogBusinessResponseFlag are tracked.
   * 
   */
  public static class LogBusinessInvocation extends OsbResponseAroundAction {
    @Override
    protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
      // get Dispatch Context from parameter
      DispatchContext dispatchContext = (DispatchContext) getParam(holder, diagnosticActionState, 0);
      // get Callback Context from dispatch Context
      // remove callback context from dispatch context
      CallbackContext callbackContext = (CallbackContext) OsbCommonUtils.getContext(dispatchContext,
          "responseCallbackContext");
      // The entry is removed before any check, so a callback context never stays on the dispatch
      // context past this response, whether or not it gets tracked.
      OsbCommonUtils.removeContext(dispatchContext, "responseCallbackContext");

      // only track CallbackContext that has been set flag
      if (callbackContext != null) {
        // Boolean.TRUE.equals treats an absent flag (null) as not set, so unmarked callback
        // contexts are skipped.
        if (Boolean.TRUE.equals(OsbCommonUtils.getCallbackContext(callbackContext.getOptions(), "bizResponseFlag"))) {
          // get invoke handler
          // and remove the flag
          OutboundMessageContentHandler handler = (OutboundMessageContentHandler) getThis(holder, diagnosticActionState);
          Ref ref = handler.getRef();

          // Returning null means no invocation is recorded for this response.
          if (!"BusinessService".equals(ref.getTypeId())) {
            // filter out non-Business Service
            return null;
          }

          // The flag is removed only once the ref is a business service; a callback context that
          // fails the type check keeps its flag.
          OsbCommonUtils.removeCallbackContext(callbackContext.getOptions(), "bizResponseFlag");
          // create invocationInfo
          InvocationInfo info = new InvocationInfo(OperationGenre.OSB_BUSINESS);

          // set processingmode
          info.processingMode = ProcessingMode.Wire;

          // The instrumented method's return value is recorded as the response source.
          Source source = (Source) holder.ret;

          info.put("DispatchContext", dispatchContext);
          info.put("CallbackContext", callbackContext);
          info.put("Source", source);
          info.put("ServiceRef", ref);

          // set fault info
          // check if there is FAULT stored in CallbackContext
          if (callbackContext.getResponse() instanceof FaultMessage) {
            FaultMessage fm = (FaultMessage) callbackContext.getResponse();
            // The fault's concrete class name serves as the fault type, along with its error code
            // and message.
            info.addFaultContext(fm.getClass().getCanonicalName(), fm.getErrorCode(), fm.getErrorMessage());
          }

          return info;
        }
      }
      return null;
    }

    @Override
    public IOsbHandlerBase getInvocationHandler() {
      return BUSINESS_SERVICE_HANDLER_2;
    }

    @Override
    protected boolean needsClientOutbound(InvocationInfo info) {
      // The protocol is looked up before the null check; when no ref was stored, the method
      // returns true.
      Ref ref = (Ref) info.get("ServiceRef");
      String protocol = OsbCommonUtils.getTransportProtocol(ref);
      // JMS and EJB responses produce no client outbound record; every other protocol does.
      if (ref != null && (OsbCommonUtils.isJMSProtocol(protocol) || OsbCommonUtils.isEJBProtocol(protocol))) {
        // skip jms and ejb outbound
        return false;
      }
      return true;
    }
  }

  /**
   * Same as its parent, but the instrumented handler is UpdateOutboundStatistics
   * and no source is recorded
   * 
   */
  public static class LogFailoverBusinessInvocation extends LogBusinessInvocation {
    @Override
    protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState diagnosticsActionState, Throwable t) {
      // Same sequence as the parent, but the handler is UpdateOutboundStatistics and no Source is
      // put into the info.
      DispatchContext dispatchContext = (DispatchContext) getParam(holder, diagnosticsActionState, 0);
      CallbackContext callbackContext = (CallbackContext) OsbCommonUtils.getContext(dispatchContext, "responseCallbackContext");
      OsbCommonUtils.removeContext(dispatchContext, "responseCallbackContext");

      if (callbackContext != null) {
        if (Boolean.TRUE.equals(OsbCommonUtils.getCallbackContext(callbackContext.getOptions(), "bizResponseFlag"))) {

          // Unlike the parent, the flag is removed before the type check, so this callback context
          // is considered at most once even when it is not a business service.
          OsbCommonUtils.removeCallbackContext(callbackContext.getOptions(), "bizResponseFlag");
          UpdateOutboundStatistics handler = (UpdateOutboundStatistics) getThis(holder, diagnosticsActionState);
          Ref serviceRef = handler.getRef();
          if (!"BusinessService".equals(serviceRef.getTypeId())) {
            return null;
          }

          InvocationInfo info = new InvocationInfo(OperationGenre.OSB_BUSINESS);

          // set processingmode
          info.processingMode = ProcessingMode.Wire;

          info.put("DispatchContext", dispatchContext);
          info.put("CallbackContext", callbackContext);

          info.put("ServiceRef", serviceRef);

          // set fault info
          // check if there is FAULT stored in CallbackContext
          if (callbackContext.getResponse() instanceof FaultMessage) {
            FaultMessage fm = (FaultMessage) callbackContext.getResponse();
            info.addFaultContext(fm.getClass().getCanonicalName(), fm.getErrorCode(), fm.getErrorMessage());
          }

          return info;
        }
      }
      return null;
    }
  }

  /**
   * Base of the flag actions: marks the callback context of a business service
   * call so that its response gets tracked
   * 
   */
  public static class LogBusinessResponseFlag extends OsbStatelessAction {

    public void process(LocalHolder holder) {
      UpdateOutboundStatistics handler = (UpdateOutboundStatistics) getThis(holder);

      Ref serviceRef = handler.getRef();
      if (!"BusinessService".equals(serviceRef.getTypeId())) {
        return;
      }

      // Parameter 0 is the dispatch context and parameter 1 the callback context of the
      // instrumented call.
      CallbackContext callbackContext = (CallbackContext) getParam(holder, 1);

      // set a flag in callback context
      // will use this flag to track response for the outgoing call
      OsbCommonUtils.setCallbackContext(callbackContext.getOptions(), "bizResponseFlag", Boolean.TRUE);
      // set callback context to dispatch context
      DispatchContext dispatchContext = (DispatchContext) getParam(holder, 0);
      // The response actions get only the dispatch context as parameter 0, so the callback context
      // is stored on it under "responseCallbackContext" for them to fetch and remove.
      OsbCommonUtils.setContext(dispatchContext, "responseCallbackContext", callbackContext);
    }
  }

  /**
   * Set flag to indicate that need to track response for outgoing calls the
   * track process is in LogBusinessInvocation action class
   * 
   */
  public static class LogResponseFlag extends LogBusinessResponseFlag {
  }

  /**
   * Set a flag for fault If there is a fault, catch the outbound response The
   * track process is in LogBusinessInvocation action class
   * 
   */
  public static class LogFaultFlag extends LogBusinessResponseFlag {
  }
}
