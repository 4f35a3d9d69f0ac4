/*
 * Traces outgoing calls made through an Apache CXF WebClient, with one action for synchronous
 * calls and one for asynchronous calls. Each action names the call after the canonicalized target
 * URI and HTTP method and records the target host and port in a JaxrsInvocationInfo. The
 * synchronous action keeps the request header map so propagation context can be added to it. It
 * also stores the returned Response so HTTP fault statuses and the callee's response propagation
 * header can be read. The asynchronous action keeps the WebClient itself, sets headers on it, and
 * flags a fault only when the call throws.
 */
package oracle.apmaas.agent.probe.jaxrs.action.tomcat;

import java.net.URI;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;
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

import org.apache.cxf.jaxrs.client.WebClient;

public class TomcatJaxrsClientAction {

  /**
   * Handles the synchronous call. The invocation is built at start, the outcome is recorded at
   * end, and propagation headers are moved in and out through keys stored on the invocation.
   */
  public static class ClientInvokeAction extends DataReportingAction implements JaxrsConstants {

    @Override
    protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state) {
      // The intercepted WebClient supplies the target URI, parameter 0 is the HTTP method string
      // and parameter 1 is the request header map.
      WebClient client = (WebClient)getThis(holder, state);
      @SuppressWarnings("unchecked")
      MultivaluedMap<String, String> headers = (MultivaluedMap<String, String>)getParam(holder, state, 1);
      URI targetURL = client.getCurrentURI();
      String httpMethod = (String)getParam(holder, state, 0);
      // The URI part and the method are joined with an underscore, so a canonical URI string u
      // with method GET gives u_GET.
      String clientOperationName = JaxrsOperation.canonicalizeUri(targetURL) + "_" +  httpMethod;
      JaxrsInvocationInfo invocation = new JaxrsInvocationInfo(clientOperationName, getProcessingMode());
      // The name stays flagged unknown until collectResponsePropagationContext sees a stored
      // response and clears the flag.
      invocation.markUnknownOperationName();
      // The header map object itself is stored, so the inject methods later add entries directly
      // into the map passed to the call.
      invocation.put("JAXRS_CLIENT_REQUEST_KEY", headers);
      invocation.targetHost = targetURL.getHost();
      invocation.targetPort = JaxrsOperation.getPort(targetURL);
      return invocation;
    }

    @Override
    protected void populateInvocationInfoEnd(LocalHolder holder, APMActionState state, Throwable t) {
      JaxrsInvocationInfo invocation = (JaxrsInvocationInfo)state.context;
      // A null context means no invocation was built at start, so there is nothing to record.
      if(invocation == null) return;

      if(t == null) {
        // On success the call's return value is the Response. It is stored so
        // collectResponsePropagationContext can read its headers.
        Response response = (Response)holder.ret;
        invocation.put("JAXRS_CLIENT_RESPONSE_KEY", response);
        if(JaxrsOperation.isFaultStatusCode(response.getStatus())) {
          // A fault status is recorded as text, for example status 503 becomes "HTTP 503" when
          // isFaultStatusCode accepts it.
          invocation.addFaultContext("HTTP " + response.getStatus());
        }
      } else {
        // When the call threw, the return value may be null, hence the null check before reading
        // its status.
        Response response = (Response)holder.ret;
        invocation.addFaultContext(t);
        if(response != null && JaxrsOperation.isFaultStatusCode(response.getStatus())) {
          invocation.addFaultContext("HTTP " + response.getStatus());
        }
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext) {
      // Without a stored header map, for example when no map was passed, no header is added.
      MultivaluedMap<String, String> headers = (MultivaluedMap<String, String>)invocationInfo.get("JAXRS_CLIENT_REQUEST_KEY");
      if(headers != null) {
        headers.add("X-ORACLE-APMAAS-AGENT-CONTEXT", propagationContext);
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {
      MultivaluedMap<String, String> headers = (MultivaluedMap<String, String>)invocationInfo.get("JAXRS_CLIENT_REQUEST_KEY");
      if(headers != null) {
        // V1 writes the older JAXRS header name, which the server action reads first when both
        // names are present.
        headers.add("X-ORACLE-APMAAS-JAXRS-CONTEXT", propagationContext);
      }
    }

    @Override
    protected String collectResponsePropagationContext(InvocationInfo invocationInfo) {
      Response response = (Response)invocationInfo.get("JAXRS_CLIENT_RESPONSE_KEY");
      // No response is stored when the call threw or end handling never ran, so null is returned
      // and the name stays flagged unknown.
      if(response == null) return null;

      // A received response is taken to mean the operation name is known.
      invocationInfo.unknownOperationName = false;

      // prefer the JAX-RS response header, fall back to the agent one
      String header = (String)response.getMetadata().getFirst("X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT");
      if(header == null) {
        header = (String)response.getMetadata().getFirst("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT");
      }

      return header;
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
    protected Logger getLogger() {
      return LOGGER;
    }

    public EntryPoint getEntryPoint() {
      return EntryPoint.JAXRS;
    }

  }

  /**
   * Handles the asynchronous call. No header map parameter is used, so headers are set on the
   * client object instead, and the invocation is flagged asynchronous.
   */
  public static class AsyncClientInvokeAction extends DataReportingAction implements JaxrsConstants {

    @Override
    protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state) {
      WebClient client = (WebClient)getThis(holder, state);

      String httpMethod = (String)getParam(holder, state, 0);
      URI targetURL = client.getCurrentURI();

      String clientOperationName = JaxrsOperation.canonicalizeUri(targetURL) + "_" +  httpMethod;
      JaxrsInvocationInfo invocation = new JaxrsInvocationInfo(clientOperationName, getProcessingMode());
      // The client is kept so the inject methods can call header on it for the pending request.
      invocation.put("JAXRS_CLIENT_CXF_KEY", client);
      invocation.targetHost = targetURL.getHost();
      invocation.targetPort = JaxrsOperation.getPort(targetURL);
      invocation.isAsynchronousCall = true;
      return invocation;
    }

    @Override
    protected void populateInvocationInfoEnd(LocalHolder holder, APMActionState state, Throwable t) {
      JaxrsInvocationInfo invocation = (JaxrsInvocationInfo)state.context;
      if(invocation == null) return;

      // No Response is examined here, so HTTP status codes are not checked on this path; only a
      // thrown exception marks a fault.
      if(t != null) {
        invocation.isFault = true;
      }
    }

    @Override
    protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext) {
      WebClient client = (WebClient)invocationInfo.get("JAXRS_CLIENT_CXF_KEY");
      if(client != null) {
        // Without a stored client, nothing is injected.
        client.header("X-ORACLE-APMAAS-AGENT-CONTEXT", propagationContext);
      }
    }

    @Override
    protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {
      WebClient client = (WebClient)invocationInfo.get("JAXRS_CLIENT_CXF_KEY");
      if(client != null) {
        client.header("X-ORACLE-APMAAS-JAXRS-CONTEXT", propagationContext);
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
    protected Logger getLogger() {
      return LOGGER;
    }

    public EntryPoint getEntryPoint() {
      return EntryPoint.JAXRS;
    }
  }

}
