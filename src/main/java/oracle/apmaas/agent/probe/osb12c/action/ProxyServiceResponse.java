/*
 * Builds OSB proxy-service invocation records from an intercepted service-invoker call. The call's
 * first argument is a DispatchContext and its second is a callback context, and each record is
 * tagged with those two objects and the invoker's service reference. For HTTP transports,
 * LogProxyInvocation also writes the current operation id into the response headers and makes that
 * header readable by cross-origin callers. In both classes, fault details are added when the
 * response is a FaultMessage. LogFaultInvocation records the same keys but checks the callback
 * argument's type first; its throwable overload returns null, and its needsResponse returns false.
 */
package oracle.apmaas.agent.probe.osb12c.action;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.service.handlerchain.handlers.ServiceInvoker;
import com.bea.wli.sb.services.dispatcher.DispatchContext;
import com.bea.wli.sb.services.dispatcher.callback.CallbackContext;
import com.bea.wli.sb.services.dispatcher.message.FaultMessage;
import com.bea.wli.sb.services.dispatcher.message.ResponseMessage;
import com.bea.wli.sb.transports.ResponseHeaders;
import com.bea.wli.sb.transports.ResponseMetaData;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.osb12c.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class ProxyServiceResponse {
	public static class LogProxyInvocation extends OsbResponseStatelessAction
	{
		@Override
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder) {
			DispatchContext dispatchContext = (DispatchContext)getParam(holder, 0);
			CallbackContext<ResponseMessage> callbackContext = (CallbackContext<ResponseMessage>)getParam(holder, 1);
			ServiceInvoker invoker = (ServiceInvoker)super.getThis(holder);
			Ref serviceRef = invoker.getRef();		
			InvocationInfo info = new InvocationInfo(OperationGenre.OSB_PROXY);
			info.put("DispatchContext", dispatchContext);
			info.put("CallbackContext", callbackContext);
			info.put("ServiceRef", serviceRef);
			
			// Header tagging happens only when the service reference's transport is HTTP; other
			// protocols get just the three context keys and any fault details.
			String protocol = OsbCommonUtils.getTransportProtocol(serviceRef);
			if(OsbCommonUtils.isHTTPProtocol(protocol))
			{
				// The operation id comes from the request-side record matched to this response
				// info, not from the new info, so the header carries the id the request was traced
				// under.
				InvocationInfo reqInfo = getInvocationInfoFromRequest(info);
				// Any failure while reading metadata or setting headers is logged as a warning.
				// For example, a response whose metadata is not ResponseMetaData makes the cast
				// throw, yet the record is still returned.
				try{
					ResponseMetaData metaData = (ResponseMetaData) callbackContext.getResponse().getMetaData();
					ResponseHeaders responseHeaders = metaData.getHeaders();
					String operationId = getInvocationHandler().getCurrentOperationId(reqInfo);
					responseHeaders.setHeader("X-ORACLE-APMCS-REQUEST-ID", operationId);
					// Browser scripts on another origin can read the request-id header only if it
					// is named in Access-Control-Expose-Headers.
					responseHeaders.setHeader("Access-Control-Expose-Headers", "X-ORACLE-APMCS-REQUEST-ID");
					}
					catch (Exception e)
					{
						OsbCommonUtils.logCallerInfo(LOGGER, Level.WARNING,	"Failed to set X-ORACLE-APMCS-REQUEST-ID to response header", e);
					}
			}
			// Fault details are added for any transport, not only HTTP, using the FaultMessage's
			// class name, error code and error message.
			if(callbackContext.getResponse() instanceof FaultMessage)
			{
				FaultMessage fm = (FaultMessage) callbackContext.getResponse();
				info.addFaultContext(fm.getClass().getCanonicalName(), fm.getErrorCode(), fm.getErrorMessage());
			}
			return info;
		}
		@Override
		public IOsbHandlerBase getInvocationHandler() {
			return PROXY_SERVICE_HANDLER;
		}
	}
	public static class LogFaultInvocation extends OsbResponseStatelessAction
	{

		/**
		 * The copy keeps only the operation genre and the three context keys; any other entries in
		 * the source info are not carried over.
		 */
		@Override
		protected InvocationInfo copyInvocationInfo(InvocationInfo info) {
			InvocationInfo newInfo = new InvocationInfo(info.operationGenre);
			newInfo.put("DispatchContext", info.get("DispatchContext"));
			newInfo.put("CallbackContext", info.get("CallbackContext"));
			newInfo.put("ServiceRef", info.get("ServiceRef"));
			return newInfo;
		}
		@Override
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder) {
			DispatchContext dispatchContext = (DispatchContext)getParam(holder, 0);
			// Kept untyped, so a value that is not a CallbackContext is still stored under its key
			// but skipped by the fault check below.
			Object callbackContext = getParam(holder, 1);
			ServiceInvoker invoker = (ServiceInvoker)super.getThis(holder);
			Ref serviceRef = invoker.getRef();	
			InvocationInfo info = new InvocationInfo(OperationGenre.OSB_PROXY);
			info.put("DispatchContext", dispatchContext);
			info.put("CallbackContext", callbackContext);
			info.put("ServiceRef", serviceRef);
			// Fault details are recorded only when the argument is a CallbackContext whose
			// response is a FaultMessage.
			if(callbackContext != null && (callbackContext instanceof CallbackContext) && ((CallbackContext)callbackContext).getResponse() instanceof FaultMessage)
			{
				FaultMessage fm = (FaultMessage) ((CallbackContext)callbackContext).getResponse();
				info.addFaultContext(fm.getClass().getCanonicalName(), fm.getErrorCode(), fm.getErrorMessage());
			}
			return info;
		}
		/**
		 * The throwable path produces no invocation info for this action.
		 */
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState diagnosticsActionState, Throwable t) {
			return null;
		}
		@Override
		public IOsbHandlerBase getInvocationHandler() {
			return PROXY_SERVICE_HANDLER;
		}
		/**
		 * Always reports that no response is needed, whatever the throwable.
		 */
		protected boolean needsResponse(LocalHolder holder, APMActionState diagnosticActionState, Throwable t)
		{
			return false;
		}		
	}
}
