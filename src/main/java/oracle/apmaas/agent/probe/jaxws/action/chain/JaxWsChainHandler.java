/*
 * Instruments JAX-WS handler callbacks on both the calling and the serving side, turning each SOAP
 * exchange into an InvocationInfo that is started and ended through HANDLER. handleMessage works
 * out the side from the endpoint address property and the phase from the outbound flag, then
 * routes to one of four request or response methods. The request methods create the InvocationInfo
 * and store it in the MessageContext under oracle.apmaas.jaxws.info. The matching response,
 * handleFault or close call later takes it back and removes it before ending it, so later phases
 * find nothing to end again. Propagation context travels in custom HTTP headers. Timing of the
 * agent's own work is kept as a metric record in the same MessageContext between the request and
 * response phases.
 */
package oracle.apmaas.agent.probe.jaxws.action.chain;

import com.sun.xml.ws.api.handler.MessageHandlerContext;
import com.sun.xml.ws.api.message.Message;
import com.sun.xml.ws.api.model.wsdl.WSDLBoundOperation;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetricCollector;
import oracle.apmaas.agent.instrumentation.metrics.InternalInstrumentationMetricRecord;
import oracle.apmaas.agent.probe.jaxws.system.JaxWsConstants;
import oracle.apmaas.agent.probe.shared.system.extractor.ContainerHttpExtractor;

/**
 * One instance holds only the service name; all per-exchange state lives in the MessageContext,
 * not in fields.
 */
public class JaxWsChainHandler implements WLSMessageHandler, JaxWsConstants {

	/**
	 * Cached service QName used as the operation-name prefix; filled by setServiceName or, on the
	 * serving side, by the first WSDL service name seen in extractServiceName.
	 */
	private QName m_serviceName;

	/**
	 * Empty subclasses serve only as Class labels for internal metric records, chosen by
	 * getInternalMetricActionName.
	 */
	public class JaxWsChainServerHandler extends JaxWsChainHandler {
	}

	public class JaxWsChainClientHandler extends JaxWsChainHandler {
	}

	@Override
	public QName getServiceName() {
		return m_serviceName;
	}

	@Override
	public void setServiceName(QName serviceName) {
		m_serviceName = serviceName;
	}

	/**
	 * Returns a fresh empty set on each call, so this handler claims no SOAP header names.
	 */
	public Set getHeaders() {
		return new HashSet();
	}

	protected void removeInvocationInfo(InvocationInfo info) {
		// Looks up the MessageContext that the request methods stored inside info, then removes
		// info from it, so later close, fault or response calls for the same exchange find null
		// and skip it.
		MessageContext messageContext = (MessageContext) info
				.get("MESSAGE_CONTEXT_JAXWS");
		messageContext.remove("oracle.apmaas.jaxws.info");
	}

	public void close(MessageContext messageContext) {
		// Only one-way invocations are ended here, because they get no response message to end
		// them in handleInboundResponse or handleOutboundResponse; a synchronous info still
		// present here is removed and only logged.
		if (!HANDLER.isEntryPointEnabled(EntryPoint.JAXWS)) {
			return;
		}

		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.log(Level.FINEST,
					"close() is invoked: "
							+ messageContext.getClass().getName());
		}

		InvocationInfo info = (InvocationInfo) messageContext
				.get("oracle.apmaas.jaxws.info");

