/*
 * Instruments outbound business-service calls made through the outbound-statistics handler. Before
 * a request, initRequest first closes a pending failover response. populateRequestInvocationInfo
 * then builds a Wire-mode info for BusinessService refs. For transports other than JMS and EJB, a
 * second Outbound client info is derived, and its flag sends the propagation context into the
 * outgoing request headers. On the response side, the info kept in the action state's context is
 * reused with the thrown Throwable, and only calls that threw count as responses here. postProcess
 * clears the flow context for EJB and JMS before the superclass finishes.
 */
package oracle.apmaas.agent.probe.osb12c.action;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.service.handlerchain.handlers.UpdateOutboundStatistics;
import com.bea.wli.sb.services.dispatcher.DispatchContext;
import com.bea.wli.sb.services.dispatcher.DispatchException;
import com.bea.wli.sb.services.dispatcher.callback.CallbackContext;
import com.bea.wli.sb.transports.RequestHeaders;
import com.bea.wli.sb.transports.RequestMetaData;

import java.net.URI;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb12c.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class BusinessServiceRequest {

	public static class LogBusinessInvocation extends OsbRequestAroundAction {
		/**
		 * Reused to close the previous attempt's response when a dispatch is flagged as a
		 * failover.
		 */
		BusinessServiceResponse.LogFailoverBusinessInvocation logFailoverAction = new BusinessServiceResponse.LogFailoverBusinessInvocation();

		@Override
		protected void initRequest(LocalHolder holder, APMActionState diagnosticsActionState) {

			DispatchContext dispatchContext = (DispatchContext) getParam(holder, diagnosticsActionState, 0);
			// Failover is signalled by Boolean TRUE under "isFailover" in the dispatch options; a
			// missing or non-Boolean value means no failover handling.
			if (Boolean.TRUE.equals(dispatchContext.getOptions().getOptions().get("isFailover"))) {
				CallbackContext callbackContext = (CallbackContext) OsbCommonUtils.getContext(dispatchContext,
						"responseCallbackContext");
				if (callbackContext != null) {
					// The earlier attempt is closed only if its response callback context carries
					// bizResponseFlag TRUE; the failover action's postProcess then runs on this
					// same holder before the new request is set up.
					if (Boolean.TRUE.equals(
							OsbCommonUtils.getCallbackContext(callbackContext.getOptions(), "bizResponseFlag"))) {
						OsbCommonUtils.logCallerInfo(LOGGER, Level.FINEST, "process Failover ", null);
						logFailoverAction.postProcess(holder, diagnosticsActionState, null);
					}
				}

			}

		}

		@Override
		protected InvocationInfo populateRequestInvocationInfo(LocalHolder holder, APMActionState state) {

			DispatchContext dispatchContext = (DispatchContext) getParam(holder, state, 0);
			UpdateOutboundStatistics handler = (UpdateOutboundStatistics) getThis(holder, state);
			Ref ref = handler.getRef();
			Service service = OsbCommonUtils.getService(ref);
			// Any ref type id other than BusinessService returns null, as does a null dispatch
			// context, which is also logged as a warning.
			if (!"BusinessService".equals(ref.getTypeId())) {
				return null;
			}
			if (dispatchContext == null) {
				OsbCommonUtils.logCallerInfo(LOGGER, Level.WARNING, "Argument passed is null, DispatchContext", null);
				return null;
			}
			InvocationInfo info = new InvocationInfo(OperationGenre.OSB_BUSINESS);
			// Wire mode marks the business-service hop itself; the outbound client hop is a
			// separate info built in populateClientInvocationInfo.
			info.processingMode = ProcessingMode.Wire;
			info.put("DispatchContext", dispatchContext);
			info.put("ServiceRef", ref);
			info.put("Service", service);
			// Deployment and operation details come from the ref through
			// BUSINESS_SERVICE_HANDLER_2, the same handler that getInvocationHandler returns.
			getInvocationHandler().prepareDeploymentInfo(info, ref);
			getInvocationHandler().prepareOperationInfo(info, ref);

			return info;
		}

		@Override
		public IOsbHandlerBase getInvocationHandler() {
			return BUSINESS_SERVICE_HANDLER_2;
		}

		@Override
		protected boolean needsClientOutbound(InvocationInfo info) {
			Ref ref = (Ref) info.get("ServiceRef");
			String protocol = OsbCommonUtils.getTransportProtocol(ref);
			if (ref != null && (OsbCommonUtils.isJMSProtocol(protocol) || OsbCommonUtils.isEJBProtocol(protocol))) {
				return false;
			}

			return true;
		}

		@Override
		protected InvocationInfo populateClientInvocationInfo(InvocationInfo info, IOsbHandlerBase handler) {
			// Turns a copy of the wire info into an outbound hop: genre UNKNOWN, Outbound mode,
			// host and port from the handler, and the dispatch URI as the operation name. The port
			// is stored as text, so a port of 8080 becomes "8080".
			InvocationInfo clientInfo = copyInvocationInfo(info);
			clientInfo.operationGenre = OperationGenre.UNKNOWN;
			clientInfo.processingMode = ProcessingMode.Outbound;
			clientInfo.targetHost = handler.getTargetHost(clientInfo);
			clientInfo.targetPort = String.valueOf(handler.getTargetPort(clientInfo));
			clientInfo.operationName = getTargetURI(clientInfo);
			// injectPropagationContext tests clientModeFlag to write the context into request
			// headers instead of taking the superclass path; the client info is also marked
			// asynchronous.
			clientInfo.put("clientModeFlag", true);
			clientInfo.isAsynchronousCall = true;
			return clientInfo;
		}

		public String getTargetURI(InvocationInfo info) {
			DispatchContext dispatchContext = (DispatchContext) info.get("DispatchContext");
			URI uri = dispatchContext.getOptions().getURI();
			// A dispatch without a URI yields an empty operation name rather than null.
			return uri == null ? "" : uri.toString();
		}

		@Override
		protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext) {
			// Does nothing when the info or its DispatchContext is missing; a non-null
			// clientModeFlag is enough to pick the header path.
			if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
				if (invocationInfo.get("clientModeFlag") != null) {
					injectPropagationContextToRequestHeader(invocationInfo, propagationContext);
				} else {
					super.injectPropagationContext(invocationInfo, propagationContext);
				}

			}
		}
		@Override
		protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {
			if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
				if (invocationInfo.get("clientModeFlag") != null) {
					injectPropagationContextToRequestHeaderV1(invocationInfo, propagationContext);
				} else {
					super.injectPropagationContextV1(invocationInfo, propagationContext);
				}

			}
		}

		protected void injectPropagationContextToRequestHeader(InvocationInfo invocationInfo,
				String propagationContext) {

			if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
				DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
				try {
					// The headers come from the dispatch request's metadata; a DispatchException
					// while reading them is logged as a warning, and no header is set.
					RequestHeaders headers = ((RequestMetaData) (dispatchContext.getRequest().getMetaData()))
							.getHeaders();
					Ref ref = (Ref) invocationInfo.get("ServiceRef");
					if (headers != null) {
						String protocol = OsbCommonUtils.getTransportProtocol(ref);

						// JMS transports get the underscore form of the header name, and every
						// other protocol gets the hyphenated form.
						if (OsbCommonUtils.isJMSProtocol(protocol)) {
							headers.setHeader("X_ORACLE_APMAAS_AGENT_CONTEXT", propagationContext);
						} else {
							headers.setHeader("X-ORACLE-APMAAS-AGENT-CONTEXT", propagationContext);
						}
					}

				} catch (DispatchException e) {
					OsbCommonUtils.logCallerInfo(LOGGER, Level.WARNING, null, e);
				}

			}

		}
		protected void injectPropagationContextToRequestHeaderV1(InvocationInfo invocationInfo,
				String propagationContext) {

			if (invocationInfo != null && invocationInfo.get("DispatchContext") != null) {
				DispatchContext dispatchContext = (DispatchContext) invocationInfo.get("DispatchContext");
				try {
					RequestHeaders headers = ((RequestMetaData) (dispatchContext.getRequest().getMetaData()))
							.getHeaders();
					Ref ref = (Ref) invocationInfo.get("ServiceRef");
					if (headers != null) {

						String protocol = OsbCommonUtils.getTransportProtocol(ref);
						// The V1 layout picks names by protocol: HTTP and SB get both the JAXRS
						// and OUTBOUND headers with the same value, JMS gets its own JMS header,
						// and any other transport gets PROPAGATION_CONTEXT.
						if (OsbCommonUtils.isHTTPProtocol(protocol) || OsbCommonUtils.isSBProtocol(protocol)) {
							headers.setHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT", propagationContext);
							headers.setHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT", propagationContext);
						} else if (OsbCommonUtils.isJMSProtocol(protocol)) {
							headers.setHeader("X_ORACLE_APMAAS_JMS_CONTEXT", propagationContext);
						} else {
							headers.setHeader("PROPAGATION_CONTEXT", propagationContext);
						}
					}

				} catch (DispatchException e) {
					OsbCommonUtils.logCallerInfo(LOGGER, Level.WARNING, null, e);
				}

			}

		}


		@Override
		protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder,
																APMActionState diagnosticsActionState, Throwable t) {
			UpdateOutboundStatistics statistics = (UpdateOutboundStatistics) getThis(holder, diagnosticsActionState);
			Ref serviceRef = statistics.getRef();
			if (!"BusinessService".equals(serviceRef.getTypeId())) {
				return null;
			}

			// The response reuses the info stored in the action state's context at request time;
			// if none was stored, no response is recorded.
			InvocationInfo info = (InvocationInfo) diagnosticsActionState.context;
			if (info == null) {
				return null;
			}
			// Keeps the raw Throwable under "Throwable" and also derives a fault context from it.
			info.put("Throwable", t);

			info.addFaultContext(t);

			return info;
		}

		@Override
		protected boolean needsResponse(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
			// Only an exception thrown for a BusinessService ref counts as a response here; a
			// normal return gives false.
			if (t != null) {
				UpdateOutboundStatistics handler = (UpdateOutboundStatistics) getThis(holder, diagnosticActionState);
				Ref serviceRef = handler.getRef();
				return "BusinessService".equals(serviceRef.getTypeId());
			}
			return false;

		}

		public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
			UpdateOutboundStatistics handler = (UpdateOutboundStatistics) getThis(holder, diagnosticActionState);
			Ref ref = handler.getRef();
			String protocol = OsbCommonUtils.getTransportProtocol(ref);

			// For EJB and JMS transports, which get no client outbound info from
			// needsClientOutbound when the ref is present, the flow context is cleared before the
			// superclass finishes the action.
			if (OsbCommonUtils.isEJBProtocol(protocol) || OsbCommonUtils.isJMSProtocol(protocol)) {
				getInvocationHandler().clearFlowContext(null);
			}

			super.postProcess(holder, diagnosticActionState, t);
		}

	}

}
