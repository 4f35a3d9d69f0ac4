/*
 * Records the end of an OSB JCA call when a transport send listener is intercepted. preProcess
 * builds a JCA-genre invocation info that holds the listener's transport options, then passes it
 * to getInvocationInfoFromRequest. Each result whose genre is JCA is handed to
 * handleInboundResponse and then to handleOutboundResponse. postProcess does nothing.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.wli.sb.transports.TransportOptions;
import com.bea.wli.sb.transports.TransportSendListener;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.ReflectionUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class JCAOutboundServiceResponse {
	
	public static class LogJCAOutboundInvocation extends OsbResponseAroundAction{

		@Override
		public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {		
			// Returns before any reflection on the listener when needToProcess turns this call
			// down.
			if(!needToProcess(holder, diagnosticsActionState))
				return;
			// The throwable is null because preProcess runs before the intercepted method and has
			// no failure to report.
			InvocationInfo info = populateResponseInvocationInfo(holder, diagnosticsActionState, null);
			InvocationInfo requestInboundInfo =  getInvocationInfoFromRequest(info);	
			
			// A null lookup or a non-JCA genre skips the step, so request infos of other genres
			// are not ended by this action.
			if(requestInboundInfo != null && isJca(requestInboundInfo))
				handleInboundResponse(null, requestInboundInfo, getInvocationHandler());
			
			// The outbound response is also consumed here, at preProcess
			InvocationInfo requestOutboundInfo =  getInvocationInfoFromRequest(info);	
			if(requestOutboundInfo != null && isJca(requestOutboundInfo))
				handleOutboundResponse(null, requestOutboundInfo, getInvocationHandler());
		}

		@Override
		public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
		}
		
		private boolean isJca(InvocationInfo info) {
			// operationGenre must be non-null here, or equals throws a NullPointerException.
			return info.operationGenre.equals(OperationGenre.OSB_JCA);
		}

		@Override
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder,
				APMActionState diagnosticActionState, Throwable t) {
			TransportOptions transportOptions = getTransportOptions(holder, diagnosticActionState);
			InvocationInfo info = new InvocationInfo(OperationGenre.OSB_JCA);
			info.put("TransportOptions", transportOptions);
			return info;
		}
		
		protected TransportOptions getTransportOptions(LocalHolder holder, APMActionState diagnosticActionState) {
			TransportSendListener transportSendListener = (TransportSendListener) getThis(holder, diagnosticActionState);
			// Reads the listener's _options field by reflection. The cast above fails with
			// ClassCastException if getThis returns anything but a TransportSendListener.
			return (TransportOptions) ReflectionUtil.getFieldValue(transportSendListener, "_options");
		}
		
		@Override
		public IOsbHandlerBase getInvocationHandler() {
			return JCA_OUTBOUND_HANDLER;
		}		
		
	}

}