		if (info != null) {
			removeInvocationInfo(info);

			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.log(Level.FINEST, "info.isAsynchronousCall = "
						+ info.isAsynchronousCall + " in " + info.operationName
						+ ":" + info.operationGenre);
			}
			if (!info.isAsynchronousCall) {
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(Level.FINEST,
							"WARNING: it is not oneway, but we found invocationinfo in close(). "
									+ info.toString());
				}
			} else {
				boolean isClient = isCallSideHandler(messageContext);
				// Post-process timing reuses the record left by the request phase, or a new one if
				// none is there; unlike handleFault, the key is not removed from the context here.
				InternalInstrumentationMetricRecord metricRecord = (InternalInstrumentationMetricRecord) messageContext
						.get("oracle.apmaas.jaxws.metric.record.key");
				metricRecord = updatePostProcessStart(metricRecord, isClient);
				try {
					if (isClient) {
						if (LOGGER.isLoggable(Level.FINEST)) {
							LOGGER.log(
									Level.FINEST,
									"AsynchronousCall: found client side invocationinfo in close(). "
											+ info.toString());
						}
						HANDLER.handleOutboundEnd(info);
					} else {
						HANDLER.handleInboundEnd(info);

						if (LOGGER.isLoggable(Level.FINEST)) {
							LOGGER.log(
									Level.FINEST,
									"AsynchronousCall: found server side invocationinfo in close(). "
											+ info.toString());
						}
					}
				} finally {
					// Closes the timing even if ending the invocation throws; that exception is
					// not caught in this method.
					updatePostProcessEnd(metricRecord);
				}
			}
		}
	}

	public boolean handleFault(MessageContext messageContext) {

		// Always returns true, so the fault keeps moving through the handler chain whatever
		// happens in the monitoring code.
		if (!HANDLER.isEntryPointEnabled(EntryPoint.JAXWS)) {
			return true;
		}
		InternalInstrumentationMetricRecord metricRecord = (InternalInstrumentationMetricRecord) messageContext
				.get("oracle.apmaas.jaxws.metric.record.key");

		// Removed up front because the fault path ends the exchange, so no later response call
		// reuses this timing record.
		messageContext
				.remove("oracle.apmaas.jaxws.metric.record.key");

		boolean isClient = isCallSideHandler(messageContext);

		metricRecord = updatePostProcessStart(metricRecord, isClient);
		try {
			InvocationInfo info = (InvocationInfo) messageContext
					.get("oracle.apmaas.jaxws.info");

			if (info != null) {
				removeInvocationInfo(info);
				try {
					SOAPMessage msg = null;
					// The SOAP view comes either from the RI Message or from a SOAPMessageContext;
					// if the context is both, the second branch wins.
					if (messageContext instanceof MessageHandlerContext) {
						MessageHandlerContext context = (MessageHandlerContext) messageContext;
						Message message = context.getMessage();
						msg = message.readAsSOAPMessage();
					}
					if (messageContext instanceof SOAPMessageContext) {
						SOAPMessageContext sContext = (SOAPMessageContext) messageContext;
						msg = sContext.getMessage();
					}
					if (msg != null) {
						SOAPBody body = msg.getSOAPBody();
						if (body != null) {
							SOAPFault fault = body.getFault();
							// Fault class name, code and string are attached only when the body
							// actually holds a fault.
							if (fault != null)
								info.addFaultContext(fault.getClass()
										.getCanonicalName(),
										fault.getFaultCode(),
										fault.getFaultString());
						}
					}
				} catch (ThreadDeath td) {
					// ThreadDeath is rethrown in every catch of this class so thread stops are not
					// swallowed; any other failure here only loses the fault details.
					throw td;
				} catch (Throwable t) {
					LOGGER.log(
							Level.WARNING,
							"APMaaS agent failed to get detailed context for the jax-ws fault. ",
							t);
				}

				// Marks the invocation as faulted even when the details above could not be read.
				info.addFaultContext(true);
			}

			// The end call gets whatever the lookup returned, including null when no request was
			// tracked for this exchange.
			if (isClient) {
				HANDLER.handleOutboundEnd(info);
			} else {
				HANDLER.handleInboundEnd(info);
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable e) {
			LOGGER.log(Level.WARNING,
					"APMaaS agent failed to monitor the jax-ws fault. ", e);
		} finally {
			updatePostProcessEnd(metricRecord);
		}
		return true;
	}

	public boolean handleMessage(MessageContext messageContext) {
		if (!HANDLER.isEntryPointEnabled(EntryPoint.JAXWS)) {
			return true;
		}

		try {
			// Outbound flag plus side give four cases: client outbound is the request being sent,
			// client inbound the reply received, server inbound the request received, server
			// outbound the reply sent.
			boolean isOutboundMesg = (Boolean) messageContext
					.get("javax.xml.ws.handler.message.outbound");
			boolean isClient = isCallSideHandler(messageContext);
			if (isClient) {
				if (isOutboundMesg) {
					// Request phases open a pre-process timing record and store it in the context,
					// a null one when metrics are off, for the reply phase to pick up.
					InternalInstrumentationMetricRecord metricRecord = updatePreProcessStart(isClient);

					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.log(Level.FINEST, "jax-ws Outbound request handling.");
					} 
					try {
						handleOutboundRequest(messageContext);
					} finally {
						metricRecord = updatePreProcessEnd(metricRecord);
						messageContext
								.put("oracle.apmaas.jaxws.metric.record.key", metricRecord);
					}

				} else {
					// Reply phases fetch that record, wrap their work in post-process timing, and
					// remove the key in finally so it does not stay in the context.
					InternalInstrumentationMetricRecord metricRecord = (InternalInstrumentationMetricRecord) messageContext
							.get("oracle.apmaas.jaxws.metric.record.key");
					metricRecord = updatePostProcessStart(metricRecord, isClient);
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.log(Level.FINEST,
								"jax-ws Outbound response handling.");
					}
					try {
						handleOutboundResponse(messageContext);
					} finally {
						metricRecord = updatePostProcessEnd(metricRecord);
						messageContext.remove("oracle.apmaas.jaxws.metric.record.key");
					}
				}
			} else {
				if (isOutboundMesg) {
					InternalInstrumentationMetricRecord metricRecord = (InternalInstrumentationMetricRecord) messageContext
							.get("oracle.apmaas.jaxws.metric.record.key");
					metricRecord = updatePostProcessStart(metricRecord, isClient);
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.log(Level.FINEST,
								"jax-ws Inbound response handling.");
					}
					try {
						handleInboundResponse(messageContext);
					} finally {
						metricRecord = updatePostProcessEnd(metricRecord);
						messageContext.remove("oracle.apmaas.jaxws.metric.record.key");
					}
				} else {    
					InternalInstrumentationMetricRecord metricRecord = updatePreProcessStart(isClient);
					
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.log(Level.FINEST, "jax-ws Inbound request handling.");
					} 
					try {
						handleInboundRequest(messageContext);
					} finally {
						metricRecord = updatePreProcessEnd(metricRecord);
						messageContext
									.put("oracle.apmaas.jaxws.metric.record.key", metricRecord);
					}
				}
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable e) {
			LOGGER.log(Level.WARNING,
					"APMaaS agent failed to monitor the jax-ws message. ",
					e);
		}

		// Every non-ThreadDeath failure above is logged and the message still goes on, since true
		// is returned in all those cases.
		return true;
	}

	/**
	 * get inbound jax-ws request info and set propagation context
	 * */
	protected void handleInboundRequest(MessageContext messageContext) {
		try {
			InvocationInfo info = new InvocationInfo(OperationGenre.JAXWS);

			// Must run before extractInvocationOperationInfo because the operation name prefix
			// comes from m_serviceName.
			extractServiceName(messageContext);

			extractInvocationOperationInfo(messageContext, info);

			HttpServletRequest request = (HttpServletRequest) messageContext
					.get(MessageContext.SERVLET_REQUEST);

			// A null servlet request is passed on with a null context path instead of being
			// dereferenced.
			ContainerHttpExtractor
					.extractDeploymentInfo(request, request == null ? null
							: request.getContextPath(), info);

			if (messageContext
					.containsKey(MessageContext.HTTP_REQUEST_HEADERS)) {
				@SuppressWarnings("unchecked")
				Map<String, List<String>> httpHeaders = (Map<String, List<String>>) messageContext
						.get(MessageContext.HTTP_REQUEST_HEADERS);
				List<String> oldVals = httpHeaders
						.get("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
				List<String> vals = httpHeaders
						.get("X-ORACLE-APMAAS-AGENT-CONTEXT");

				// Only the first value of a header is used, and the OUTBOUND-CONTEXT header wins
				// over AGENT-CONTEXT: if a request carries both, setPropagationContextV1 gets the
				// first and the AGENT-CONTEXT entry stays in the header map untouched.
				if (oldVals != null && oldVals.size() > 0) {
					HANDLER.setPropagationContextV1((String) oldVals
							.toArray()[0]);
					// The consumed header is taken out of the request's header map.
					httpHeaders.remove("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");

					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.log(
								Level.FINEST,
								"set propagation context: " + oldVals.toArray()[0]
								);
					}
				} else if (vals != null && vals.size() > 0) {
					HANDLER.setPropagationContext((String) vals.toArray()[0]);
					httpHeaders.remove("X-ORACLE-APMAAS-AGENT-CONTEXT");

					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.log(
								Level.FINEST,
								"set propagation context: " + vals.toArray()[0]
								);
					}
				}
			}

			boolean isOneway = isOneway(messageContext);
			if (isOneway) {
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(
							Level.FINEST,
							"identified oneway: " + info.operationName
									+ ":" + info.operationGenre
							);
				}
			}
			// One-way requests are flagged asynchronous so that close, not handleInboundResponse,
			// ends them.
			info.isAsynchronousCall = isOneway;
			HANDLER.handleInboundStart(info);
			// Both back-references are set only after handleInboundStart; if that call throws,
			// nothing is stored and later phases find no info.
			info.put("MESSAGE_CONTEXT_JAXWS", messageContext);
			messageContext.put("oracle.apmaas.jaxws.info", info);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			LOGGER.log(Level.WARNING,
					"APMaaS agent failed to monitor the inbound jax-ws request. ",
					t);
		}
	}

	/**
	 * get inbound jax-ws response info and set http header
	 * */
	protected void handleInboundResponse(MessageContext messageContext) {
		try {
			InvocationInfo info = (InvocationInfo) messageContext
					.get("oracle.apmaas.jaxws.info");
			// No stored info means the request phase failed or another phase already ended this
			// exchange; nothing is ended then.
			if (null == info) {			  
			  LOGGER.log(
						Level.WARNING,
						"APMaaS agent failed to retrieve InvocationInfo in handleInboundResponse. Abort inbound response handling.");
				return;
			}
			removeInvocationInfo(info);
			if (info.isAsynchronousCall) {
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(
							Level.FINEST,
							"WARNING: asynchronous call is not supposed to trigger response. info: "
									+ info.toString());
				}
			}
			HANDLER.handleInboundEnd(info);
			// Read after ending the invocation; a null or empty context adds no headers.
			String context = HANDLER.getResponsePropagationContext();
			if ((context != null) && !context.isEmpty()) {
				if (LOGGER.isLoggable(Level.FINEST))
					LOGGER.log(
							Level.FINEST,
							"get response propagation context: "
									+ context);
				// One single-element list is shared by both response headers, so each carries
				// exactly that one value.
				List<String> vals = new ArrayList<String>(1);
				vals.add(context);
				if (messageContext.get(MessageContext.HTTP_RESPONSE_HEADERS) != null)
				{
					@SuppressWarnings("unchecked")
					Map<String, List<String>> httpHeaders = (Map<String, List<String>>) messageContext
							.get(MessageContext.HTTP_RESPONSE_HEADERS);
					if (httpHeaders
							.containsKey("X-ORACLE-APMAAS-OUTBOUND-CONTEXT")) {
						if (LOGGER.isLoggable(Level.FINEST)) {
							List<String> valTmp = httpHeaders
									.get("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
							LOGGER.log(
									Level.FINEST,
									"WARNING: http headers already have key X-ORACLE-APMAAS-OUTBOUND-CONTEXT with value "
											+ valTmp.toString());
						}
					}
					if (httpHeaders
							.containsKey("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT")) {
						if (LOGGER.isLoggable(Level.FINEST)) {
							List<String> valTmp = httpHeaders
									.get("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT");
							LOGGER.log(
									Level.FINEST,
									"WARNING: http headers already have key X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT with value "
											+ valTmp.toString());
						}
					}
					// Existing values under either key are overwritten; the checks above only log
					// them at FINEST.
					httpHeaders.put("X-ORACLE-APMAAS-OUTBOUND-CONTEXT",
							vals);
					httpHeaders.put("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT", vals);
				} else {
					// With no response header map yet, a new one holding just the two headers is
					// placed into the context.
					Map<String, List<String>> httpHeaders = new HashMap<String, List<String>>();
					httpHeaders.put("X-ORACLE-APMAAS-OUTBOUND-CONTEXT",
							vals);
					httpHeaders.put("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT",
							vals);
					messageContext.put(MessageContext.HTTP_RESPONSE_HEADERS,
							httpHeaders);
				}
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			LOGGER.log(
					Level.WARNING,
					"APMaaS agent failed to monitor the inbound jax-ws response. ",
					t);
		}
	}

	/**
	 * Record the outbound jax-ws request and add propagation context headers
	 * */
	protected void handleOutboundRequest(MessageContext messageContext) {
		try {
			InvocationInfo info = new InvocationInfo(OperationGenre.JAXWS);

			extractInvocationOperationInfo(messageContext, info);

			String endpointAddress = (String) messageContext
					.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
			// This is the address whose presence made isCallSideHandler return true; a malformed
			// one throws and is logged below, leaving the request untracked.
			URL endpointAddressUrl = new URL(endpointAddress);

			info.targetHost = endpointAddressUrl.getHost();
			info.targetPort = Integer.toString(endpointAddressUrl.getPort() != -1 ? endpointAddressUrl.getPort() : endpointAddressUrl.getDefaultPort());
			boolean isOneway = isOneway(messageContext);
			if (isOneway) {
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(
							Level.FINEST,
							"identified oneway: " + info.operationName
									+ ":" + info.operationGenre
							);
				}
			}
			info.isAsynchronousCall = isOneway;
			HANDLER.handleOutboundStart(info);

			info.put("MESSAGE_CONTEXT_JAXWS", messageContext);
			messageContext.put("oracle.apmaas.jaxws.info", info);

			// Read after handleOutboundStart; each non-null value becomes one outgoing header.
			String oldContextPropagation = HANDLER
					.getPropagationContextV1();
			String contextPropagation = HANDLER.getPropagationContext();

			if ((oldContextPropagation != null)
					|| (contextPropagation != null)) {
				// A header map is created only when there is a context to send, so requests
				// without one are left unchanged.
				if (!messageContext
						.containsKey(MessageContext.HTTP_REQUEST_HEADERS)) {
					Map<String, List<String>> httpHeaders = new HashMap<String, List<String>>();
					messageContext.put(MessageContext.HTTP_REQUEST_HEADERS,
							httpHeaders);
				}
				@SuppressWarnings("unchecked")
				Map<String, List<String>> httpHeaders = (Map<String, List<String>>) messageContext
						.get(MessageContext.HTTP_REQUEST_HEADERS);
				List<String> oldValTmp = httpHeaders
						.get("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
				// An existing header is never overwritten; it is logged as a warning and the new
				// value for that key is dropped.
				if (oldValTmp != null) {
					LOGGER.log(
							Level.WARNING,
							"APMaaS agent failed to monitor the outbound jax-ws response. Http header already exists whereas it is not supposed to be there: "
									+ MessageContext.HTTP_REQUEST_HEADERS
									+ oldValTmp.toString());
				} else {
					if (oldContextPropagation != null) {
						List<String> oldVals = new ArrayList<String>(1);
						oldVals.add(oldContextPropagation);
						httpHeaders.put(
								"X-ORACLE-APMAAS-OUTBOUND-CONTEXT", oldVals);
					}
				}

				List<String> valTmp = httpHeaders
						.get("X-ORACLE-APMAAS-AGENT-CONTEXT");
				if (valTmp != null) {
					LOGGER.log(
							Level.WARNING,
							"APMaaS agent failed to monitor the outbound jax-ws response. Http header already exists whereas it is not supposed to be there: "
									+ MessageContext.HTTP_REQUEST_HEADERS
									+ valTmp.toString());
				} else {
					if (contextPropagation != null) {
						List<String> vals = new ArrayList<String>(1);
						vals.add(contextPropagation);
						httpHeaders.put(
								"X-ORACLE-APMAAS-AGENT-CONTEXT", vals);
					}
				}
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			LOGGER.log(Level.WARNING,
					"APMaaS agent failed to monitor the outgoing jax-ws request. ",
					t);
		}
	}

	/**
	 * Get http headers from outbound response
	 * */
	protected void handleOutboundResponse(MessageContext messageContext) {
		try {
			// Headers are read before the info check, so a response propagation context is still
			// taken up even when no invocation gets ended.
			if (messageContext
					.containsKey(MessageContext.HTTP_RESPONSE_HEADERS)) {
				@SuppressWarnings("unchecked")
				Map<String, List<String>> httpHeaders = (Map<String, List<String>>) messageContext
						.get(MessageContext.HTTP_RESPONSE_HEADERS);

				List<String> vals = httpHeaders
						.get("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");

				// The OUTBOUND-CONTEXT header wins; when it is used, both context headers are
				// removed, matching handleInboundResponse, which writes the same value under both
				// keys.
				if ((vals != null) && (vals.size() > 0)) {
					if (LOGGER.isLoggable(Level.FINEST))
						LOGGER.log(
								Level.FINEST,
								"http headers include X-ORACLE-APMAAS-OUTBOUND-CONTEXT, the value is "
										+ vals.toArray()[0]);
					HANDLER.setResponsePropagationContext((String) vals
							.toArray()[0]);
					httpHeaders.remove("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
					httpHeaders.remove("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT");
				} else {
					// Only when that header is absent or empty is the AGENT-RESPONSE-CONTEXT value
					// used.
					vals = httpHeaders
							.get("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT");
					if ((vals != null) && (vals.size() > 0)) {
						if (LOGGER.isLoggable(Level.FINEST))
							LOGGER.log(
									Level.FINEST,
									"http headers include X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT, the value is "
											+ vals.toArray()[0]);
						HANDLER.setResponsePropagationContext((String) vals
								.toArray()[0]);
						httpHeaders.remove("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT");
					}
				}
			}

			InvocationInfo info = (InvocationInfo) messageContext
					.get("oracle.apmaas.jaxws.info");
			if (null == info) {
				LOGGER.log(
						Level.WARNING,
						"APMaaS agent failed to retrieve InvocationInfo in handleOutboundResponse. Abort outbound response handling.");
				return;
			}
			removeInvocationInfo(info);

			if (info.isAsynchronousCall) {
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(
							Level.FINEST,
							"WARNING: asynchronous call is not supposed to trigger response. info: "
									+ info.toString());
				}
			}

			HANDLER.handleOutboundEnd(info);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			LOGGER.log(Level.WARNING,
					"APMaaS agent failed to monitor the outgoing jax-ws response. ",
					t);
		}
	}

	protected boolean isCallSideHandler(MessageContext context) {

		// The calling side is recognised by a set endpoint address property; a null context counts
		// as the serving side.
		return (context != null)
				&& (context.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY) != null);
	}

	protected void extractInvocationOperationInfo(
			MessageContext messageContext, InvocationInfo info) {
		// Builds service.operation: service local part OrderService and payload element placeOrder
		// give OrderService.placeOrder, or Undefined.placeOrder with no name cached. In this class
		// the client path never calls extractServiceName, so there the prefix depends on
		// setServiceName or a name cached earlier.
		String serviceName = "Undefined";
		if (m_serviceName != null)
			serviceName = m_serviceName.getLocalPart();
		String operationSuffix = extractOperationSuffix(messageContext, info);
		info.operationName = serviceName + "." + operationSuffix;
	}

	/**
	 * Extract operation details from message context.
	 * 
	 * @return operation suffix (the name of the operation without the service name)
	 */
	protected String extractOperationSuffix(MessageContext messageContext, InvocationInfo info) {
		// Assumes a MessageHandlerContext; any other context type throws ClassCastException, which
		// the calling request method catches and logs, leaving that exchange untracked. The suffix
		// is the payload element's local name, and concatenation turns a null one into the text
		// null.
		MessageHandlerContext messageHandlerContext = (MessageHandlerContext) messageContext;
		Message message = messageHandlerContext.getMessage();
		return message.getPayloadLocalPart();
	}

	protected void extractServiceName(MessageContext messageContext) {
		QName serviceQName = (QName) messageContext
				.get(MessageContext.WSDL_SERVICE);
		// The first non-null WSDL service name wins; later ones never replace the cached value.
		if ((serviceQName != null) && (null == m_serviceName)) {
			m_serviceName = serviceQName;
		}
	}

	protected boolean isOneway(MessageContext messageContext) {
		// Stays false when no bound operation matches the message or the context is of another
		// type.
		boolean isOneway = false;

		if (messageContext instanceof MessageHandlerContext) {
			MessageHandlerContext messageHandlerContext = (MessageHandlerContext) messageContext;
			Message message = messageHandlerContext.getMessage();
			if (messageHandlerContext.getPort() != null) {
				WSDLBoundOperation wsdlBoundOperation = message
						.getOperation(messageHandlerContext.getPort());
				if (wsdlBoundOperation != null) {
					isOneway = wsdlBoundOperation.getOperation().isOneWay();
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.log(Level.FINEST,
								"wsdlBoundOperation.getOperation().isOneWay() returns "
										+ isOneway);
					}
				}
			} else {
				// Without a port, the result is the negation of the Boolean stored under the RI
				// one-way key.
				Boolean notOneway = (Boolean) messageHandlerContext
						.get("com.sun.xml.ws.server.OneWayOperation");
				isOneway = !notOneway.booleanValue();
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(
							Level.FINEST,
							"messageHandlerContext.get(BindingProviderProperties.ONE_WAY_OPERATION) returns "
									+ notOneway);
				}
			}
		} else {
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.log(
						Level.FINEST,
						"WARNING: can't judge oneway as messageContext is not an instance of MessageHandlerContext. "
								+ messageContext.getClass().getName());
			}
		}
		return isOneway;
	}

	/*
	 * Internal Agent Instrumentation Metric Implementation
	 */

	protected InternalInstrumentationMetricRecord updatePreProcessStart(
			boolean isClient) {
		// Returns null when metrics are disabled; the end and post methods accept that null.
		InternalInstrumentationMetricRecord metricRecord = null;
		if (InternalInstrumentationMetricCollector.enableInstrumentationMetric) {
			metricRecord = new InternalInstrumentationMetricRecord(
					getInternalMetricActionName(isClient));

			InternalInstrumentationMetricCollector
					.updatePreProcessStart(metricRecord);
		}
		return metricRecord;
	}

	protected InternalInstrumentationMetricRecord updatePreProcessEnd(
			InternalInstrumentationMetricRecord metricRecord) {
		if (InternalInstrumentationMetricCollector.enableInstrumentationMetric
				&& (metricRecord != null)) {

			InternalInstrumentationMetricCollector
					.updatePreProcessEnd(metricRecord);
		}
		return metricRecord;
	}

	protected InternalInstrumentationMetricRecord updatePostProcessStart(
			InternalInstrumentationMetricRecord metricRecord, boolean isClient) {
		// Unlike updatePreProcessStart, always yields a non-null record, creating one even when
		// metrics are disabled.
		if (metricRecord == null) {
			metricRecord = new InternalInstrumentationMetricRecord(
					getInternalMetricActionName(isClient));
		}
		if (InternalInstrumentationMetricCollector.enableInstrumentationMetric) {

			InternalInstrumentationMetricCollector
					.updatePostProcessStart(metricRecord);
		}
		return metricRecord;
	}

	protected InternalInstrumentationMetricRecord updatePostProcessEnd(
			InternalInstrumentationMetricRecord metricRecord) {
		// No-op when metrics are off or the record is null; the record is returned unchanged for
		// the caller to keep.
		if (InternalInstrumentationMetricCollector.enableInstrumentationMetric
				&& (metricRecord != null)) {

			InternalInstrumentationMetricCollector
					.updatePostProcessEnd(metricRecord);
		}

		return metricRecord;
	}

	protected Class<?> getInternalMetricActionName(boolean isClient) {
		Class<?> result = null;
		// Picks the client or server marker class as the record's action label.
		if (isClient) {
			result = JaxWsChainClientHandler.class;
		} else
			result = JaxWsChainServerHandler.class;

		return result;
	}
}
