/*
 * Records the response side of split-join calls by hooking an inbound callback listener. Each
 * nested action builds an OSB_SPLITJOIN InvocationInfo that carries the TransportOptions tied to
 * that listener. It uses that info to look up the info stored at request time, then closes it
 * through the split-join handler as an inbound and/or outbound response. The V1 pair reads the
 * listener's own "options" field. The other pair first filters on the listener class name, then
 * searches a delegate listener or the inbound security context. Both fault subclasses change only
 * how the info is built, adding a fault context taken from the Fault argument.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.bpel.BPELConstants;
import com.bea.bpel.messaging.InboundCallbackListener;
import com.bea.bpel.messaging.InboundDispatcher;
import com.bea.bpel.state.messaging.Fault;
import com.bea.wli.sb.transports.TransportOptions;

import java.util.Map;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.agent.probe.osb11g.system.ReflectionUtil;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class SplitJoinResponse {
	private static Object getSecurityContext(Object dispatchContext) {
		return ReflectionUtil.invokeMethod(dispatchContext, "getSecurityContext");
	}

	/**
	 * Reads the opaque options map from a security context by reflection; a null result is treated
	 * by the caller as having no options to search.
	 */
	private static Map getOpaqueOptions(Object securityContext) {
		return (Map) ReflectionUtil.invokeMethod(securityContext, "getOpaqueOptions");
	}

	public static class LogSplitJoinInvocationV1 extends OsbResponseAroundAction {

		/**
		 * All recording happens before the hooked method runs; postProcess is empty, so this class
		 * does nothing when the method returns.
		 */
		public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
			if (!needToProcess(holder, diagnosticsActionState)) {
				return;
			}

			// The info built here serves as a lookup key: its TransportOptions lets
			// getInvocationInfoFromRequest find the info stored when the split-join request
			// started.
			InvocationInfo info = populateResponseInvocationInfo(holder, diagnosticsActionState, null);

			InvocationInfo requestInboundInfo = getInvocationInfoFromRequest(info);
			if (requestInboundInfo != null && isSplitJoin(requestInboundInfo)) {
				handleInboundResponse(null, requestInboundInfo, getInvocationHandler());

			}

			// The lookup is repeated with the same key for the outbound side, and each branch is
			// tested on its own, so one call can close both an inbound and an outbound response.
			InvocationInfo requestOutboundInfo = getInvocationInfoFromRequest(info);
			if (requestOutboundInfo != null && isSplitJoin(requestOutboundInfo)) {
				handleOutboundResponse(null, requestOutboundInfo, getInvocationHandler());
			}

		}

		/**
		 * Guards both response branches so that request infos of any other genre are never closed
		 * by the split-join handler.
		 */
		private boolean isSplitJoin(InvocationInfo info) {
			return info.operationGenre.equals(OperationGenre.OSB_SPLITJOIN);
		}

		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder,
				APMActionState diagnosticActionState, Throwable t) {
			InboundCallbackListener inboundCallbackListener = (InboundCallbackListener) getThis(holder,
					diagnosticActionState);
			// The transport options sit in a listener field named "options" that is read
			// reflectively, and the value is put into the info unchanged, even when null.
			TransportOptions transportOptions = (TransportOptions) ReflectionUtil.getFieldValue(inboundCallbackListener,
					"options");
			/** populate response invocation info */
			InvocationInfo info = new InvocationInfo(OperationGenre.OSB_SPLITJOIN);
			info.put("TransportOptions", transportOptions);
			return info;

		}

		public IOsbHandlerBase getInvocationHandler() {
			return SPLIT_JOIN_HANDLER;
		}

		public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
		}

	}

	/**
	 * Same flow as its parent, but the hooked method's first argument is a Fault, whose details
	 * are attached to the response info.
	 */
	public static class LogSplitJoinFaultInvocationV1 extends LogSplitJoinInvocationV1 {
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder,
				APMActionState diagnosticActionState, Throwable t) {
			InboundCallbackListener inboundCallbackListener = (InboundCallbackListener) getThis(holder,
					diagnosticActionState);
			TransportOptions transportOptions = (TransportOptions) ReflectionUtil.getFieldValue(inboundCallbackListener,
					"options");
			/** populate response invocation info */
			Fault fault = (Fault) getParam(holder, diagnosticActionState, 0);
			InvocationInfo info = new InvocationInfo(OperationGenre.OSB_SPLITJOIN);
			String faultCode = "";
			// A fault whose name equals the system request-timeout constant gets BEA-380000; every
			// other name, including a null name, falls to BEA-380001.
			if (BPELConstants.SYSTEM_REQUEST_TIMEOUT.equals(fault.getName())) {
				faultCode = "BEA-380000";
			} else {
				faultCode = "BEA-380001";
			}

			// The fault context combines the Fault's runtime class name, the chosen code and the
			// fault's description.
			info.addFaultContext(fault.getClass().getName(), faultCode, fault.getDescription());
			info.put("TransportOptions", transportOptions);

			return info;
		}
	}

	/**
	 * Unlike the V1 class, this variant finds the transport options through a delegate listener or
	 * the inbound security context rather than the listener's own field.
	 */
	public static class LogSplitJoinInvocation extends OsbResponseAroundAction {

		public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
			if (!needToProcess(holder, diagnosticsActionState)) {
				return;
			}

			InboundCallbackListener inboundCallbackListener = (InboundCallbackListener) getThis(holder,
					diagnosticsActionState);
			// Only listeners whose canonical class name contains FlowDebuggerCallbackListener are
			// handled; any other listener returns here, and its call is not tracked.
			if (!inboundCallbackListener.getClass().getCanonicalName().contains("FlowDebuggerCallbackListener")) {
				return;
			}

			InvocationInfo info = populateResponseInvocationInfo(holder, diagnosticsActionState, null);

			InvocationInfo requestInboundInfo = getInvocationInfoFromRequest(info);
			if (requestInboundInfo != null && isSplitJoin(requestInboundInfo)) {
				handleInboundResponse(null, requestInboundInfo, getInvocationHandler());
			}

			InvocationInfo requestOutboundInfo = getInvocationInfoFromRequest(info);
			if (requestOutboundInfo != null && isSplitJoin(requestOutboundInfo)) {
				handleOutboundResponse(null, requestOutboundInfo, getInvocationHandler());
			}

		}

		private boolean isSplitJoin(InvocationInfo info) {
			return info.operationGenre.equals(OperationGenre.OSB_SPLITJOIN);
		}

		@Override
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder,
				APMActionState diagnosticActionState, Throwable t) {

			TransportOptions transportOptions = getTransportOptions(holder, diagnosticActionState);
			/** populate response invocation info */
			InvocationInfo info = new InvocationInfo(OperationGenre.OSB_SPLITJOIN);
			info.put("TransportOptions", transportOptions);

			return info;

		}

		/**
		 * Tries two sources in order: the "options" field of the listener's "delegate", then the
		 * "TransportOptions" entry in the opaque options of the inbound context's security
		 * context. Returns null when neither yields a value.
		 */
		protected TransportOptions getTransportOptions(LocalHolder holder, APMActionState diagnosticActionState) {

			InboundCallbackListener inboundCallbackListener = (InboundCallbackListener) getThis(holder,
					diagnosticActionState);

			// Read before the delegate check, though it is used only when the delegate offers no
			// options.
			InboundDispatcher.InboundContext inboundContext = (InboundDispatcher.InboundContext) (ReflectionUtil
					.getFieldValue(inboundCallbackListener, "context"));
			TransportOptions transportOptions = getTransportOptionsFromDelegate(inboundCallbackListener);

			if (transportOptions != null) {
				return transportOptions;
			}

			Object securityContext = inboundContext.getSecurityContext();

			Map opaqueOptions = getOpaqueOptions(securityContext);
			if (opaqueOptions != null) {
				// The entry is taken by key through OsbCommonUtils.removeStackContext; when the
				// map is null, transportOptions stays null.
				transportOptions = (TransportOptions) OsbCommonUtils.removeStackContext(opaqueOptions,
						"TransportOptions");

			}
			return transportOptions;
		}

		/**
		 * Returns null when the listener has no delegate; otherwise returns the delegate's
		 * "options" field, which may itself be null and then sends the caller on to the
		 * security-context path.
		 */
		protected TransportOptions getTransportOptionsFromDelegate(InboundCallbackListener listener) {
			InboundCallbackListener delegate = (InboundCallbackListener) ReflectionUtil
					.getFieldValue(listener, "delegate");
			if (delegate == null)
				return null;
			return (TransportOptions) ReflectionUtil.getFieldValue(delegate, "options");

		}

		public IOsbHandlerBase getInvocationHandler() {
			return SPLIT_JOIN_HANDLER;
		}

		public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
		}

	}

	/**
	 * Combines its parent's delegate and security-context lookup with the same Fault-based fault
	 * context that LogSplitJoinFaultInvocationV1 builds.
	 */
	public static class LogSplitJoinFaultInvocation extends LogSplitJoinInvocation {
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder,
				APMActionState diagnosticActionState, Throwable t) {
			InboundCallbackListener inboundCallbackListener = (InboundCallbackListener) getThis(holder,
					diagnosticActionState);
			TransportOptions transportOptions = getTransportOptions(holder, diagnosticActionState);
			/** populate response invocation info */
			Fault fault = (Fault) getParam(holder, diagnosticActionState, 0);
			InvocationInfo info = new InvocationInfo(OperationGenre.OSB_SPLITJOIN);
			String faultCode = "";
			// Same choice as the V1 fault class: the timeout name gives BEA-380000, and anything
			// else gives BEA-380001.
			if (BPELConstants.SYSTEM_REQUEST_TIMEOUT.equals(fault.getName())) {
				faultCode = "BEA-380000";
			} else {
				faultCode = "BEA-380001";
			}

			info.addFaultContext(fault.getClass().getName(), faultCode, fault.getDescription());
			info.put("TransportOptions", transportOptions);
			return info;
		}
	}
}
