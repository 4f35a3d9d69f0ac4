/*
 * Monitors outbound calls made through the Apache HTTP client. populateInvocationInfoStart screens
 * each request and either builds an HttpInvocationInfo naming the target and operation or returns
 * null, so that the request goes untracked. The inject methods write propagation headers onto the
 * request held in that info. populateInvocationInfoEnd attaches the response and fault data, and
 * collectResponsePropagationContext reads a context back from the response headers. The static
 * disableNumberReplacement flag controls whether numbers in URL paths are masked in operation
 * names.
 */
package oracle.apmaas.agent.probe.http.action;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.http.system.HttpConstants;
import oracle.apmaas.agent.probe.http.system.HttpInvocationInfo;
import oracle.apmaas.agent.probe.shared.action.DataReportingAction;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;

public class ApacheHttpClientAction
{
    /**
     * Defaults to false, so numbers in paths are masked unless the named setting resolves to true;
     * it is static and read once when the class loads, so later changes to the setting have no
     * effect.
     */
    public static boolean disableNumberReplacement = GlobalDefinitions.getBoolean( "oracle.apmaas.agent.http.disableNumberReplacement", false );

    public static class ClientExecuteAction extends DataReportingAction implements HttpConstants
    {

        @Override
        public Logger getLogger()
        {
            return LOGGER;
        }

        @Override
        protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state)
        {
            try
            {
                InvocationHandler handler = getInvocationHandler();

                // A flow context for the calling operation is required; without one the request
                // has no parent and is skipped.
                InvocationInfo callerFlowContext = handler.readFlowContext(null);

                /* No parent - ignore this request */
                if (callerFlowContext == null)
                {
                    return null;
                }

                /* If another request is in progress do nothing */
                if (callerFlowContext.hasUnfinishedOutboundCall)
                {
                    if (LOGGER.isLoggable(Level.FINER))
                    {
                        LOGGER.log(Level.FINER,
                                   "Apache HTTP Client probe: Another Outbound call is still in progress. [callerOpName="
                                       + callerFlowContext.operationName + "]");
                    }
                    return null;
                }

                // Argument 0 is the request and argument 2 the HttpContext; the context is
                // null-checked only after the URL is built, so that its log line can include the
                // URL.
                HttpRequest request = (HttpRequest)getParam(holder, state, 0);
                HttpContext context = (HttpContext)getParam(holder, state, 2);

                if (request == null)
                {
                    if (LOGGER.isLoggable(Level.FINER))
                    {
                        LOGGER.log(Level.FINER, "Apache HTTP Client probe: Could not acquire HttpRequest, cannot monitor this request.");
                    }
                    return null;
                }

                /* Do not monitor if already has headers */
                Header[] headersV1 = request.getHeaders("X-ORACLE-APMAAS-OUTBOUND-CONTEXT");
                // Can be multiple outbound contexts in the header (as children)
                if ((headersV1 != null) && (headersV1.length > 0))
                {
                    if (LOGGER.isLoggable(Level.FINER))
                    {
                        LOGGER.log(Level.FINER,
                                   "Apache HTTP Client probe: V1 Propagation Context already present.  Request will not be monitored.");
                    }
                    return null;
                }

                // Either propagation header marks a request that already carries a context, for
                // example one this action injected on an earlier pass through the same request
                // object, so the request is not monitored a second time.
                Header[] headers = request.getHeaders("X-ORACLE-APMAAS-AGENT-CONTEXT");
                // Can be multiple outbound contexts in the header (as children)
                if ((headers != null) && (headers.length > 0))
                {
                    if (LOGGER.isLoggable(Level.FINER))
                    {
                        LOGGER.log(Level.FINER,
                                   "Apache HTTP Client probe: V2 Propagation Context already present.  Request will not be monitored.");
                    }
                    return null;
                }

                RequestLine requestLine = request.getRequestLine();
                if (requestLine == null)
                {
                    if (LOGGER.isLoggable(Level.FINER))
                    {
                        LOGGER.log(Level.FINER,
                                   "Apache HTTP Client probe: Could not acquire RequestLine from HttpRequest, cannot monitor this request.");
                    }
                    return null;
                }
                String requestMethod = requestLine.getMethod();
                String url = requestLine.getUri();
                // The query string is dropped before naming, so '/orders?id=7' becomes '/orders'.
                int index = url.indexOf('?');
                if (index != -1)
                {
                    url = url.substring(0, index);
                }

                if (context == null)
                {
                    if (LOGGER.isLoggable(Level.FINER))
                    {
                        LOGGER.log(Level.FINER,
                                   "Apache HTTP Client probe: Could not acquire HttpContext, cannot monitor this request. [url=" + url);
                    }
                    return null;
                }

                // The target host comes from the context attribute 'http.target_host'; without it
                // there is no host or port to report.
                HttpHost httpHost = (HttpHost)context.getAttribute("http.target_host");
                if (httpHost == null)
                {
                    if (LOGGER.isLoggable(Level.FINER))
                    {
                        LOGGER.log(Level.FINER,
                                   "Apache HTTP Client probe: Could not acquire HttpHost, cannot monitor this request. [url=" + url);
                    }
                    return null;
                }

                HttpInvocationInfo invocationInfo = new HttpInvocationInfo();
                invocationInfo.targetHost = httpHost.getHostName();
                // An unknown port is stored here as the string '-1', while createOperationName
                // leaves the port out of the name in that case.
                invocationInfo.targetPort = Integer.toString( httpHost.getPort() );
                
                invocationInfo.operationName = createOperationName(httpHost, url, requestMethod);

                // The request is kept so that the inject methods can add headers to it later.
                invocationInfo.apacheHttpRequest = request;

                // operation name may change in collectResponsePropagationContext
                // since it may override the agent generated name with a more meaningful user defined name
                invocationInfo.unknownOperationName = true;
                invocationInfo.isAsynchronousCall = true;

                return invocationInfo;
            }
            catch (Exception e)
            {
                // Any exception during screening is logged at WARNING and turns into a null
                // result, so the request is not monitored.
                LOGGER.log(Level.WARNING, "Apache HTTP Client probe: Failed during populateInvocationInfoStart() call", e);
            }
            return null;
        }

