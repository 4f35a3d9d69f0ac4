/*
 * Tracks outbound calls made with the older RESTEasy ClientRequest API as outbound
 * JaxrsInvocationInfo records. The start hook names the call from the request URI and HTTP method,
 * marks the name as unknown and keeps the request so propagation headers can be written onto it.
 * The end hook keeps the ClientResponse and records faults from thrown errors and error status
 * codes. The response hook clears the unknown mark and returns the reply's propagation context.
 * The hooks share data only through keys stored on the invocation info.
 */
package oracle.apmaas.agent.probe.jaxrs.action.jboss;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.jaxrs.action.utils.JaxrsOperation;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsConstants;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsInvocationInfo;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.shared.action.DataReportingAction;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.jboss.resteasy.client.ClientRequest;
import org.jboss.resteasy.client.ClientResponse;

public class JaxrsClientAction {
    public static class ClientHandleAroundAction extends DataReportingAction implements JaxrsConstants {
        @Override
        public Logger getLogger() {
            return LOGGER;
        }
        
        @Override
        protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState actionState) {
            ClientRequest request = (ClientRequest)getThis(holder, actionState);
            URI targetURL;
            try {
                // getUri may throw and its text may not be a valid URI; either failure leaves
                // targetURL null, is logged at FINEST and does not stop tracking.
                String uri = request.getUri();
                targetURL = new URI(uri);
            } catch (Exception e) {
                targetURL = null;
                ServletConstants.LOGGER.log(Level.FINEST, "Exception caught while using request.getUri()", e);
            }
            
            String httpMethod = request.getHttpMethod();
            String clientOperationName = JaxrsOperation.canonicalizeUri(targetURL) + "_" + httpMethod;
            JaxrsInvocationInfo invocation = new JaxrsInvocationInfo(clientOperationName, getProcessingMode()); 
            // The name stays flagged as unknown until a response arrives, when
            // collectResponsePropagationContext clears the flag.
            invocation.markUnknownOperationName();
            invocation.put("JAXRS_CLIENT_REQUEST_KEY", request);
            // Host and port are set only when the URI parsed.
            if (targetURL != null) {
                invocation.targetHost = targetURL.getHost();
                invocation.targetPort = JaxrsOperation.getPort(targetURL);
            }
            
            return invocation;
        }
        
        @Override
        protected void populateInvocationInfoEnd(LocalHolder holder, APMActionState actionState,Throwable t) {
            JaxrsInvocationInfo invocation = (JaxrsInvocationInfo) actionState.context;
            
            if (invocation == null) { 
                return;
            }
            
            if (t == null) {
        		ClientResponse response = (ClientResponse)holder.ret;
        		invocation.put("JAXRS_CLIENT_RESPONSE_KEY", response );
                // When the status counts as a fault, the fault text is "HTTP " plus the code, e.g.
                // "HTTP 404" for status 404; other statuses add nothing.
                if (JaxrsOperation.isFaultStatusCode(response.getStatus())) {
                    invocation.addFaultContext("HTTP " + String.valueOf(response.getStatus()) ); 
                }
            } else {            	
                // The thrown error is recorded first, and a response still present in holder.ret
                // can add its status as a second fault context.
                invocation.addFaultContext(t);
                ClientResponse response = (ClientResponse)holder.ret;
                if (response != null && JaxrsOperation.isFaultStatusCode(response.getStatus())) {
                    invocation.addFaultContext("HTTP " + String.valueOf(response.getStatus()) ); 
                }
            }
        }
        
        @Override
        protected ProcessingMode getProcessingMode() {
            return ProcessingMode.Outbound;
        }

        @Override
        protected InvocationHandler getHandler() {
            return HANDLER;
        }

        @Override
        protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext) {
            ClientRequest request = (ClientRequest)invocationInfo.get("JAXRS_CLIENT_REQUEST_KEY");
            if (request != null) {
                // putSingle replaces any earlier value under this header with the single context
                // string.
                request.getHeadersAsObjects().putSingle("X-ORACLE-APMAAS-AGENT-CONTEXT", propagationContext);
            }
        }

        @Override
        protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {
            ClientRequest request = (ClientRequest)invocationInfo.get("JAXRS_CLIENT_REQUEST_KEY");
            if (request != null) {
                // Same as the method above, but under the JAX-RS-specific header name.
                request.getHeadersAsObjects().putSingle("X-ORACLE-APMAAS-JAXRS-CONTEXT", propagationContext);
            }
        }

        @Override
        protected String collectResponsePropagationContext(InvocationInfo invocationInfo) {
            ClientResponse response = (ClientResponse)invocationInfo.get("JAXRS_CLIENT_RESPONSE_KEY");
            if (response == null) {
                return null;
            }

            // A received response clears the unknown-name flag set at start.
            invocationInfo.unknownOperationName = false;
            // The JAX-RS response header wins, and the generic agent header is read only when it
            // is absent; null is returned if neither is set.
            String header = (String) response.getResponseHeaders().getFirst("X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT");
            if (header == null) {
            	header = (String) response.getResponseHeaders().getFirst("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT");
            }
			return header;
        }

		public EntryPoint getEntryPoint() {
			return EntryPoint.JAXRS;
		}
        
    }
}
