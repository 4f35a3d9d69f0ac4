/*
 * Traces Jersey client calls on WebLogic as outbound JAX-RS invocations. ClientHandleAroundAction
 * builds an invocation record from the ClientRequest at call start and stores the request so the
 * propagation-context hooks can write headers into it. At call end it records the ClientResponse
 * and any faults, and it later reads response-context headers back from that response.
 * AsyncClientHandleAroundAction tags a request with an async flag and the current flow context
 * string through request properties. ClientHandleAroundAction reads and removes those properties,
 * so it only sees them if the async action ran first on the same request.
 */
package oracle.apmaas.agent.probe.jaxrs.action.weblogic;

import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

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

/**
 * ClientRequest is the "request" object
 * ClientResponse is the "response" object
 *
 */
public class JaxrsClientAction {


    public static class ClientHandleAroundAction extends DataReportingAction implements JaxrsConstants {

        @Override
        public Logger getLogger() {
            return LOGGER;
        }

        @Override
        protected InvocationInfo populateInvocationInfoStart(LocalHolder holder,
                                                             APMActionState state) {

            ClientRequest request = (ClientRequest) getParam(holder, state, 0);
            URI targetURL = request.getURI();
            String httpMethod = request.getMethod();
            // The operation name joins the canonicalized target URI and the HTTP method; if
            // canonicalizeUri returns X for a GET, the name is X_GET.
            String clientOperationName = JaxrsOperation.canonicalizeUri(targetURL) + "_" + httpMethod;

            JaxrsInvocationInfo invocation = new JaxrsInvocationInfo(clientOperationName, getProcessingMode());

            Object asyncKey = request.getProperties().get("JAXRS_CLIENT_ASYNC_KEY");
            // A missing key means a synchronous call; a present value must be a Boolean or the
            // cast throws.
            boolean async = asyncKey == null ? false : (Boolean) asyncKey;
            if (async) {
                invocation.isAsynchronousCall = true;
                String propagationStr = (String) request.getProperties().get("JAXRS_CLIENT_FLOW_CONTEXT_KEY");
                // A null or whitespace-only context string leaves the current flow context
                // unchanged.
                if (propagationStr != null && propagationStr.trim().length() > 0) {
                    InvocationInfo info = ((JaxrsHandlerUtils) getHandler()).buildFlowContextFromPropagationContextV1(propagationStr);
                    getInvocationHandler().refreshFlowContext(info);
                }
                // Both markers are removed so a later pass over the same request object is not
                // treated as async again.
                request.getProperties().remove("JAXRS_CLIENT_ASYNC_KEY");
                request.getProperties().remove("JAXRS_CLIENT_FLOW_CONTEXT_KEY");
            }
            // The name stays flagged unknown until collectResponsePropagationContext sees a
            // response and clears the flag.
            invocation.markUnknownOperationName();
            // injectPropagationContext and injectPropagationContextV1 look the request up under
            // this key to add headers.
            invocation.put("JAXRS_CLIENT_REQUEST_KEY", request);

            invocation.targetHost = targetURL.getHost();
            invocation.targetPort = JaxrsOperation.getPort(targetURL);

            return invocation;
        }


        @Override
        protected void populateInvocationInfoEnd(LocalHolder holder,
                                                 APMActionState state,
                                                 Throwable t) {

            // A null context means the start phase produced no invocation, so there is nothing to
            // finish.
            JaxrsInvocationInfo invocation = (JaxrsInvocationInfo) state.context;
            if (invocation == null)
                return;

            if (t == null) {
                // On the success path the return value is dereferenced without a null check.
                ClientResponse response = (ClientResponse) holder.ret;
                invocation.put("JAXRS_CLIENT_RESPONSE_KEY", response);
                if (JaxrsOperation.isFaultStatusCode(response.getStatus())) {
                    invocation.addFaultContext("HTTP " + String.valueOf(response.getStatus()));
                }
            } else {
                // On failure a response may or may not exist; when it carries a fault status, that
                // status is recorded before the throwable.
                ClientResponse response = (ClientResponse) holder.ret;
                if (response != null && JaxrsOperation.isFaultStatusCode(response.getStatus())) {
                    invocation.addFaultContext("HTTP " + String.valueOf(response.getStatus()));
                }
                invocation.addFaultContext(t);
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
            ClientRequest request = (ClientRequest) invocationInfo.get("JAXRS_CLIENT_REQUEST_KEY");
            if (request != null) {
                // put replaces any existing values for this header with the single context string.
                List<Object> values = new ArrayList<Object>();
                values.add(propagationContext);
                request.getHeaders().put("X-ORACLE-APMAAS-AGENT-CONTEXT", values);
            }
        }


        @Override
        protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {
            ClientRequest request = (ClientRequest) invocationInfo.get("JAXRS_CLIENT_REQUEST_KEY");
            if (request != null) {
                List<Object> values = new ArrayList<Object>();
                values.add(propagationContext);
                request.getHeaders().put("X-ORACLE-APMAAS-JAXRS-CONTEXT", values);
            }
        }


        @Override
        protected String collectResponsePropagationContext(InvocationInfo invocationInfo) {
            ClientResponse response = (ClientResponse) invocationInfo.get("JAXRS_CLIENT_RESPONSE_KEY");
            if (response == null)
                return null;

            invocationInfo.unknownOperationName = false;
            // The JAX-RS response header takes precedence over the generic agent header; null is
            // returned when neither is present.
            String header = response.getHeaders().getFirst("X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT");
            if (header == null) {
                header = response.getHeaders().getFirst("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT");
            }
            return header;
        }


        public EntryPoint getEntryPoint() {
            return EntryPoint.JAXRS;
        }
    }
    
    /**
     * Does nothing before the call; after it, marks the request as async and hands the caller's
     * flow context to the later handle action through request properties.
     */
    public static class AsyncClientHandleAroundAction extends APMAroundAction implements JaxrsConstants {
    	public Logger getLogger() {
    		return LOGGER;
    	}
    	
    	@Override
    	public InvocationHandler getInvocationHandler() {
    		return HANDLER;
    	}
    	
    	public EntryPoint getEntryPoint() {
    		return EntryPoint.JAXRS;
    	}
    	
    	public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
    		//no pre-action
    	}
    	
    	public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
            ClientRequest request = (ClientRequest) getParam(holder, diagnosticActionState, 0);
            request.getProperties().put("JAXRS_CLIENT_ASYNC_KEY", true);
            // With no current flow context, only the async flag is set, so the handle action marks
            // the call async without refreshing any context.
            InvocationInfo inboundInvInfo = getInvocationHandler().readFlowContext(null);
            if (inboundInvInfo != null) {
                String propagationStr =  ((JaxrsHandlerUtils) getInvocationHandler()).getPropagationContextV1(inboundInvInfo);
                request.getProperties().put("JAXRS_CLIENT_FLOW_CONTEXT_KEY", propagationStr);
            }
    	}
    }
        
}
