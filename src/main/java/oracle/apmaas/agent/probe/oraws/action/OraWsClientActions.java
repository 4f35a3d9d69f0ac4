/*
 * Records outbound JAX-WS client calls made through the Oracle web services stack. HandleRequest
 * runs on the outgoing request when actions are not suspended and a flow context exists. It works
 * out the endpoint, operation name, host, port and one-way flag, starts an outbound event, adds
 * propagation headers and stores the info in a thread-local. OuterInvoke.postProcess reads that
 * thread-local, adds any fault, ends the event and always clears the thread-local. HandleExclusion
 * suspends the "ORAWS" actions for the calls it wraps, so both other actions return early there.
 */
package oracle.apmaas.agent.probe.oraws.action;

import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.probe.oraws.system.OraWsConstants;
import oracle.apmaas.agent.probe.oraws.system.OraWsInvocationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.j2ee.ws.common.InternalMessageProperties;
import oracle.j2ee.ws.common.addressing.api.AddressingProperties;
import oracle.j2ee.ws.common.jaxws.OracleDispatch;
import oracle.j2ee.ws.common.soap.SoapUtils;

public class OraWsClientActions {

	public static class HandleRequest extends APMStatelessAction implements
			OraWsConstants {
		@Override
		public Logger getLogger() {
			return LOGGER;
		}

		/**
		 * Client JaxWS request.
		 */
		@Override
		public void process(LocalHolder lh) {
			// The info is created before the try so the catch can log endpointAddress, which is
			// still null if the failure happens before it is set.
			OraWsInvocationInfo invocationInfo = new OraWsInvocationInfo();
			try {
				if (areActionExecutionsSuspended("ORAWS")) return;
				if (HANDLER.readFlowContext(invocationInfo) == null) {
					return;
				}

				boolean isCallback = false;
				// collect request data
				SOAPMessageContext soapContext = (SOAPMessageContext) getParam(lh, 0);
				AddressingProperties props = (AddressingProperties) soapContext
						.get("outgoing.addressing.properties");
				// A non-empty RelatesTo marks the message as a callback. A callback always takes
				// its service name from the endpoint path.
				if (props != null && props.getRelatesTo() != null
						&& props.getRelatesTo().length > 0) {
					isCallback = true;
				}
				SOAPMessage soapMessage = soapContext.getMessage();
				OracleDispatch dispatch = InternalMessageProperties
						.getDispatch(soapContext);
				invocationInfo.endpointAddress = dispatch.getEndpointAddress();
				// A malformed address throws inside the try. It is logged by the Throwable handler
				// and no event is started.
				URL endpoint = new URL(invocationInfo.endpointAddress);
				boolean oneway = false;

				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(
							Level.FINEST,
							"Starting client request with endpoint address "
									+ invocationInfo.endpointAddress);
				}
				// A callback path gets a fixed operation name, is always treated as one-way and
				// skips all WSDL matching.
				if (invocationInfo.endpointAddress
						.contains("/ess-async/essasynccallback")) {
					invocationInfo.operationName = "EssAsyncCallbackService.invoke";
					oneway = true;
				} else {

					String method = "";
					// SOAPAction
					String targetOperation = null;
					String serv = null;
					QName svcName = dispatch.getServiceName();
					if (svcName != null && !isCallback
							&& !svcName.getLocalPart().equals(svcName.getNamespaceURI())) {
						serv = svcName.getLocalPart();
					} else {
						// fall back to the end point path as the service name
						serv = endpoint.getPath();
					}

					QName qname = SoapUtils.getSOAPBodyFirstChildQName(soapMessage);
					if (qname != null) {
						method = qname.getLocalPart();
					}
					if (soapMessage.getMimeHeaders() != null) {
						String[] soapActions = soapMessage.getMimeHeaders().getHeader("SOAPAction");

						if (soapActions != null && soapActions.length > 0 && soapActions[0] != null) {
							// Example: the header value "\"urn:getQuote\"" has its quotes turned
							// into spaces and trimmed, giving urn:getQuote.
							targetOperation = soapActions[0].replace('"', ' ').trim(); // SOAPAction
																				// should
																				// be
																				// quoted
																				// url
																				// or
																				// empty
																				// string
							if (targetOperation.isEmpty() || targetOperation.equals(method)) {
								targetOperation = null;
							}
						}
					}

					// a fault message carries "fault" as the first body
					// element, which is reported as the onFault operation
					if (method.equalsIgnoreCase("FAULT")) {
						if (LOGGER.isLoggable(Level.FINER)) {
							LOGGER.log(
									Level.FINER,
									"Client is sending out a fault SOAPMessage.  Assuming operation is onFault.");
						}
						method = "onFault";
					}
					// An intercepted call with exactly two parameters is treated as one-way.
					if (getParamCount(lh) == 2) {
						oneway = true;
					}

					if (dispatch.getAddressingWSDLInfo() != null) {
						List<Operation> ops = dispatch.getAddressingWSDLInfo()
								.getPortTypeOperations();
						if (ops != null && ops.size() > 0) {
							boolean operationFound = false;
							// Operations are checked in WSDL order, and the first one matching
							// either the body element or the SOAPAction wins. On a SOAPAction
							// match, that name replaces method. A ONE_WAY style on the matched
							// operation sets the one-way flag.
							for (Operation op : ops) {
								if (op.getName().equals(method)) {
									if (op.getStyle() != null
											&& op.getStyle().equals(
													OperationType.ONE_WAY)) {
										oneway = true;
									}
									operationFound = true;
									break;
								} else if (targetOperation != null && targetOperation.equals(op.getName())) {
									// SOAPAction is set, use that
									method = targetOperation;
									if (op.getStyle() != null
											&& op.getStyle().equals(
													OperationType.ONE_WAY)) {
										oneway = true;
									}
									operationFound = true;
									break;
								}
							}
							if (LOGGER.isLoggable(Level.FINER) && !operationFound) {
								LOGGER.log(
										Level.FINER,
										"The first body element and the SOAPAction did not match any of the listed operations.");
							}
						}
					}
					// Example: serv "QuoteService" and method "getQuote" give
					// "QuoteService.getQuote". With no body element, method stays empty and the
					// name ends with a dot.
					invocationInfo.operationName = serv + "." + method;
				}
				// populate request data
				invocationInfo.targetHost = endpoint.getHost();
				// URL.getPort returns -1 when the address has no explicit port, so targetPort is
				// then "-1".
				invocationInfo.targetPort = Integer
						.toString(endpoint.getPort());
				invocationInfo.isAsynchronousCall = oneway;
				HANDLER.handleOutboundStart(invocationInfo);

				// add header
				if (soapMessage.getMimeHeaders() != null) {
					// Each header is set only when its context is non-null, and setHeader replaces
					// any value already present.
					String oldPropagateContext = HANDLER.getPropagationContextV1();
					String context = HANDLER.getPropagationContext();
					if (oldPropagateContext != null){
						soapMessage.getMimeHeaders()
								.setHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT", oldPropagateContext);
					}
					if (context != null){
						soapMessage.getMimeHeaders()
								.setHeader("X-ORACLE-APMAAS-AGENT-CONTEXT", context);
					}
				}
				// The info is stored only when every earlier step succeeded. After a failure,
				// OuterInvoke finds nothing and records no end event.
				invocationInfoThreadLocal.set(invocationInfo);
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(
							Level.FINEST,
							"Finishing client request with endpoint address "
									+ invocationInfo.endpointAddress);
				}
			} catch (ThreadDeath e) {
				// ThreadDeath is rethrown so thread termination still proceeds. Any other
				// Throwable is only logged, so instrumentation errors do not break the client
				// call.
				throw e;
			} catch (Throwable t) {
				LOGGER.log(
						Level.WARNING,
						"Caught Throwable during client request [endpointAddress="
								+ invocationInfo.endpointAddress + "]", t);
			}
		}

		@Override
		public InvocationHandler getInvocationHandler() {
			return HANDLER;
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.ORAWS;
		}
	}

	public static class OuterInvoke extends APMAroundAction implements
			OraWsConstants {
		@Override
		public Logger getLogger() {
			return LOGGER;
		}

		@Override
		public void preProcess(LocalHolder lh, APMActionState actionState) {
		}

		/**
		 * Client JaxWS response.
		 */
		@Override
		public void postProcess(LocalHolder lh, APMActionState actionState,
				Throwable exception) {
			OraWsInvocationInfo invocationInfo = null;
			try {
				if (areActionExecutionsSuspended("ORAWS")) return;
				// populate
				invocationInfo = invocationInfoThreadLocal.get();
				if (invocationInfo == null) {
					return;
				}
				invocationInfo.addFaultContext(exception);

				// send data
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(Level.FINEST, "Starting client response: "
							+ invocationInfo);
				}
				HANDLER.handleOutboundEnd(invocationInfo);
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(Level.FINEST, "Finishing client response: "
							+ invocationInfo);
				}
			} catch (ThreadDeath e) {
				throw e;
			} catch (Throwable t) {
				LOGGER.log(
						Level.WARNING,
						"Caught Throwable during response handling.  This operation invocation will be ignored. "
								+ invocationInfo, t);
			} finally {
				// This runs even after the early returns above, so stale info cannot carry into
				// the next call on a reused thread.
				invocationInfoThreadLocal.remove();
			}
		}

		@Override
		public InvocationHandler getInvocationHandler() {
			return HANDLER;
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.ORAWS_CLEANUP;
		}
	}

	public static class HandleExclusion extends APMAroundAction implements
			OraWsConstants {

		@Override
		public Logger getLogger() {
			return LOGGER;
		}

		@Override
		public void preProcess(LocalHolder lh, APMActionState actionState) {
			// Suspension and resumption use the same "ORAWS" key that the other two actions check.
			// While a call wrapped here runs, they return early.
			super.suspendActionExecutions("ORAWS");
		}

		@Override
		public void postProcess(LocalHolder lh, APMActionState actionState,
				Throwable exception) {
			super.resumeActionExecutions("ORAWS");
		}

		@Override
		public InvocationHandler getInvocationHandler() {
			return HANDLER;
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.ORAWS;
		}
	}
}
