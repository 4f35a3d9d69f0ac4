/*
 * Instruments OSB proxy service invocations made through ServiceInvoker. On entry,
 * LogProxyInvocation reads the DispatchContext argument and the invoker's Ref and builds an
 * OSB_PROXY InvocationInfo. It marks the request wire when a propagation context is already
 * present, otherwise inbound. The propagation context is searched in a fixed order: the dispatch
 * context via the superclass, then the transport request headers chosen by protocol, then the raw
 * servlet request header; the V1 methods repeat this search with a different set of header names.
 * Header removal runs only after the superclass removal finds nothing, and response handling only
 * records a thrown fault.
 */
package oracle.apmaas.agent.probe.osb12c.action;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.service.handlerchain.handlers.ServiceInvoker;
import com.bea.wli.sb.services.dispatcher.DispatchContext;
import com.bea.wli.sb.services.dispatcher.DispatchException;
import com.bea.wli.sb.transports.RequestHeaders;
import com.bea.wli.sb.transports.RequestMetaData;

import java.util.Enumeration;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb12c.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class ProxyServiceRequest {
	public static class LogProxyInvocation extends
	OsbRequestAroundAction implements OsbCommonInfo {
		@Override
		protected InvocationInfo populateRequestInvocationInfo(
				LocalHolder holder, APMActionState state) {

			// Argument 0 is the dispatch context, and the receiver is the ServiceInvoker whose Ref
			// identifies the proxy. The Ref is read before the null check, so a null dctx still
			// reaches getRef and then returns null with a warning.
			DispatchContext dctx = (DispatchContext) getParam(holder, state, 0);

			ServiceInvoker invoker = (ServiceInvoker) getThis(holder, state);
			Ref ref = invoker.getRef();
			if (dctx == null) {
				OsbCommonInfo.LOGGER.log(Level.WARNING,
						"Argument passed is null, DispatchContext");
				return null;
			}

			InvocationInfo ii = new InvocationInfo(
					OperationGenre.OSB_PROXY);
			// Both entries must be stored before getPreInfo runs. It reads ServiceRef from ii and
			// passes ii to collectPropagationContext, which needs DispatchContext.
			ii.put("DispatchContext", dctx);
			ii.put("ServiceRef", ref);

			//Determine whether the request is inbound or wire
			Object preinfo = getPreInfo(ii, dctx, "FLOW_CONTEXT");
			if (preinfo != null) {
				//The request is wire
				ii.processingMode = ProcessingMode.Wire;
			} else {
				//The request is inbound
				ii.processingMode = ProcessingMode.Inbound;
			}

			getInvocationHandler().prepareDeploymentInfo(ii, ref);
			getInvocationHandler().prepareOperationInfo(ii, ref);

			return ii;
		}
		
		/**
		 * Returns a non-null marker when the request should count as wire. Example: a JMS proxy
		 * whose propagation context is found gets a fresh Object without consulting the dispatch
		 * context. An HTTP proxy falls through to the FLOW_CONTEXT lookup and is wire only if that
		 * lookup returns non-null.
		 */
		protected Object getPreInfo(InvocationInfo ii, DispatchContext dctx, String propName) {
			Ref ref = (Ref)ii.get("ServiceRef");
			if (ref != null
					&& OsbCommonUtils.isJMSProtocol(ref)
					&& collectPropagationContext(ii) != null) {
				// The request is wire
				return new Object();
			}
			return OsbCommonUtils.getContext(dctx, propName, true);
		}

		@Override
		public IOsbHandlerBase getInvocationHandler() {
			return PROXY_SERVICE_HANDLER;
		}

		/**
		 * Collect propagation context from Weblogic dispatch context and request header including servlet request.
		 */
		@Override
		protected String collectPropagationContext(InvocationInfo reqInfo) {
			// Each later source is tried only while ctxt is still null, so the dispatch context
			// takes precedence over request headers, which take precedence over the servlet
			// header. The superclass lookup is skipped when no DispatchContext was stored.
			String ctxt = null;

			if (reqInfo != null && reqInfo.get("DispatchContext") != null) {
				// Get Propagation Context from Dispatch Context
				ctxt = super.collectPropagationContext(reqInfo);
			}

			if (ctxt == null) {
				// Get Propagation Context from Request Header
				ctxt = collectPropagationContextFromRequestHeader(reqInfo);
			}

			if (ctxt == null) {
				//Get Propagation Context from  servlet request
				ctxt = collectPropagationContextFromServletRequestHeader(
						reqInfo, "X-ORACLE-APMAAS-AGENT-CONTEXT");
			}

			return ctxt;
		}

		/**
		 * Collect propagation context from Weblogic dispatch context and request header including servlet request.
		 */
		@Override
		protected String collectPropagationContextV1(InvocationInfo reqInfo) {
			// Same precedence as collectPropagationContext, but the header and servlet lookups use
			// the outbound-style names, including the servlet header
			// X-ORACLE-APMAAS-OUTBOUND-CONTEXT.
			String ctxt = null;

			if (reqInfo != null && reqInfo.get("DispatchContext") != null) {
				// Get Propagation Context from Dispatch Context
				ctxt = super.collectPropagationContextV1(reqInfo);

			}

			if (ctxt == null) {
				// Get Propagation Context from Request Header
				ctxt = collectPropagationContextFromRequestHeaderV1(reqInfo);
			}

			if (ctxt == null) {
				//Get Propagation Context from  servlet request
				ctxt = collectPropagationContextFromServletRequestHeader(
						reqInfo, "X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
			}

			return ctxt;
		}

		/**
		 * Find the propagation context from servlet request header
		 */
		protected String collectPropagationContextFromServletRequestHeader(
				InvocationInfo invocationInfo, String propagationContextHeaderName) {
			String propagationContext = null;
			if (invocationInfo != null
					&& invocationInfo.get("DispatchContext") != null) {
				DispatchContext dctx = (DispatchContext) invocationInfo
						.get("DispatchContext");

				// The servlet request is looked up as a property of the DispatchContext
				Object request = OsbCommonUtils.getContext(dctx,
						"javax.servlet.http.request", true);
				if (request != null && request instanceof HttpServletRequest) {
					HttpServletRequest servletRequest = (HttpServletRequest)request;
					// Only the first value of the named header is used, turned into a String; if
					// the header is absent the result stays null.
					Enumeration headerValues = servletRequest.getHeaders(propagationContextHeaderName);
					if (headerValues != null && headerValues.hasMoreElements()) {
						propagationContext = String.valueOf(headerValues.nextElement());
					}
				}
			}
			return propagationContext;
		}

		/**
		 * This method is used to collect the propagation context from the request header
		 */
		protected String collectPropagationContextFromRequestHeader(
				InvocationInfo reqInfo) {
			if (reqInfo != null && reqInfo.get("DispatchContext") != null) {
				DispatchContext dctx = (DispatchContext) reqInfo.get("DispatchContext");
				Ref ref;

				try {
					// The source Ref decides which header name is read, and the cast assumes the
					// metadata is a RequestMetaData. A DispatchException from these calls makes
					// the method return null instead of propagating.
					ref = dctx.getSourceMetadata().getRef();
					RequestMetaData metaData = (RequestMetaData) dctx.getRequest().getMetaData();
					RequestHeaders headers = metaData.getHeaders();

					if (headers == null) {
						OsbCommonInfo.LOGGER.log(Level.INFO,
								"request headers is null");
						return null;
					}

					String propagationContext = null;

					String protocol = OsbCommonUtils.getTransportProtocol(ref);
					// HTTP and SB transports read the hyphenated name and JMS reads the underscore
					// spelling. EJB reads nothing and yields null; any other transport reads
					// PROPAGATION_CONTEXT.
					if (OsbCommonUtils.isHTTPProtocol(protocol)
							|| OsbCommonUtils.isSBProtocol(protocol)) {
						propagationContext = (String) headers.getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");
					} else if (OsbCommonUtils.isJMSProtocol(protocol)) {
						propagationContext = (String) headers.getHeader("X_ORACLE_APMAAS_AGENT_CONTEXT");
					} else if (!OsbCommonUtils.isEJBProtocol(protocol)) {
						//For non HTTP, non JMS and non EJB protocol, the propagation context is stored in Request Header
						propagationContext = (String) headers.getHeader("PROPAGATION_CONTEXT");
					}

					return propagationContext;
				}
				catch (DispatchException e) {
					return null;
				}
			}

			return null;
		}

		/**
		 * This method is used to collect the propagation context from the request header
		 */
		protected String collectPropagationContextFromRequestHeaderV1(
				InvocationInfo reqInfo) {
			if (reqInfo != null && reqInfo.get("DispatchContext") != null) {
				DispatchContext dctx = (DispatchContext) reqInfo.get("DispatchContext");
				Ref ref;
				try {
					ref = dctx.getSourceMetadata().getRef();
					RequestMetaData metaData = (RequestMetaData) dctx.getRequest().getMetaData();
					RequestHeaders headers = metaData.getHeaders();

					if (headers == null) {
						OsbCommonInfo.LOGGER.log(Level.INFO,
								"request headers is null");
						return null;
					}

					String propagationContext = null;

					String protocol = OsbCommonUtils.getTransportProtocol(ref);
					if (OsbCommonUtils.isHTTPProtocol(protocol)
							|| OsbCommonUtils.isSBProtocol(protocol)) {
						// For HTTP and SB, the outbound name is tried first and the JAX-RS name
						// only when it is absent. For example, a request carrying only
						// X-ORACLE-APMAAS-JAXRS-CONTEXT is still found here.
						propagationContext = (String) headers.getHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
						if (propagationContext == null) {
							propagationContext = (String) headers.getHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT");
						}
					} else if (OsbCommonUtils.isJMSProtocol(protocol)) {
						// In this variant JMS reads a JMS-specific underscore name.
						propagationContext = (String) headers.getHeader("X_ORACLE_APMAAS_JMS_CONTEXT");
					} else if (!OsbCommonUtils.isEJBProtocol(protocol)) {
						//For non HTTP, non JMS and non EJB protocol, the propagation context is stored in Request Header
						propagationContext = (String) headers.getHeader("PROPAGATION_CONTEXT");
					}

					return propagationContext;
				} catch (DispatchException e) {
					return null;
				}
			}
			return null;
		}

		@Override
		protected Object removePropagationContext(InvocationInfo reqInfo) {
			// Header deletion is attempted only when the superclass removal returns null. The
			// header helpers return null on every path, so a null result here does not show
			// whether headers were deleted.
			Object removed = super.removePropagationContext(reqInfo);

			if (removed == null) {
				removed = removePropagationContextFromRequestHeader(reqInfo);
			}

			return removed;
		}

		@Override
		protected Object removePropagationContextV1(InvocationInfo reqInfo) {
			Object removed = super.removePropagationContextV1(reqInfo);

			if (removed == null) {
				removed = removePropagationContextFromRequestHeaderV1(reqInfo);
			}

			return removed;
		}

		protected Object removePropagationContextFromRequestHeader(InvocationInfo reqInfo) {
			if (reqInfo != null && reqInfo.get("DispatchContext") != null) {
				DispatchContext dctx = (DispatchContext) reqInfo.get("DispatchContext");
				try {
					RequestMetaData metaData = (RequestMetaData) dctx.getRequest().getMetaData();
					RequestHeaders headers = metaData.getHeaders();
					if (headers == null) {
						return null;
					}

					// Both spellings are deleted regardless of transport, covering the HTTP/SB and
					// JMS names read by collectPropagationContextFromRequestHeader;
					// PROPAGATION_CONTEXT is left in place.
					headers.deleteHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");
					headers.deleteHeader("X_ORACLE_APMAAS_AGENT_CONTEXT");
				} catch (DispatchException e) {
					// The failure is logged as a warning, and null is returned just as on success.
					OsbCommonUtils.logCallerInfo(LOGGER, Level.WARNING, null, e);
					return null;
				}
			}
			return null;
		}

		protected Object removePropagationContextFromRequestHeaderV1(InvocationInfo reqInfo) {
			if (reqInfo != null && reqInfo.get("DispatchContext") != null) {
				DispatchContext dctx = (DispatchContext) reqInfo.get("DispatchContext");
				try {
					RequestMetaData metaData = (RequestMetaData) dctx.getRequest().getMetaData();
					RequestHeaders headers = metaData.getHeaders();
					if (headers == null) {
						return null;
					}

					// Deletes all four names the V1 lookup can read, including
					// PROPAGATION_CONTEXT.
					headers.deleteHeader("PROPAGATION_CONTEXT");
					headers.deleteHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
					headers.deleteHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT");
					headers.deleteHeader("X_ORACLE_APMAAS_JMS_CONTEXT");
				} catch (DispatchException e) {
					OsbCommonUtils.logCallerInfo(LOGGER, Level.WARNING, null, e);
					return null;
				}
			}
			return null;
		}

		@Override
		protected boolean needsResponse(LocalHolder holder,
				APMActionState state, Throwable t) {
			// Response processing runs only for a call that threw; a normal return yields false.
			if (t != null) {
				return true;
			}

			return false;
		}

		@Override
		protected InvocationInfo populateResponseInvocationInfo(
				LocalHolder holder, APMActionState state, Throwable t) {
			// The request-side InvocationInfo comes from state.context and gets the Throwable and
			// its fault context added. The method returns null when no request info is present.
			InvocationInfo invocationInfo = (InvocationInfo) state.context;
			if (invocationInfo == null) {
				return null;
			}
			invocationInfo.put("Throwable", t);
			invocationInfo.addFaultContext(t);

			return invocationInfo;
		}
	}
}
