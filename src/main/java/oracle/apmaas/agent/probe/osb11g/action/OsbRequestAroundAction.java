/*
 * Base around-action for intercepted OSB requests. preProcess gets an InvocationInfo from the
 * subclass and starts an inbound, outbound or Wire (both-sided) observation on the handler. It
 * moves trace propagation headers on the TransportOptions, then leaves the info in state.context
 * and on the transport options. postProcess rebuilds a response info through the subclass and ends
 * the matching observations. The end helpers mark each info with IS_RESPONSE_HANDLED so it is
 * ended once. Two header formats are handled, a current one and a V1 one.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import com.bea.wli.sb.transports.TransportOptions;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public abstract class OsbRequestAroundAction extends APMAroundAction implements OsbCommonInfo {

	/**
	 * Used in Wire mode, where one intercepted call is both a send and a receive. The outbound
	 * side keeps the original object and the inbound side gets a separate copy, so each carries
	 * its own instance details and its own IS_RESPONSE_HANDLED flag.
	 */
	public static class InboundOutboundInfo {
		public InvocationInfo inboundInvInfo;
		public InvocationInfo outboundInvInfo;

		InboundOutboundInfo(InvocationInfo invInfo) {
			this.outboundInvInfo = invInfo;
			this.inboundInvInfo = copyInvocationInfo(invInfo);
		}

		/**
		 * Copies the header fields and only the seven listed keys. Any other key in the source,
		 * such as IS_RESPONSE_HANDLED or PREVIOUS_OUTBOUND_INVOCATION_INFO, is not copied, so the
		 * copy starts unhandled.
		 */
		protected InvocationInfo copyInvocationInfo(InvocationInfo info) {
			InvocationInfo newInfo = new InvocationInfo(info.operationGenre);
			newInfo.deploymentName = info.deploymentName;
			newInfo.deploymentFileName = info.deploymentFileName;
			newInfo.additionalDeploymentInfo = info.additionalDeploymentInfo;
			newInfo.operationName = info.operationName;
			newInfo.processingMode = info.processingMode;
			newInfo.dyeConfig = info.dyeConfig;
			newInfo.put("RouterContext", info.get("RouterContext"));
			newInfo.put("TransportOptions", info.get("TransportOptions"));
			newInfo.put("TransportSender", info.get("TransportSender"));
			newInfo.put("MessageContext", info.get("MessageContext"));
			newInfo.put("PipelineContext", info.get("PipelineContext"));
			newInfo.put("ServiceRef", info.get("ServiceRef"));
			newInfo.put("Throwable", info.get("Throwable"));
			return newInfo;
		}
	}

	public void preProcess(LocalHolder holder, APMActionState state) {
		// Checked before the handler lookup, so on WebLogic 12 nothing runs, not even the SEVERE
		// log.
		if (!needToProcess(holder, state))
			return;

		IOsbHandlerBase handler = getInvocationHandler();
		if (handler == null) {
			LOGGER.log(Level.SEVERE,
					"No handler configured for the action class " + this.getClass().getName());
			return;
		}

		// A population failure is logged and the observation dropped, so it does not reach the
		// intercepted call. ThreadDeath is rethrown first so thread termination is not swallowed.
		InvocationInfo info = null;
		try {
			info = populateRequestInvocationInfo(holder, state);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			LOGGER.log(Level.WARNING, "Failed to populate invocation info - observation is ignored", t);
			return;
		}

		if (info == null)
			return;

		// state.context is set only for a matching mode. For a null or any other mode nothing
		// starts, and needsOutboundResponse later finds no context from this call.
		if (ProcessingMode.Inbound == info.processingMode) {
			handleInboundRequest(info, handler);
			state.context = info;
		} else if (ProcessingMode.Outbound == info.processingMode) {
			handleOutboundRequest(info, handler);
			state.context = info;
		} else if (ProcessingMode.Wire == info.processingMode) {
			// The outbound leg starts and injects its headers before the inbound leg reads and
			// removes incoming headers. The inbound copy then links back to the original outbound
			// info, and that copy becomes the context.
			InboundOutboundInfo inboundOutboundInfo = new InboundOutboundInfo(info);
			handleOutboundRequest(inboundOutboundInfo.outboundInvInfo, handler);
			handleInboundRequest(inboundOutboundInfo.inboundInvInfo, handler);
			inboundOutboundInfo.inboundInvInfo.put("PREVIOUS_OUTBOUND_INVOCATION_INFO", info);
			state.context = inboundOutboundInfo.inboundInvInfo;
		}
	}

	/**
	 * The start is recorded and the info stored before the handler's contexts are read. Each
	 * format is injected when its value is non-null, so both headers can go out together.
	 */
	protected void handleOutboundRequest(InvocationInfo info, InvocationHandler handler) {

		info.appendInstanceDetails("Outbound");
		handler.handleOutboundStart(info);
		storeInvocationInfoForResponse(info);

		String oldPropagationContext = handler.getPropagationContextV1();
		String propagationContext = handler.getPropagationContext();

		if (oldPropagationContext != null)
			injectPropagationContextV1(info, oldPropagationContext);
		if (propagationContext != null)
			injectPropagationContext(info, propagationContext);
	}

	/**
	 * A V1 value wins. With both headers present, the handler gets only the V1 value and both
	 * headers are removed. With only the current header, that value is set and its header is
	 * removed.
	 */
	private void handleInboundRequest(InvocationInfo info, InvocationHandler handler) {
		// Read incoming propagation context
		String propagationContext = collectPropagationContext(info);
		String oldPropagationContext = collectPropagationContextV1(info);

		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.log(Level.FINEST, "Inbound processing, get request propagation context: " + propagationContext);
			LOGGER.log(Level.FINEST,
					"Inbound processing, get V1 request propagation context: " + oldPropagationContext);
		}

		if (oldPropagationContext != null) {
			handler.setPropagationContextV1(oldPropagationContext);
			removePropagationContextV1(info);
			if (propagationContext != null)
				removePropagationContext(info);
		} else if (propagationContext != null) {
			handler.setPropagationContext(propagationContext);
			removePropagationContext(info);
		}
		info.appendInstanceDetails("Inbound");
		// Start Processing
		handler.handleInboundStart(info);
		storeInvocationInfoForResponse(info);
	}

	public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
		// Handles a Wire call whose outbound leg was one-way and asynchronous. That leg is ended
		// from the link on the response info, before and apart from needsResponse.
		if (needsOutboundResponse(holder, diagnosticActionState, t)) {
			InvocationInfo info = populateResponseInvocationInfo(holder, diagnosticActionState, t);
			if (info != null) {
				IOsbHandlerBase handler = getInvocationHandler();
				InvocationInfo preInfo = (InvocationInfo) info.get("PREVIOUS_OUTBOUND_INVOCATION_INFO");
				if (preInfo != null)
					handleOutboundResponse(t, preInfo, handler);
			}

		}
		if (needsResponse(holder, diagnosticActionState, t)) {
			InvocationInfo info = populateResponseInvocationInfo(holder, diagnosticActionState, t);
			if (info == null)
				return;
			IOsbHandlerBase handler = getInvocationHandler();
			if (ProcessingMode.Inbound == info.processingMode) {
				handleInboundResponse(t, info, handler);
			} else if (ProcessingMode.Outbound == info.processingMode) {
				handleOutboundResponse(t, info, handler);
			} else if (ProcessingMode.Wire == info.processingMode) {
				// In Wire mode the inbound side ends here. The outbound side ends here only when
				// the one-way branch above did not take it, and the IS_RESPONSE_HANDLED check also
				// stops a second end.
				handleInboundResponse(t, info, handler);
				if (!needsOutboundResponse(holder, diagnosticActionState, t)) {
					InvocationInfo preInfo = (InvocationInfo) info.get("PREVIOUS_OUTBOUND_INVOCATION_INFO");
					if (preInfo != null)
						handleOutboundResponse(t, preInfo, handler);
				}
			}
		}
	}

	protected abstract InvocationInfo populateRequestInvocationInfo(LocalHolder holder, APMActionState state);

	/**
	 * A null info or a missing TransportOptions is a silent no-op. The sibling helpers below use
	 * the same guard and return null in that case.
	 */
	protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext) {
		if (null == invocationInfo || null == invocationInfo.get("TransportOptions"))
			return;
		TransportOptions transportOptions = (TransportOptions) invocationInfo.get("TransportOptions");
		OsbCommonUtils.setContext(transportOptions, "X-ORACLE-APMAAS-AGENT-CONTEXT", true, propagationContext);
	}

	protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {
		if (null == invocationInfo || null == invocationInfo.get("TransportOptions"))
			return;
		TransportOptions transportOptions = (TransportOptions) invocationInfo.get("TransportOptions");
		OsbCommonUtils.setContext(transportOptions, "PROPAGATION_CONTEXT", true, propagationContext);
	}

	protected String collectPropagationContext(InvocationInfo invocationInfo) {
		if (null == invocationInfo || null == invocationInfo.get("TransportOptions"))
			return null;
		TransportOptions transportOptions = (TransportOptions) invocationInfo.get("TransportOptions");
		return (String) OsbCommonUtils.getContext(transportOptions, "X-ORACLE-APMAAS-AGENT-CONTEXT", true);
	}

	protected String collectPropagationContextV1(InvocationInfo invocationInfo) {
		if (null == invocationInfo || null == invocationInfo.get("TransportOptions"))
			return null;
		TransportOptions transportOptions = (TransportOptions) invocationInfo.get("TransportOptions");
		return (String) OsbCommonUtils.getContext(transportOptions, "PROPAGATION_CONTEXT", true);
	}

	protected Object removePropagationContext(InvocationInfo invocationInfo) {
		if (null == invocationInfo || null == invocationInfo.get("TransportOptions"))
			return null;
		TransportOptions transportOptions = (TransportOptions) invocationInfo.get("TransportOptions");
		return OsbCommonUtils.removeContext(transportOptions, "X-ORACLE-APMAAS-AGENT-CONTEXT", true);
	}

	protected Object removePropagationContextV1(InvocationInfo invocationInfo) {
		if (null == invocationInfo || null == invocationInfo.get("TransportOptions"))
			return null;
		TransportOptions transportOptions = (TransportOptions) invocationInfo.get("TransportOptions");
		return OsbCommonUtils.removeContext(transportOptions, "PROPAGATION_CONTEXT", true);
	}

	@Override
	public abstract IOsbHandlerBase getInvocationHandler();

	protected boolean needToProcess(LocalHolder holder, APMActionState state) {
		// Not processed here on WebLogic 12
		if (OsbCommonUtils.isWeblogic12())
			return false;
		return true;
	}

	/**
	 * Attaches the info to its own TransportOptions under the InvocationInfo key. The boolean
	 * argument is false here, where the propagation headers pass true.
	 */
	protected void storeInvocationInfoForResponse(InvocationInfo invocationInfo) {
		if (null == invocationInfo || null == invocationInfo.get("TransportOptions"))
			return;
		TransportOptions transportOptions = (TransportOptions) invocationInfo.get("TransportOptions");
		OsbCommonUtils.setContext(transportOptions, "InvocationInfo", false, invocationInfo);
	}

	/**
	 * Ends at most once per info object. The first call sets IS_RESPONSE_HANDLED and later calls
	 * do nothing. The throwable is not passed to the handler.
	 */
	protected void handleInboundResponse(Throwable t, InvocationInfo info, InvocationHandler handler) {
		if (info.get("IS_RESPONSE_HANDLED") == null) {
			handler.handleInboundEnd(info);
			info.put("IS_RESPONSE_HANDLED", "true");
		}
	}

	protected void handleOutboundResponse(Throwable t, InvocationInfo info, InvocationHandler handler) {
		if (info.get("IS_RESPONSE_HANDLED") == null) {
			handler.handleOutboundEnd(info);
			info.put("IS_RESPONSE_HANDLED", "true");
		}

	}

	protected abstract boolean needsResponse(LocalHolder holder, APMActionState diagnosticActionState, Throwable t);

	/**
	 * True only for a Wire context whose linked outbound info is asynchronous and has IS_ONEWAY
	 * set, and then the stored Boolean decides. For example, async with IS_ONEWAY false returns
	 * false, so postProcess ends that leg in its Wire branch. The context's processingMode must be
	 * non-null.
	 */
	protected boolean needsOutboundResponse(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
		InvocationInfo invocationInfo = (InvocationInfo) diagnosticActionState.context;
		if (invocationInfo == null)
			return false;
		if (invocationInfo.processingMode.equals(ProcessingMode.Wire)) {
			InvocationInfo outboundInvocationInfo = (InvocationInfo) invocationInfo
					.get("PREVIOUS_OUTBOUND_INVOCATION_INFO");
			if (outboundInvocationInfo != null && outboundInvocationInfo.isAsynchronousCall) {
				if (outboundInvocationInfo.get("IS_ONEWAY") != null) {
					return (Boolean) outboundInvocationInfo.get("IS_ONEWAY");
				}
			}
		}
		return false;
	}

	protected abstract InvocationInfo populateResponseInvocationInfo(LocalHolder holder,
			APMActionState diagnosticActionState, Throwable t);

	/**
	 * Every action of this family reports itself as an OSB entry point.
	 */
	public EntryPoint getEntryPoint() {
		return EntryPoint.OSB;
	}
}
