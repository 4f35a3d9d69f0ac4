/*
 * Instruments Jersey client requests as outbound calls, with one nested action for asynchronous
 * sends and one for synchronous ones. At start each action names the call after the canonical
 * target URL plus the HTTP verb, records target host and port, and stores the ClientRequest in the
 * invocation info under JAXRS_CLIENT_REQUEST_KEY. The inject methods read that entry back to write
 * a propagation header onto the request, so they can only act after the start step has stored it.
 * At the end a thrown Throwable marks the call as a fault, and the synchronous action can also
 * read a context value from a stored response.
 */
package oracle.apmaas.agent.probe.jaxrs.action.weblogic;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.jaxrs.action.utils.JaxrsOperation;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsConstants;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsInvocationInfo;
import oracle.apmaas.agent.probe.shared.action.DataReportingAction;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.glassfish.jersey.client.ClientRequest;

public class Jaxrs2ClientAction {
    public Jaxrs2ClientAction() {
    }

    /**
     * Behaves like the synchronous action, except that it flags the call as asynchronous and has
     * no step that reads a response context header.
     */
    public static class AsyncClientHandleAroundAction extends DataReportingAction implements JaxrsConstants {
        public AsyncClientHandleAroundAction() {
        }

        protected InvocationInfo populateInvocationInfoStart(LocalHolder localHolder, APMActionState diagnosticActionState) {
            ClientRequest clientRequest = (ClientRequest)this.getParam(localHolder, diagnosticActionState, 0);
            URI targetURL = clientRequest.getUri();
            String httpMethod = clientRequest.getMethod();
            String clientOperationName = JaxrsOperation.canonicalizeUri(targetURL) + "_" + httpMethod;
            JaxrsInvocationInfo invocationInfo = new JaxrsInvocationInfo(clientOperationName, this.getProcessingMode());
            invocationInfo.isAsynchronousCall = true;
            // Kept here because the inject methods receive only the invocation info and need the
            // request to add headers to it.
            invocationInfo.put("JAXRS_CLIENT_REQUEST_KEY", clientRequest);
            invocationInfo.targetHost = targetURL.getHost();
            invocationInfo.targetPort = JaxrsOperation.getPort(targetURL);
            return invocationInfo;
        }

        protected void populateInvocationInfoEnd(LocalHolder localHolder, APMActionState diagnosticActionState, Throwable t) {
            JaxrsInvocationInfo invocationInfo = (JaxrsInvocationInfo)diagnosticActionState.context;
            if (invocationInfo != null) {
                // Only a thrown Throwable marks a fault here; an error status in a returned
                // response does not. A missing context leaves nothing to update.
                if (t != null) {
                    invocationInfo.isFault = true;
                }

            }
        }

        protected ProcessingMode getProcessingMode() {
            return ProcessingMode.Outbound;
        }

        protected InvocationHandler getHandler() {
            return JaxrsConstants.HANDLER;
        }

        protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext) {
            ClientRequest clientRequest = (ClientRequest)invocationInfo.get("JAXRS_CLIENT_REQUEST_KEY");
            if (clientRequest != null) {
                // put replaces any values already under this header name, so the request carries
                // exactly one context value. If no request was stored, nothing is written.
                List<Object> header = new ArrayList();
                header.add(propagationContext);
                clientRequest.getHeaders().put("X-ORACLE-APMAAS-AGENT-CONTEXT", header);
            }

        }

        /**
         * Writes the same value as injectPropagationContext, but under the older JAXRS context
         * header, which the server side reads in preference to the agent header.
         */
        protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {
            ClientRequest clientRequest = (ClientRequest)invocationInfo.get("JAXRS_CLIENT_REQUEST_KEY");
            if (clientRequest != null) {
                List<Object> header = new ArrayList();
                header.add(propagationContext);
                clientRequest.getHeaders().put("X-ORACLE-APMAAS-JAXRS-CONTEXT", header);
            }

        }

        public Logger getLogger() {
            return LOGGER;
        }

        public InvocationHandler getInvocationHandler() {
            return HANDLER;
        }

        public EntryPoint getEntryPoint() {
            return EntryPoint.JAXRS;
        }
    }

    /**
     * Synchronous counterpart of the asynchronous action; besides injecting headers, it can pull a
     * context value back from the response.
     */
    public static class ClientHandleAroundAction extends DataReportingAction implements JaxrsConstants {
        public ClientHandleAroundAction() {
        }

        public Logger getLogger() {
            return LOGGER;
        }

        protected InvocationInfo populateInvocationInfoStart(LocalHolder localHolder, APMActionState diagnosticActionState) {
            ClientRequest clientRequest = (ClientRequest)this.getParam(localHolder, diagnosticActionState, 0);
            URI targetURL = clientRequest.getUri();
            String httpMethod = clientRequest.getMethod();
            String clientOperationName = JaxrsOperation.canonicalizeUri(targetURL) + "_" + httpMethod;
            JaxrsInvocationInfo invocationInfo = new JaxrsInvocationInfo(clientOperationName, this.getProcessingMode());
            invocationInfo.put("JAXRS_CLIENT_REQUEST_KEY", clientRequest);
            invocationInfo.targetHost = targetURL.getHost();
            invocationInfo.targetPort = JaxrsOperation.getPort(targetURL);
            return invocationInfo;
        }

        protected void populateInvocationInfoEnd(LocalHolder localHolder, APMActionState diagnosticActionState, Throwable t) {
            JaxrsInvocationInfo invocationInfo = (JaxrsInvocationInfo)diagnosticActionState.context;
            if (invocationInfo != null) {
                if (t != null) {
                    invocationInfo.isFault = true;
                }

            }
        }

        protected ProcessingMode getProcessingMode() {
            return ProcessingMode.Outbound;
        }

        protected InvocationHandler getHandler() {
            return JaxrsConstants.HANDLER;
        }

        protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext) {
            ClientRequest clientRequest = (ClientRequest)invocationInfo.get("JAXRS_CLIENT_REQUEST_KEY");
            if (clientRequest != null) {
                List<Object> header = new ArrayList();
                header.add(propagationContext);
                clientRequest.getHeaders().put("X-ORACLE-APMAAS-AGENT-CONTEXT", header);
            }

        }

        protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {
            ClientRequest clientRequest = (ClientRequest)invocationInfo.get("JAXRS_CLIENT_REQUEST_KEY");
            if (clientRequest != null) {
                List<Object> header = new ArrayList();
                header.add(propagationContext);
                clientRequest.getHeaders().put("X-ORACLE-APMAAS-JAXRS-CONTEXT", header);
            }

        }

        /**
         * Returns null when no response is stored under JAXRS_CLIENT_RESPONSE_KEY. Otherwise it
         * clears unknownOperationName, because a response is present, and returns the first value
         * of the response context header, or null if the server sent none. The cast expects that
         * value to be a String.
         */
        protected String collectResponsePropagationContext(InvocationInfo invocationInfo) {
            Response response = (Response)invocationInfo.get("JAXRS_CLIENT_RESPONSE_KEY");
            if (response == null) {
                return null;
            } else {
                invocationInfo.unknownOperationName = false;
                return (String)response.getHeaders().getFirst("X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT");
            }
        }

        public EntryPoint getEntryPoint() {
            return EntryPoint.JAXRS;
        }
    }
}
