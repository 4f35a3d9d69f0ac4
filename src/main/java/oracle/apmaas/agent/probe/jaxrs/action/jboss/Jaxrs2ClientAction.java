/*
 * Tracks outbound calls made with the RESTEasy JAX-RS 2 client, including asynchronous ones. For
 * an async submit, the first action writes two marker headers onto the ClientInvocation: an async
 * flag and, if a flow is active on the calling thread, that flow's propagation string. When the
 * invocation is later built into a record, the second action reads and removes those markers and
 * restores the flow context from the string. It then creates an outbound JaxrsInvocationInfo named
 * from the URI and HTTP method. The second action also supplies the DataReportingAction hooks that
 * write propagation headers onto the request and read the reply's context from the response.
 */
package oracle.apmaas.agent.probe.jaxrs.action.jboss;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.jaxrs.action.utils.JaxrsOperation;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsConstants;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsHandlerUtils;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsInvocationInfo;
import oracle.apmaas.agent.probe.shared.action.DataReportingAction;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.jboss.resteasy.client.jaxrs.internal.ClientInvocation;

public class Jaxrs2ClientAction {
	/**
	 * Runs after the async submit method returns; it only tags the invocation and starts no
	 * tracking of its own.
	 */
	public static class AsyncClientHandleAroundAction extends APMAroundAction implements JaxrsConstants {
		public Logger getLogger() {
			return LOGGER;
		}

		@Override
		public InvocationHandler getInvocationHandler() {
			return HANDLER;
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.JAXRS;
		}

		@Override
		public void preProcess(LocalHolder holder, APMActionState state) {
				/* no-action */
		}

		@Override
		public void postProcess(LocalHolder holder, APMActionState state, Throwable th) {
			ClientInvocation clientInvocation = (ClientInvocation)getThis(holder, state);
			// The flag travels with the invocation object, so the code that later builds the
			// record can tell the call was made asynchronously.
			clientInvocation.getHeaders().header("JAXRS_CLIENT_ASYNC_KEY", true);
			// Reads the flow active on the submitting thread; if there is none, no flow header is
			// added and the later action restores nothing.
			InvocationInfo inboundInvInfo = getInvocationHandler().readFlowContext(null);
			if (inboundInvInfo != null) {
				String propagationStr = ((JaxrsHandlerUtils)getInvocationHandler()).getPropagationContextV1(inboundInvInfo);
				clientInvocation.getHeaders().header("JAXRS_CLIENT_FLOW_CONTEXT_KEY", propagationStr);				
			}
		}
	}
	
    public static class ClientHandleAroundAction extends DataReportingAction implements JaxrsConstants {
        @Override
        public Logger getLogger() {
            return LOGGER;
        }
        
        @Override
        protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState actionState) {
            ClientInvocation clientInvocation = (ClientInvocation)getThis(holder, actionState);
            URI targetURL = clientInvocation.getUri();
            String httpMethod = clientInvocation.getMethod();
            // The name is the canonical URI form joined to the HTTP method by an underscore, e.g.
            // the canonical form plus "_GET" for a GET.
            String clientOperationName = JaxrsOperation.canonicalizeUri(targetURL) + "_" + httpMethod;
            JaxrsInvocationInfo invocation = new JaxrsInvocationInfo(clientOperationName, getProcessingMode()); 
            
            // Boolean.valueOf yields true only for the text "true", ignoring case, so a missing
            // header means a plain synchronous call.
            boolean async = Boolean.valueOf(clientInvocation.getHeaders().getHeader("JAXRS_CLIENT_ASYNC_KEY"));
            if (async) {
            	invocation.isAsynchronousCall = true;
            	String propagationStr = clientInvocation.getHeaders().getHeader("JAXRS_CLIENT_FLOW_CONTEXT_KEY");
            	if (propagationStr != null && propagationStr.trim().length() > 0) {
            		// Rebuilds the submitting thread's flow from the carried string and makes it
            		// current, tying this outbound call to the request that submitted it; a blank
            		// string skips this.
            		InvocationInfo flowContext = ((JaxrsHandlerUtils)getHandler()).buildFlowContextFromPropagationContextV1(propagationStr);
            		getInvocationHandler().refreshFlowContext(flowContext);
            	}
            	// The markers are internal, so they are dropped from the header map once read
            	// rather than kept with the request.
            	clientInvocation.getHeaders().getHeaders().remove("JAXRS_CLIENT_ASYNC_KEY");
            	clientInvocation.getHeaders().getHeaders().remove("JAXRS_CLIENT_FLOW_CONTEXT_KEY");
            }
            
            // Stored so the inject methods can later find the request to add headers to.
            invocation.put("JAXRS_CLIENT_REQUEST_KEY", clientInvocation);
            invocation.targetHost = targetURL.getHost();
            invocation.targetPort = JaxrsOperation.getPort(targetURL);
            
            return invocation;
        }
        
        @Override
        protected void populateInvocationInfoEnd(LocalHolder holder, APMActionState actionState,Throwable t) {
            // The info built at start is expected in actionState.context; without it there is
            // nothing to finish.
            JaxrsInvocationInfo invocation = (JaxrsInvocationInfo) actionState.context;            
            if (invocation == null) {
                return;
            }
            
            if (t == null) {
        		Response response = (Response)holder.ret;
        		invocation.put("JAXRS_CLIENT_RESPONSE_KEY", response );
                // On a normal return the Response is kept so reply headers can be read later, and
                // its status sets the fault flag through JaxrsOperation.
                invocation.isFault = JaxrsOperation.isFaultStatusCode(response.getStatus());
            } else {
            	invocation.isFault = true;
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
            ClientInvocation clientInvocation = (ClientInvocation)invocationInfo.get("JAXRS_CLIENT_REQUEST_KEY");
            if (clientInvocation != null) {
				// The header is set to a one-element list holding the context string.
				List<Object> values = new ArrayList<Object>();
				values.add(propagationContext) ;
                clientInvocation.getHeaders().header("X-ORACLE-APMAAS-AGENT-CONTEXT", values);
            }
        }

        @Override
        protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {
            ClientInvocation clientInvocation = (ClientInvocation)invocationInfo.get("JAXRS_CLIENT_REQUEST_KEY");
            if (clientInvocation != null) {
				List<Object> values = new ArrayList<Object>();
				values.add(propagationContext) ;
                // Same as the method above, but under the JAX-RS-specific header name.
                clientInvocation.getHeaders().header("X-ORACLE-APMAAS-JAXRS-CONTEXT", values);
            }
        }

        @Override
        protected String collectResponsePropagationContext(InvocationInfo invocationInfo) {
			Response response = (Response)invocationInfo.get("JAXRS_CLIENT_RESPONSE_KEY");
            if (response == null) {
                return null;
            }

            // A received response clears the unknown-operation-name flag.
            invocationInfo.unknownOperationName = false;
			// The JAX-RS response header is preferred and the generic agent header is the
			// fallback; null comes back if neither is present.
			String header = (String) response.getHeaders().getFirst("X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT");
			if (header == null) {
				header = (String) response.getHeaders().getFirst("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT");
			}
            return header;
        }

		public EntryPoint getEntryPoint() {
			return EntryPoint.JAXRS;
		}
        
        
    }

}
