package oracle.apmaas.agent.probe.akka.action;

import akka.http.scaladsl.model.HttpMethod;
import akka.http.scaladsl.model.HttpResponse;
import akka.http.scaladsl.model.StatusCodes;
import akka.http.scaladsl.model.Uri;

import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.handlers.ErrorContext;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.akka.system.AkkaHttpInvocationInfo;
import oracle.apmaas.agent.probe.akka.system.IAkkaHttpHandler;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import scala.collection.immutable.$colon$colon;

/**
 * Server-side Akka HTTP actions. The request action builds an AkkaHttpInvocationInfo and passes it
 * through INVOCATIONINFO_THREADLOCAL to the response and exception actions, which read it on the
 * same thread. The response action's postProcess ends the inbound measurement and clears the
 * thread-local.
 */
public class AkkaHttpServerAction {

    public final static Logger logger = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.AKKA);

    /***
     * "around" action intended for processing of incoming web requests.
     * Action grabs request parameters and generates the name of the "operation" to be used for performance data.
     */
    public static class ServerRequestInboundAction extends AkkaHttpAroundActionBase {
        /**
         * Reads (HttpMethod, Uri, headers) from the intercepted call and starts the inbound
         * measurement. A missing URI or authority, a cast failure or a parse failure leaves the
         * request unmonitored: nothing goes into state.context, so postProcess does nothing.
         */
        @Override
        public void preProcess(LocalHolder holder, APMActionState state) {
            Logger logger = getLogger();
            final IAkkaHttpHandler handler = getInvocationHandler();
            if (handler == null) {
                logger.log(Level.SEVERE, "No handler configured for the action class " + this.getClass().getName());
                return;
            }

            // target method parameters: (HttpMethod, Uri, $colon$colon)
            HttpMethod method = null;
            Uri uri = null;
            $colon$colon headers = null;
            AkkaHttpInvocationInfo info = null;
            try {
                Class targetClass = getTargetClass(holder);
                method = (HttpMethod) APMAroundAction.getParam(holder, state, 0);
                uri = (Uri) APMAroundAction.getParam(holder, state, 1);
                headers = ($colon$colon) APMAroundAction.getParam(holder, state, 2);

                // Without a URI nothing else can be derived, so the request is not monitored at
                // all.
                if (uri == null) {
                    if (LOGGER.isLoggable(Level.FINER))
                        LOGGER.log(Level.FINER, "AKKA HTTP Server probe: Could not acquire HttpRequest's URI, cannot monitor this request.");
                    return;
                } else {
                    // try to get a valid host and port
                    Uri.Host host = null;
                    int port = -1;
                    Uri.Authority authority = uri.authority();
                    if (authority == null) {
                        if (LOGGER.isLoggable(Level.FINER))
                            LOGGER.log(Level.FINER, "AKKA HTTP Server probe: Could not acquire host and port, cannot monitor this request." + " [url=" + uri + "]");
                        return;
                    } else {
                        host = authority.host();
                        port = authority.port();

                        info = new AkkaHttpInvocationInfo();
                        info.targetHost = String.valueOf(host);
                        info.targetPort = String.valueOf(port);

                        // request schema (HTTP or HTTPS)
                        info.requestSchema = uri.scheme();

                        // request method (GET or POST...)
                        if (method != null) info.method = method.value();

                        // HTTP Headers
                        info.headers = headers;

                        // servlet name
                        info.servletClassName = targetClass.getName();

                        // flag Http Akka
                        info.isHttpAkka = true;

                        // extract information from Uri instance

                        // try to get a valid path and query
                        String query = null;
                        String path = null;
                        // A URI that java.net.URL cannot parse, such as one with an unknown
                        // scheme, throws here. The generic catch below then drops the whole
                        // observation.
                        URL url = new URL(uri.toString());
                        path = url.getPath();
                        query = url.getQuery();
                        info.requestURI = path;
                        info.queryString = query;

                        // http params (key-value pairs)
                        info.params = this.getParams(query);

                        // url is null or empty or "/" then put it to "/" context root
                        if (info.requestURI == null || info.requestURI.equals("")) {
                            info.requestURI = "/";
                        }

                        // try to get a valid context path
                        String[] split = info.requestURI.split("/");
                        // A path of "/" splits into an empty array, so no context path is set.
                        // "/shop/cart" splits into ["", "shop", "cart"], giving contextPath
                        // "/shop". URL paths are either empty (replaced by "/" above) or start
                        // with "/", so index 1 exists whenever the array is non-empty.
                        if (split.length > 0) {
                            info.contextPath = "/" + split[1];
                        }

                        // operation name
                        info.operationName = info.requestURI;

                        // deployment name
                        info.deploymentName = targetClass.getName();

                        // deployment file name
                        info.deploymentFileName = "NONE";

                        // additional deployment info
                        info.additionalDeploymentInfo = "NONE";
                    }
                }


            } catch (ClassCastException oie) {
                // Each catch nulls info, so a partly filled object never reaches the handler or
                // state.context.
                LOGGER.log(Level.SEVERE, "Akka HTTP Server probe: Failed to collect request and populate invocationInfo", oie);
                info = null;
            } catch (NoClassDefFoundError ncdfe) {
                LOGGER.log(Level.SEVERE, "Akka HTTP Server probe: Failed to collect request and populate invocationInfo", ncdfe);
                info = null;
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Failed to populate invocation info - observation is ignored", ex);
                info = null;
            }

            // The order is filter, then naming, then propagation context, then measurement start.
            // A filtered request returns before state.context is set, so postProcess publishes
            // nothing and the later actions find no request info.
            if (info != null) {
                // first allow the handler to filter this server-side handling
                if (!handler.proceed(info)) {
                    return;
                }
                // let the handler adjust the operation name
                handler.updateOperationName(info);

                // second gather any flow/propagation context that has been set by the ancestor web client
                // that is issuing this request and pass that information along to the handler
                String contexts[] = collectPropagationContexts(headers);
                // The newer context wins. The V1 context is used only when the newer one is
                // absent.
                if (contexts[0] != null) {
                    handler.setPropagationContext(contexts[0]);
                } else if (contexts[1] != null) {
                    handler.setPropagationContextV1(contexts[1]);
                }

                // finally invoke the handler to create server-side performance measurement
                handler.handleInboundStart(info);

                // store state with info so we can access this in the postprocess callback.
                state.context = info;
            }
        }

        /**
         * Runs only when preProcess stored an AkkaHttpInvocationInfo. It attaches any fault from
         * the request handling and publishes the info for the response and exception actions.
         */
        @Override
        public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
            Logger logger = getLogger();
            final IAkkaHttpHandler handler = getInvocationHandler();
            if (handler == null) {
                logger.log(Level.SEVERE, "No handler configured for the action class " + this.getClass().getName());
                return;
            }

            if (state.context != null && state.context instanceof AkkaHttpInvocationInfo) {
                AkkaHttpInvocationInfo info = (AkkaHttpInvocationInfo) state.context;

                // Get fault thrown
                if (t != null) {
                    info.addFaultContext(t);
                }

                // Save information for next action
                INVOCATIONINFO_THREADLOCAL.set(info);

            }
        }
    }

    /***
     * "around" action intended for processing of outgoing web responses.
     */
    public static class ServerResponseOutboundAction extends AkkaHttpAroundActionBase {
        /**
         * Starts a separate, asynchronous measurement for the response, whose status arrives as
         * parameter 0.
         */
        @Override
        public void preProcess(LocalHolder holder, APMActionState state) {
            IAkkaHttpHandler handler;
            Logger logger = getLogger();
            handler = getInvocationHandler();
            if (handler == null) {
                logger.log(Level.SEVERE, "No handler configured for the action class " + this.getClass().getName());
                return;
            }

            // No request info means the request was filtered, not monitored or already completed,
            // so the response is not measured either.
            AkkaHttpInvocationInfo requestInfo = INVOCATIONINFO_THREADLOCAL.get();
            if (requestInfo == null) return;


            // create a new invocation info for the response
            try {
                AkkaHttpInvocationInfo info = new AkkaHttpInvocationInfo();
                // The full URL computed here is reused in postProcess as the server context
                // injected into the response.
                String requestOperationUrl = createOperationName(requestInfo.requestURI, requestInfo.requestSchema, requestInfo.targetHost, requestInfo.targetPort, requestInfo.method);
                requestInfo.requestFullUrl = requestOperationUrl;
                info.operationName = "AkkaServerResponse_" + requestInfo.operationName;
                info.deploymentName = requestInfo.deploymentName;
                info.deploymentFileName = requestInfo.deploymentFileName;
                info.additionalDeploymentInfo = requestInfo.additionalDeploymentInfo;
                info.isAsynchronousCall = true;

                // store the response info for the postprocess callback
                state.context = info;

                // Detect if operation need to be reported.
                Object status = APMAroundAction.getParam(holder, state, 0);
                // A 404 skips handleOutboundStart after state.context is already set. postProcess
                // skips handleOutboundEnd for 404 to match.
                if (status instanceof StatusCodes.ClientError) {
                    StatusCodes.ClientError error = (StatusCodes.ClientError) status;
                    int code = error.intValue();

                    // Case 404 has been detected
                    if (code == 404) {
                        // Do nothing if case 404
                        return;
                    }
                }

                // finally invoke the handler to create server-side performance measurement
                handler.handleOutboundStart(info);
            } catch (ClassCastException oie) {
                LOGGER.log(Level.SEVERE, "Akka HTTP Server probe: Cast an object to a subclass of which it is not an instance. Failed to collect response", oie);
            } catch (NoClassDefFoundError ncdfe) {
                LOGGER.log(Level.SEVERE, "Akka HTTP Server probe: Java Virtual Machine or a ClassLoader instance tries to load in the definition of a class " +
                        " and no definition of the class could be found. Failed to collect context response", ncdfe);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Failed to populate invocation info - observation is ignored", ex);
            }
        }

        /**
         * Completes the response and inbound measurements. Once request info is found, the finally
         * block always ends the inbound measurement and clears the thread-local, including on
         * early returns and exceptions. This stops a later request on the same thread from picking
         * up stale info.
         */
        @Override
        public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
            Logger logger = getLogger();
            IAkkaHttpHandler handler = getInvocationHandler();
            if (handler == null) {
                logger.log(Level.SEVERE, "No handler configured for the action class " + this.getClass().getName());
                return;
            }

            AkkaHttpInvocationInfo requestInfo = null;
            try {
                requestInfo = INVOCATIONINFO_THREADLOCAL.get();
                if (requestInfo == null) {
                    LOGGER.log(Level.SEVERE, "Akka Http Server Probe: ServerResponseAction can not get requestInfo from ServerRequestAction. Nothing to monitor.");
                    return;
                }

                if (state.context == null || !(state.context instanceof AkkaHttpInvocationInfo)) {
                    return;
                }
                InvocationInfo info = (AkkaHttpInvocationInfo) state.context;
                if (info == null) {
                    LOGGER.log(Level.SEVERE, "Akka Http Server Probe: ServerResponseAction can not get invocationInfo from ServerRequestAction. Nothing to monitor.");
                    return;
                }

                // Get fault thrown from instrumented code, if any
                if (t != null) {
                    // A throw means no response was produced. Both the response and the request
                    // carry the fault, and the response measurement ends without status handling.
                    // The inbound end still runs in finally.
                    info.addFaultContext(t);
                    // no response was made: the request fails with it
                    requestInfo.addFaultContext(t);
                    handler.handleOutboundEnd(info);
                    return;
                }
                HttpResponse response = (HttpResponse) holder.ret;
                int code = response.status().intValue();

                // Get fault from errorContext
                Throwable throwable = null;
                // A fault recorded earlier by ServerExceptionAction lives in the request's error
                // context and is attached together with a 4xx/5xx status. The SoftReference may
                // already be cleared, giving null.
                ErrorContext errorContext = requestInfo.getErrorContext();
                if (errorContext != null) {
                    SoftReference<Throwable> fault = errorContext.getFaultThrowable();
                    if (fault != null) {
                        throwable = fault.get();
                    }
                }
                // Get the error code
                if (code >= 400 && code < 600) {
                    // put HTTPxxx and Exception propagated from instrumented code, if any, on the span.
                    requestInfo.addFaultContext(throwable, "HTTP " + code);
                }

                // Case 404 has been detected
                if (code == 404) {
                    // All 404s are grouped under one "Not-Found" operation rather than one per
                    // unknown path. No propagation contexts are injected, and handleOutboundEnd is
                    // skipped because preProcess never started it.
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.log(Level.FINER, "Akka Http Server probe: Not-Found case detected.  Will be placed in bucket operation." + " [oldOperationName=" + info.operationName + "]");
                    }
                    requestInfo.newOperationName = "Not-Found";
                } else {
                    // inject the propagation contexts into the response
                    String v1PropagationContext = handler.getPropagationContextV1();
                    String propagationContext = handler.getPropagationContext();
                    String propagationServerContext = handler.serializeRequestUrl(requestInfo.requestFullUrl);
                    injectPropagationContexts(response, v1PropagationContext, propagationContext, propagationServerContext);

                    // invoke the handler to complete server-side performance measurement
                    handler.handleOutboundEnd(info);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Failed to populate invocation info - observation is ignored", ex);
            } finally {
                if (requestInfo != null) {
                    handler.handleInboundEnd(requestInfo);
                    INVOCATIONINFO_THREADLOCAL.remove();
                }
            }
        }

    }

    /***
     * "around" action intended for processing of exceptions raised by the server.
     */
    public static class ServerExceptionAction extends AkkaHttpAroundActionBase {
        /**
         * Records the exception handed to the server's exception handling on the current request.
         * A suspension flag makes a nested call on the same thread record nothing.
         */
        @Override
        public void preProcess(LocalHolder holder, APMActionState state) {
            IAkkaHttpHandler handler;
            Logger logger = getLogger();
            handler = getInvocationHandler();
            if (handler == null) {
                logger.log(Level.SEVERE, "No handler configured for the action class " + this.getClass().getName());
                return;
            }

            // Inhibit the ServerExceptionAction if it's run a second time at the same time (nested).
            if (super.areActionExecutionsSuspended("ServerExceptionAction")) return;
            super.suspendActionExecutions("ServerExceptionAction");

            AkkaHttpInvocationInfo requestInfo = INVOCATIONINFO_THREADLOCAL.get();
            if (requestInfo == null) {
                LOGGER.log(Level.SEVERE, "Akka Http Server Probe: ServerExceptionAction can not get invocationInfo from ServerRequestAction. Nothing to monitor.");
                return;
            }

            try {
                Exception exception = (Exception) APMAroundAction.getParam(holder, state, 0);
                if (exception != null) {
                    requestInfo.addFaultContext(exception);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Failed to populate invocation info - observation is ignored", ex);
            }
        }

        /**
         * Lifts the suspension set in preProcess.
         */
        @Override
        public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
            // Resume action
            super.resumeActionExecutions("ServerExceptionAction");
        }

    }
}
