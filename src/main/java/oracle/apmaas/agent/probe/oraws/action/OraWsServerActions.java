/*
 * Traces inbound Oracle web service calls on the server side. ProcessMessage builds an
 * OraWsInvocationInfo when a call starts, using the SOAP request and its MessageContext: the
 * endpoint address, an operation name in the form service.method, the servlet request and
 * deployment info. When the call ends, it reads an OraWsInvocationInfo back from
 * actionState.context and adds fault details from a thrown exception or from a SOAP fault in the
 * response. The stored servlet request later supplies the propagation headers. Errors are logged
 * rather than thrown, except ThreadDeath, which is rethrown.
 */
package oracle.apmaas.agent.probe.oraws.action;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.oraws.system.OraWsConstants;
import oracle.apmaas.agent.probe.oraws.system.OraWsInvocationInfo;
import oracle.apmaas.agent.probe.shared.action.DataReportingAction;
import oracle.apmaas.agent.probe.shared.system.extractor.ContainerHttpExtractor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.j2ee.ws.server.mgmt.runtime.model.WebServiceOperationModel;
import oracle.j2ee.ws.server.provider.ProviderPort;
import oracle.j2ee.ws.wsdl.DefinitionImpl;
import oracle.webservices.provider.MessageContext;

public class OraWsServerActions {

	public static class ProcessMessage extends DataReportingAction implements
			OraWsConstants {
		@Override
		public Logger getLogger() {
			return LOGGER;
		}

		@Override
		protected InvocationInfo populateInvocationInfoStart(LocalHolder lh,
				APMActionState actionState) {
			OraWsInvocationInfo invocationInfo = new OraWsInvocationInfo();
			Logger logger = getLogger();
			try {
				// populate request data
				SOAPMessage request = (SOAPMessage) getParam(lh, actionState, 0);
				MessageContext context = (MessageContext) getParam(
						lh, actionState, 1);
				DefinitionImpl wsdlDefinition = (DefinitionImpl) context
						.getProperty("oracle.j2ee.ws.runtime.WSDL");
				ProviderPort provider = (ProviderPort) context
						.getProperty("oracle.integration.platform.web.service.endpoint");
				invocationInfo.endpointAddress = (String) context
						.getProperty("oracle.j2ee.ws.runtime.endpoint-url");
				// If the endpoint-url property is absent, contains throws NullPointerException,
				// which is also caught and leads to a null return.
				if (invocationInfo.endpointAddress
						.contains("/ess-async/essasynccallback")) {
					invocationInfo.operationName = "EssAsyncCallbackService.invoke";
				} else {

					String service = null;
					String method = null;

					// Name resolution falls back in order: the provider's service name and the
					// operation matched from the request; else only the service from the WSDL
					// QName; then the method from the operationName property; anything still null
					// becomes UNKNOWN. For example, with no provider, no WSDL and no property, the
					// name is "UNKNOWN.UNKNOWN".
					if (provider != null) {
						service = provider.getServiceName().getLocalPart();
						WebServiceOperationModel operation = provider
								.getOperationModelFromInputMessage(request);
						if (operation != null) {
							method = operation.getOperationName().getLocalPart();
						} else {
							if (logger.isLoggable(Level.FINER)) {
								logger.log(
										Level.FINER,
										"Could not match up request SOAPMessage with a WSDL operation. This might make it a WebServiceProvider, which isn't supported (except for the ESS Callback)");
							}
						}
					} else if(wsdlDefinition != null){
						if (logger.isLoggable(Level.FINER)) {
							logger.log(Level.FINER,
									"Could not acquire ProviderPort.");
						}
						service = wsdlDefinition.getQName().getLocalPart();
					}
					if (method == null) {
						method = (String) context
								.getProperty("oracle.integration.platform.operationName");
					}

					if (service == null) {
						service = "UNKNOWN";
					}
					if (method == null) {
						method = "UNKNOWN";
					}
					invocationInfo.operationName = service + "." + method;
				}

				// populate deployment info and application data
				HttpServletRequest servletRequest = (HttpServletRequest) context
						.getProperty("transport.http.servletRequest");
				invocationInfo.servletRequest = servletRequest;
				// Deployment info is extracted only when the transport supplied a servlet request;
				// the servlet request field is set either way.
				if (servletRequest != null) {
					ContainerHttpExtractor.extractDeploymentInfo(servletRequest,
							servletRequest == null ? null : servletRequest.getContextPath(),
							invocationInfo);
				}
			} catch (ThreadDeath e) {
				throw e;
			} catch (Throwable t) {
				logger.log(
						Level.WARNING,
						"Caught Throwable while populating InvocationInfo.  This operation invocation will be ignored. "
								+ invocationInfo, t);
				// The partly filled info is dropped and null is returned in its place.
				return null;
			}
			return invocationInfo;
		}

		@Override
		protected void populateInvocationInfoEnd(LocalHolder lh,
				APMActionState actionState, Throwable exception) {
			Logger logger = getLogger();
			OraWsInvocationInfo info = null;
			try {
				// populate response data
				info = (OraWsInvocationInfo) actionState.context;
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "Starting server response: " + info);
				}
				SOAPMessage response = (SOAPMessage) lh.ret;
				// A thrown exception and a SOAP fault in the response can both be recorded for the
				// same call, the exception first.
				if (exception != null) {
					info.addFaultContext(exception);
				}
				// getSOAPBody is called twice; any SOAPException it throws is caught by the
				// Throwable handler, so the remaining fault details are skipped.
				if (response != null
						&& response.getSOAPBody().getFault() != null) {

					SOAPFault fault = response.getSOAPBody().getFault();
					info.addFaultContext(fault.getClass().getCanonicalName(),
							fault.getFaultCode(), fault.getFaultString());
				}

				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "Finishing server response: "
							+ info);
				}
			} catch (ThreadDeath e) {
				throw e;
			} catch (Throwable t) {
				logger.log(
						Level.WARNING,
						"Caught Throwable while populating InvocationInfo during the response.  This operation invocation will be ignored. "
								+ info, t);
			}
		}

		@Override
		protected String collectPropagationContext(
				InvocationInfo invocationInfo) {
			String propagationContext = null;
			// Returns null for info of another type or when no servlet request was captured at
			// start.
			if (invocationInfo instanceof OraWsInvocationInfo) {
				OraWsInvocationInfo info = (OraWsInvocationInfo) invocationInfo;
				HttpServletRequest servletRequest = (HttpServletRequest) info.servletRequest;
				if (servletRequest != null) {
					propagationContext = servletRequest
							.getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");
				}
			}
			return propagationContext;
		}
		
		@Override
		protected String collectPropagationContextV1(
				InvocationInfo invocationInfo) {
			// Same lookup as collectPropagationContext, but it reads the outbound-context header
			// instead.
			String propagationContext = null;
			if (invocationInfo instanceof OraWsInvocationInfo) {
				OraWsInvocationInfo info = (OraWsInvocationInfo) invocationInfo;
				HttpServletRequest servletRequest = (HttpServletRequest) info.servletRequest;
				if (servletRequest != null) {
					propagationContext = servletRequest
							.getHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
				}
			}
			return propagationContext;
		}

		@Override
		protected ProcessingMode getProcessingMode() {
			// Inbound marks this action as the receiving, server side of a call.
			return ProcessingMode.Inbound;
		}

		@Override
		protected InvocationHandler getHandler() {
			return HANDLER;
		}

		@Override
		public InvocationHandler getInvocationHandler() {
			// Returns the same HANDLER as getHandler.
			return HANDLER;
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.ORAWS;
		}
	}

}