        @Override
        protected void populateInvocationInfoEnd(LocalHolder holder, APMActionState state, Throwable t)
        {
            // Only infos built by populateInvocationInfoStart are handled; anything else in
            // state.context is ignored.
            if (state.context instanceof HttpInvocationInfo)
            {
                HttpInvocationInfo info = (HttpInvocationInfo)state.context;

                HttpResponse response = (HttpResponse)holder.ret;

                if (response == null)
                {
                    if (LOGGER.isLoggable(Level.FINER))
                    {
                        LOGGER.log(Level.FINER,
                                   "Apache HTTP Client probe: Could not acquire HttpResponse, cannot acquire response info");
                    }
                    return;
                }

                // Stored so that collectResponsePropagationContext can read the response headers
                // later.
                info.apacheHttpResponse = response;

                // Handle setting fault.
                int responseCode = response.getStatusLine().getStatusCode();
                // Status codes 400 to 599 become a fault text such as 'HTTP 503'; a thrown
                // Throwable is added as a separate fault.
                if (responseCode >= 400 && responseCode < 600)
                    info.addFaultContext("HTTP " + responseCode);

                if (t != null)
                {
                    info.addFaultContext(t);
                }
            }
        }

        @Override
        protected InvocationHandler getHandler()
        {
            return HANDLER;
        }

        @Override
        protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext)
        {
            // Casts without a type check, so this expects the HttpInvocationInfo built in
            // populateInvocationInfoStart; a null request means no header is written.
            HttpRequest request = ((HttpInvocationInfo)invocationInfo).apacheHttpRequest;
            if (request != null)
                request.setHeader("X-ORACLE-APMAAS-AGENT-CONTEXT", propagationContext);
        }

        @Override
        protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext)
        {
            if( invocationInfo instanceof HttpInvocationInfo)
            {
                HttpRequest request = ((HttpInvocationInfo)invocationInfo).apacheHttpRequest;
                if (request != null)
                {
                    // The same V1 value goes into both the outbound header and the JAX-RS header;
                    // setHeader replaces an existing header of the same name rather than adding
                    // another one.
                    request.setHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT", propagationContext);
                    request.setHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT", propagationContext);
                }
            }
        }

        @Override
        protected String collectResponsePropagationContext(InvocationInfo invocationInfo)
        {
            if (invocationInfo instanceof HttpInvocationInfo)
            {
                /* Check for outbound context */
                HttpResponse response = ((HttpInvocationInfo)invocationInfo).apacheHttpResponse;
                if (response != null)
                {
                    /*
                     * If context is in response then we can set the operation
                     * name
                     */
                    invocationInfo.unknownOperationName = false;

                    // The JAX-RS response header takes precedence over the agent response header,
                    // and only the first value of either is returned; the operation name is marked
                    // known as soon as a response exists, even when neither header is found.
                    Header[] headers = response.getHeaders("X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT");
                    if ((headers != null) && (headers.length > 0))
                    {
                        return headers[0].getValue();
                    }

                    headers = response.getHeaders("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT");
                    if ((headers != null) && (headers.length > 0))
                    {
                        return headers[0].getValue();
                    }
                }
            }
            // Null means there is no response, or the info is not an HttpInvocationInfo.
            return null;
        }

        @Override
        protected ProcessingMode getProcessingMode()
        {
            // Every call seen here is treated as outbound, regardless of any flow context.
            return ProcessingMode.Outbound;
        }

        public EntryPoint getEntryPoint()
        {
            return EntryPoint.APACHE_HTTP_CLIENT;
        }

        public static String createOperationName(HttpHost httpHost, String path, String requestMethod)
        {
            String operationName = "";
            if (!disableNumberReplacement)
            {
                // Each match of NUMBER_PATTERN is replaced with the literal text 'num'.
                Matcher matcher = NUMBER_PATTERN.matcher(path);
                path = matcher.replaceAll("num");
            }

            // Let the handler format the url path.
            String tempPath = HANDLER.formatUrlPath(path, EntryPoint.APACHE_HTTP_CLIENT);
            if (tempPath != null)
            {
                path = tempPath;
            }

            // A port of -1 means the port is unknown
            if (httpHost.getPort() != -1)
            {
                operationName = String.format("%s://%s:%s%s", httpHost.getSchemeName(), httpHost.getHostName(), httpHost.getPort(), path);
            }
            else
            {
                operationName = String.format("%s://%s%s", httpHost.getSchemeName(), httpHost.getHostName(), path);
            }
            // A null method leaves the name without the parenthesised suffix.
            if (requestMethod != null)
            {
                operationName += " (" + requestMethod + ")";
            }
            return operationName;
        }
    }// end of ClientExecuteAction
}
