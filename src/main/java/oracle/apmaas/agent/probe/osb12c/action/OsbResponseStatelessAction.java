/*
 * Ends the instrumented response of an OSB 12c call, and does so only when
 * OsbCommonUtils.isWeblogic12() is true. process asks the subclass for a response InvocationInfo.
 * It then uses that info's DispatchContext to find the request InvocationInfo stored earlier, and
 * ends it through the handler from getInvocationHandler. In Wire mode the inbound end runs first,
 * then the stored info is read again for the outbound end. The two ends pass the response
 * propagation context to each other through the DispatchContext. An "IS_RESPONSE_HANDLED" entry
 * skips the handler calls, but the stored request info is still removed.
 */
package oracle.apmaas.agent.probe.osb12c.action;

import com.bea.wli.sb.services.dispatcher.DispatchContext;

import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb12c.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public abstract class OsbResponseStatelessAction extends OsbStatelessAction
implements OsbCommonInfo {

	/**
	 * A null result makes getInvocationInfoFromRequest return null, so process ends without
	 * calling the handler.
	 */
	protected abstract InvocationInfo populateResponseInvocationInfo(LocalHolder holder);

	public abstract IOsbHandlerBase getInvocationHandler();

	/**
	 * The hooks from here to copyInvocationInfo return null, false, nothing or their argument. Of
	 * them, process calls only initRequest.
	 */
	protected InvocationHandler getPreProcessInvocationHandler() {
		return null;
	}

	protected InvocationHandler getPostProcessInvocationHandler() {
		return null;
	}

	protected boolean needsPreProcess(InvocationInfo invocationInfo) {
		return false;
	}

	protected boolean needsPostProcess(InvocationInfo invocationInfo) {
		return false;
	}

	protected boolean needsCleanUp(LocalHolder holder) {
		return false;
	}

	protected boolean needsUnmark(LocalHolder holder) {
		return false;
	}

	protected void cleanUp(LocalHolder holder) {
	}

	protected void unmark(LocalHolder holder) {
	}

	protected void initRequest(LocalHolder holder) {
	}

	protected InvocationInfo copyInvocationInfo(InvocationInfo ii) {
		return ii;
	}

	/**
	 * Check whether the request needs to be processed
	 *
	 * @param holder Local holder
	 * @return True if the request needs to be processed
	 */
	protected boolean needToProcess(LocalHolder holder) {
		// On any other server process returns before initRequest runs, so nothing is read or
		// removed.
		if (!OsbCommonUtils.isWeblogic12()) {
			return false;
		}

		return true;
	}

	@Override
	public void process(LocalHolder holder) {
		if (!needToProcess(holder)) {
			return;
		}

		// Preinvoke
		initRequest(holder);

		InvocationInfo respInfo = populateResponseInvocationInfo(holder);
		// If respInfo has no DispatchContext entry, respInfo itself comes back and is used as the
		// request info.
		InvocationInfo reqInfo = getInvocationInfoFromRequest(respInfo);
		InvocationHandler handler = getInvocationHandler();

		if (reqInfo != null) {
			// handleInboundResponse removes the stored entry, so the lookup below finds an
			// outbound info only if one is still there. If none is found, the outbound end is
			// skipped.
			if (ProcessingMode.Wire == reqInfo.processingMode) {
				//Handle the inbound response first
				handleInboundResponse(reqInfo, handler);

				//Retrieve the req Info from the request again
				reqInfo = getInvocationInfoFromRequest(respInfo);
				if (reqInfo != null) {
					handleOutboundResponse(reqInfo, handler);
				}
			} else {
				handleInboundResponse(reqInfo, handler);
			}
		}
	}

	/**
	 * Handle the inbound Info for response
	 * @param invocationInfo invocation Info
	 * @param handler handler
	 */
	protected void handleInboundResponse(InvocationInfo invocationInfo, InvocationHandler handler) {
		// The marker guards only the end call and the context hand-off; the stored info is removed
		// either way.
		if (invocationInfo.get("IS_RESPONSE_HANDLED") == null) {
			handler.handleInboundEnd(invocationInfo);
			// The context is written under RESPONSE_PROPAGATION_CONTEXT with flag true, which is
			// where collectResponsePropagationContext reads it for the outbound end.
			String propagationContext = handler.getResponsePropagationContext();
			if (propagationContext != null) {
				injectResponsePropagationContext(invocationInfo, propagationContext);
			}
		}
		removeInvocationInfoFromRequest(invocationInfo);
	}

	/**
	 * Handle the Outbound Info for response
	 * @param invocationInfo invocation Info
	 * @param handler handler
	 */
	private void handleOutboundResponse(InvocationInfo invocationInfo, InvocationHandler handler) {
		if (invocationInfo.get("IS_RESPONSE_HANDLED") == null) {
			// The context is given to the handler before handleOutboundEnd so that the end call
			// can use it. PROPAGATION_CONTEXT is removed first.
			String propagationContext = collectResponsePropagationContext(invocationInfo);
			if (propagationContext != null) {
				handler.setResponsePropagationContext(propagationContext);
			}

			removePropagationContext(invocationInfo);
			handler.handleOutboundEnd(invocationInfo);
		}

		removeInvocationInfoFromRequest(invocationInfo);
	}

	protected void injectResponsePropagationContext(
			InvocationInfo reqInfo, String context) {
		if (reqInfo != null && reqInfo.get("DispatchContext") != null) {
			DispatchContext dctx = (DispatchContext) reqInfo.get("DispatchContext");
			OsbCommonUtils.setContext(dctx, "RESPONSE_PROPAGATION_CONTEXT", true, context);
		}
	}

	/**
	 * Removal uses the "InvocationInfo" key with flag false, the same key and flag that
	 * getInvocationInfoFromRequest reads with.
	 */
	protected void removeInvocationInfoFromRequest(InvocationInfo reqInfo) {
		if (reqInfo != null && reqInfo.get("DispatchContext") != null) {
			DispatchContext dctx = (DispatchContext) reqInfo.get("DispatchContext");
			OsbCommonUtils.removeContext(dctx, "InvocationInfo", false);
		}
	}

	protected InvocationInfo getInvocationInfoFromRequest(InvocationInfo respInfo) {
		if (respInfo == null || respInfo.get("DispatchContext") == null) {
			return respInfo;
		}

		DispatchContext dctx = (DispatchContext) respInfo.get("DispatchContext");
		InvocationInfo reqInfo = (InvocationInfo) OsbCommonUtils.getContext(dctx, "InvocationInfo", false);

		if (reqInfo != null) {
			// Fault data from the response info is copied onto the stored request info, so a fault
			// seen at response time reaches the handler's end call.
			reqInfo.shallowCopyFaultContext(respInfo);
		}
		return reqInfo;
	}

	protected String collectResponsePropagationContext(InvocationInfo reqInfo) {
		String ctxt = null;

		if (reqInfo != null && reqInfo.get("DispatchContext") != null) {
			DispatchContext dctx = (DispatchContext) reqInfo.get("DispatchContext");
			// Returns null when there is no DispatchContext or nothing was stored, and the caller
			// then leaves the handler unchanged.
			ctxt = (String) OsbCommonUtils.getContext(dctx, "RESPONSE_PROPAGATION_CONTEXT", true);
		}
		return ctxt;
	}

	protected void removePropagationContext(InvocationInfo reqInfo) {
		if (reqInfo != null && reqInfo.get("DispatchContext") != null) {
			DispatchContext dctx = (DispatchContext) reqInfo.get("DispatchContext");
			OsbCommonUtils.removeContext(dctx, "PROPAGATION_CONTEXT", true);
		}
	}

}
