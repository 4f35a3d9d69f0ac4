/*
 * Turns split-join callbacks in OSB into response invocation records for the split-join handler.
 * Both actions take the CallbackContext passed as the first parameter and look up the
 * DispatchContext stored in its options, then the service Ref stored in the dispatch options. They
 * remove those entries and wrap all three objects in an OSB_SPLITJOIN InvocationInfo. The fault
 * variant also records fault details when the response is a FaultMessage. In both actions the
 * overload taking a state and throwable returns null, and needsResponse returns false.
 */
package oracle.apmaas.agent.probe.osb12c.action;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.services.dispatcher.DispatchContext;
import com.bea.wli.sb.services.dispatcher.callback.CallbackContext;
import com.bea.wli.sb.services.dispatcher.message.FaultMessage;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb12c.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class SplitJoinResponse {
	public static class LogSplitJoinInvocation extends OsbResponseStatelessAction
	{

		@Override
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder) {
			CallbackContext callbackContext = (CallbackContext) getParam(holder, 0);
			DispatchContext dispatchContext = 
				(DispatchContext) OsbCommonUtils.getCallbackContext(callbackContext.getOptions(),"DispatchContext");
			// The Ref is read before its entry is removed; swapping these two lines would lose it.
			// After both removals, later lookups on the same options no longer find the stashed
			// DispatchContext or Ref.
			Ref flowRef = (Ref)dispatchContext.getOptions().getOptions().get("ServiceRef");
			dispatchContext.getOptions().getOptions().remove("ServiceRef");
			OsbCommonUtils.removeCallbackContext(callbackContext.getOptions(),"DispatchContext");
			
			InvocationInfo info = 
				new InvocationInfo(OperationGenre.OSB_SPLITJOIN);
			// Marked as wire processing; the fault variant does not set a processing mode.
			info.processingMode = ProcessingMode.Wire;
			info.put("DispatchContext", dispatchContext);
			info.put("CallbackContext", callbackContext);
			info.put("ServiceRef", flowRef);
			return info;
		}
		/**
		 * Returns null here; the holder-only overload above is the one that builds the record.
		 */
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState diagnosticsActionState, Throwable t) {
			return null;
		}
		@Override
		public IOsbHandlerBase getInvocationHandler() {
			return SPLIT_JOIN_HANDLER;
		}
		protected boolean needsResponse(LocalHolder holder, APMActionState diagnosticActionState, Throwable t)
		{
			return false;
		}		
	}
	public static class LogSplitJoinFaultInvocation extends OsbResponseStatelessAction
	{

		@Override
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder) {
			CallbackContext callbackContext = (CallbackContext) getParam(holder, 0);
			DispatchContext dispatchContext = 
				(DispatchContext) OsbCommonUtils.getCallbackContext(callbackContext.getOptions(),"DispatchContext");
			// Same order as in the non-fault action: read the Ref first, then clear it and the
			// stashed DispatchContext from the options.
			Ref flowRef = (Ref)dispatchContext.getOptions().getOptions().get("ServiceRef");
			dispatchContext.getOptions().getOptions().remove("ServiceRef");
			OsbCommonUtils.removeCallbackContext(callbackContext.getOptions(),"DispatchContext");
			
			InvocationInfo info = 
				new InvocationInfo(OperationGenre.OSB_SPLITJOIN);
			info.put("DispatchContext", dispatchContext);
			info.put("CallbackContext", callbackContext);
			info.put("ServiceRef", flowRef);
			// Fault details are added only when the callback's response is a FaultMessage,
			// recorded as its canonical class name, error code and error message; any other
			// response yields an InvocationInfo without fault context.
			if(callbackContext != null && callbackContext.getResponse() instanceof FaultMessage)
			{
				FaultMessage fm = (FaultMessage) callbackContext.getResponse();
				info.addFaultContext(fm.getClass().getCanonicalName(), fm.getErrorCode(), fm.getErrorMessage());
			}
			
			return info;
		}
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState diagnosticsActionState, Throwable t) {
			return null;
		}
		@Override
		public IOsbHandlerBase getInvocationHandler() {
			return SPLIT_JOIN_HANDLER;
		}
		/**
		 * As in the non-fault action, returns false for every holder, state and throwable.
		 */
		protected boolean needsResponse(LocalHolder holder, APMActionState diagnosticActionState, Throwable t){
			return false;
		}	
	}
}
