/*
 * Traces RESTEasy server requests by hooking three points. ResteasyEntryAction runs first: it
 * drops any leftover invocation info, creates a fresh one holding the servlet request and
 * response, and adds deployment details. ServerInvokeAction (on the resource method invoker) or
 * ServerResponseAction (on the dispatcher) then names the operation, reads a propagation context
 * from the request headers and starts the inbound trace. On exit it records faults, ends the trace
 * and writes response headers. The entry action's postProcess ends the trace only if that has not
 * happened yet, then clears the flow context and removes the shared invocation info, which all
 * actions reach through the base-class helpers.
 */
package oracle.apmaas.agent.probe.jaxrs.action.jboss;

import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.agent.probe.jaxrs.action.JaxrsServerAroundActionBase;
import oracle.apmaas.agent.probe.jaxrs.action.utils.JaxrsOperation;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsInvocationInfo;
import oracle.apmaas.agent.probe.shared.action.ActionUtils;
import oracle.apmaas.agent.probe.shared.action.jboss.JbossDeploymentExtractor;
import oracle.apmaas.agent.probe.shared.system.ObjectExplorer;
import oracle.apmaas.agent.probe.shared.system.extractor.ContainerHttpExtractor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.jboss.resteasy.core.ResourceMethodInvoker;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;

/**
 * Holds the three action classes plus static helpers that name the operation and start inbound
 * tracing; only ServerInvokeAction uses those helpers.
 */
public class JbossJaxrsServerAction {

    /**
     * Builds the operation name from the resource class's simple name, the literal "Service." and
     * JaxrsOperation.buildOperationName. For example, class OrderResource gives
     * "OrderResourceService." followed by what buildOperationName returns for the method, its HTTP
     * method and the overload flag.
     */
    private static void populateInvocationInfo(JaxrsInvocationInfo info, HttpRequest request,
            ResourceMethodInvoker resourceInvoker) {

        // The instanceof test also acts as a null check: a null invoker leaves info.operationName
        // unchanged, and the caller still starts the inbound trace.
        if (resourceInvoker instanceof ResourceMethodInvoker) {
            Class<?> targetResourceClass = resourceInvoker.getResourceClass();

            Method targetMethod = resourceInvoker.getMethod();

            // getMethods returns all public methods, inherited ones included, so overload
            // detection also counts same-named methods from superclasses.
            Method[] allMethods = targetResourceClass.getMethods();

            boolean isOverloadedMethod = JaxrsOperation.isOverloadMethod(
                    targetMethod, allMethods);
            String httpMethod = JaxrsOperation.getHTTPMethod(targetMethod);
            String serviceName = targetResourceClass.getSimpleName();

            info.operationName = serviceName
                + "Service."
                + JaxrsOperation.buildOperationName(targetMethod, httpMethod,
                        isOverloadedMethod);
        }
    }

    /**
     * The order matters: the operation name and the handler's propagation context are both set
     * before handler.handleInboundStart, so the started trace sees them.
     */
    private static void handleInboundStart(JaxrsInvocationInfo info,
            ResourceMethodInvoker resourceInvoker, HttpRequest request,
            InvocationHandler handler) {
        populateInvocationInfo(info, request, resourceInvoker);

        HttpHeaders httpHeaders = request.getHttpHeaders();
        // With no headers object, no propagation context is set, but the inbound trace is still
        // started below.
        if (httpHeaders != null) {
            List<String> v1headerList = httpHeaders
                    .getRequestHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT");
            List<String> headerList = httpHeaders
                    .getRequestHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");

            // If both headers are present, the older JAXRS-CONTEXT header wins over AGENT-CONTEXT.
            // In either case only the first value of the header is used, and an empty list counts
            // as absent.
            if (v1headerList != null && v1headerList.size() > 0) {
                // String.replace removes every bracket, not just the outer pair. For example,
                // "[a[b]]" becomes "ab".
                String propagationContextV1 = v1headerList.get(0).replace("[", "").replace("]", "");
                handler.setPropagationContextV1(propagationContextV1);
            } else if (headerList != null && headerList.size() > 0) {
                String propagationContext = headerList.get(0).replace("[", "").replace("]", "");
                handler.setPropagationContext(propagationContext);
            }
        }
        handler.handleInboundStart(info);
    }

    /**
     * Entry action: stores the servlet request and response in a fresh
     * invocation info and ends the inbound call on exit.
     */
    public static class ResteasyEntryAction extends JaxrsServerAroundActionBase {
        @Override
        public Logger getLogger() {
            return LOGGER;
        }

        /**
         * Parameters 1 and 2 of the hooked method are taken as the servlet request and response.
         * Either may be null; the deployment extraction below allows for a null request.
         */
        public void preProcess(LocalHolder holder,
                APMActionState diagnosticsActionState) {

            HttpServletRequest request = (HttpServletRequest) getParam(holder,
                    diagnosticsActionState, 1);
            HttpServletResponse response = (HttpServletResponse) getParam(holder,
                    diagnosticsActionState, 2);

            // Without this check, getOrCreateInvocationInfo would reuse info left over from an
            // earlier call that was never removed. That info is logged at FINER and discarded, so
            // each request starts from an empty info.
            if (invocationInfoExists()) {
                LOGGER.log(Level.FINER,
                        "invocation info does not clean correctly. Existing info:"
                                + getInvocationInfo());
                removeInvocationInfo();
            }
            JaxrsInvocationInfo invocationInfo = getOrCreateInvocationInfo();

            invocationInfo.put("JAXRS_SERVER_HTTP_REQUEST_KEY", request);
            // ServerInvokeAction and ServerResponseAction read the servlet response back under
            // this exact key, spelling included, to set response headers.
            invocationInfo.put("JAXRS_SERVER_HTTP_RESPONE_KEY", response);

            // On JBoss, deployment details come from JbossDeploymentExtractor. Otherwise they come
            // from the servlet request and its context path, which is passed as null when the
            // request is null.
            if (PropertiesUtil.isJboss) {
                JbossDeploymentExtractor.extract(invocationInfo);
            } else {
                ContainerHttpExtractor.extractDeploymentInfo(request,
                        request == null ? null : request.getContextPath(),
                        invocationInfo);
            }
        }

        protected InvocationHandler getSubHandler() {
            return SUB_HANDLER;
        }

        /**
         * Ends the inbound trace unless an inner action already did. It then always clears the
         * sub-handler's flow context and removes the invocation info, as long as the info was
         * obtained.
         */
        public void postProcess(LocalHolder holder,
                APMActionState diagnosticActionState, Throwable t) {
            JaxrsInvocationInfo info = null;
            try {
                if (!invocationInfoExists()) {
                    LOGGER.log(Level.WARNING,
                            "invocation info does not exist during JAX-RS 'service' call");
                    return;
                }
                info = getOrCreateInvocationInfo();
                InvocationHandler handler = getInvocationHandler();

                // Both inner postProcess methods set alreadyHandleEnd after their own
                // handleInboundEnd. This guard stops the end from being reported twice when an
                // inner action has run.
                if (!info.isAlreadyHandleEnd()) {

                    if (t != null) {
                        info.addFaultContext(t);
                    }

                    handler.handleInboundEnd(info);
                    info.setAlreadyHandleEnd(true);

                    String responsePropContext = handler
                            .getResponsePropagationContext();

                    // The same context value is written under both the older JAXRS and the newer
                    // AGENT response header names, so readers of either name find it.
                    if (responsePropContext != null) {
                        HttpServletResponse response = (HttpServletResponse) getParam(
                                holder, diagnosticActionState, 2);

                        response.addHeader(
                                "X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT",
                                responsePropContext);
                        response.addHeader(
                                "X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT",
                                responsePropContext);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,
                        "JAX-RS probe server side: failed during JAX-RS 'service' call",
                        e);
            } finally {
                // info is null either on the early return, where no info exists, or when
                // getOrCreateInvocationInfo threw. Only after a successful fetch is the info
                // removed here.
                if (info != null) {
                    InvocationHandler subHandler = getSubHandler();
                    if (null != subHandler) {
                        subHandler.clearFlowContext(info);
                    }
                    removeInvocationInfo();
                }
            }
        }
    }

    /**
     * Action applied to org.jboss.resteasy.core.ResourceMethodInvoker.
     */
    public static class ServerInvokeAction extends JaxrsServerAroundActionBase {
        @Override
        public Logger getLogger() {
            return LOGGER;
        }

        public void preProcess(LocalHolder holder,
                APMActionState diagnosticsActionState) {
            try {
                if (!invocationInfoExists()) {
                    LOGGER.log(
                            Level.WARNING,
                            "invocation info does not exist during JAX-RS 'onResourceMethod' call");
                    return;
                }
                // Reached only after ResteasyEntryAction.preProcess has created the info, so this
                // fetches that info rather than creating a new one.
                JaxrsInvocationInfo invocationInfo = getOrCreateInvocationInfo();

                // A positive sub-service depth skips the start, so only an info at depth zero
                // starts an inbound trace from this hook.
                if (invocationInfo.getSubServiceDepth() > 0) {
                    return;
                }

                // Parameter 0 is cast to the RESTEasy HttpRequest. The propagation headers are
                // read from it, not from the servlet request.
                HttpRequest request = (HttpRequest) getParam(holder,
                        diagnosticsActionState, 0);

                Object target = getThis(holder,
                        diagnosticsActionState);
                // This is an exact class-name match, so a subclass of ResourceMethodInvoker does
                // not start a trace here.
                if (target.getClass().getName()
                        .equals("org.jboss.resteasy.core.ResourceMethodInvoker")) {
                    ResourceMethodInvoker resourceInvoker = (ResourceMethodInvoker) getThis(
                            holder, diagnosticsActionState);

                    JbossJaxrsServerAction.handleInboundStart(invocationInfo, resourceInvoker,
                            request, getInvocationHandler());
                }
            } catch (ThreadDeath td) {
                // ThreadDeath is rethrown so a thread stop is not swallowed. Any other throwable
                // is logged and the info is removed, so later actions on this request find none
                // and return early.
                throw td;
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING,
                        "JAX-RS probe server side: failed during JAX-RS 'getResponse' call",
                        t);
                removeInvocationInfo();
            }
        }

        protected InvocationHandler getSubHandler() {
            return SUB_HANDLER;
        }

        /**
         * Parameter 1 is the RESTEasy HttpResponse. A null response returns before any fault is
         * recorded or the trace is ended, leaving the end to the entry action.
         */
        public void postProcess(LocalHolder holder,
                APMActionState diagnosticActionState, Throwable t) {
            try {
                if (!invocationInfoExists()) {
                    LOGGER.log(
                            Level.WARNING,
                            "invocation info does not exist while adding head to response");
                    return;
                }
                HttpResponse jaxrsResponse = (HttpResponse) getParam(holder,
                        diagnosticActionState, 1);
                if (jaxrsResponse == null) {
                    return;
                }
                JaxrsInvocationInfo info = getOrCreateInvocationInfo();

                if (t != null) {
                    info.addFaultContext(t);
                }

                // JaxrsOperation.isFaultStatusCode decides whether the status is a fault. When it
                // is, a status of 500, for example, adds the fault text "HTTP 500", in addition to
                // any thrown exception added above.
                if (JaxrsOperation.isFaultStatusCode(jaxrsResponse.getStatus())) {
                    info.addFaultContext("HTTP "
                            + String.valueOf(jaxrsResponse.getStatus()));
                }

                // This is the servlet response stored by ResteasyEntryAction. It may be null,
                // which is why the header writing below checks for null.
                HttpServletResponse response = (HttpServletResponse) info
                        .get("JAXRS_SERVER_HTTP_RESPONE_KEY");

                InvocationHandler handler = getInvocationHandler();

                // The current operation id is put on the response before handleInboundEnd, while
                // the handler still holds it for this info.
                ActionUtils.setResponseHeader(
                        handler.getCurrentOperationId(info), response);
                handler.handleInboundEnd(info);
                // Setting this flag makes ResteasyEntryAction.postProcess skip its own
                // handleInboundEnd for the same request.
                info.setAlreadyHandleEnd(true);

                String responsePropContext = handler
                        .getResponsePropagationContext();

                if (responsePropContext != null && response != null) {
                    response.addHeader(
                            "X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT",
                            responsePropContext);
                    response.addHeader(
                            "X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT",
                            responsePropContext);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,
                        "server: add header to response failed", e);
            }
        }
    }

    /**
     * Action applied to org.jboss.resteasy.core.SynchronousDispatcher.
     */
    public static class ServerResponseAction extends JaxrsServerAroundActionBase {
        @Override
        public Logger getLogger() {
            return LOGGER;
        }

        public void preProcess(LocalHolder holder,
                APMActionState diagnosticsActionState) {
            try {
                if (!invocationInfoExists()) {
                    LOGGER.log(
                            Level.WARNING,
                            "invocation info does not exist during JAX-RS 'onResourceMethod' call");
                    return;
                }
                JaxrsInvocationInfo invocationInfo = getOrCreateInvocationInfo();

                // As in ServerInvokeAction, a nested sub-service depth leaves the inbound start to
                // depth zero.
                if (invocationInfo.getSubServiceDepth() > 0) {
                    return;
                }

                HttpRequest request = (HttpRequest) getParam(holder,
                        diagnosticsActionState, 0);
                HttpResponse response = (HttpResponse) getParam(holder,
                        diagnosticsActionState, 1);

                Object target = getThis(holder,
                        diagnosticsActionState);
                // This is an exact match on SynchronousDispatcher. For any other target class, no
                // name is set and no trace is started.
                if (target.getClass().getName()
                        .equals("org.jboss.resteasy.core.SynchronousDispatcher")) {
                    // Parameter 2 is handled through ObjectExplorer by method name instead of a
                    // cast. Each result is checked with isValid, so a failed lookup leaves that
                    // part of the name null.
                    Object resourceInvokerObject = getParam(holder,
                            diagnosticsActionState, 2);
                    ObjectExplorer resourceInvokerObjectExplorer = new ObjectExplorer(
                            resourceInvokerObject);
                    if (ObjectExplorer.isValid(resourceInvokerObjectExplorer)) {

                        String serviceName = null;
                        String methodName = null;
                        String httpMethod = null;

                        ObjectExplorer resourceMethodExplorer = resourceInvokerObjectExplorer
                                .invokeMethod(
                                        "getMethod",
                                        null,
                                        null,
                                        ObjectExplorer.EnumMethodKey.org_jboss_resteasy_core_SynchronousDispatcher__getMethod);

                        if (ObjectExplorer.isValid(resourceMethodExplorer)) {
                            methodName = resourceMethodExplorer
                                    .invokeMethodToString(
                                            "getName",
                                            null,
                                            null,
                                            ObjectExplorer.EnumMethodKey.org_jboss_resteasy_core_SynchronousDispatcher__getName);
                        }

                        ObjectExplorer resourceClassExplorer = resourceInvokerObjectExplorer
                                .invokeMethod(
                                        "getResourceClass",
                                        null,
                                        null,
                                        ObjectExplorer.EnumMethodKey.org_jboss_resteasy_core_SynchronousDispatcher__getResourceClass);
                        if (!ObjectExplorer.isValid(resourceClassExplorer)
                                && ObjectExplorer.isValid(resourceMethodExplorer)) {
                            // e.g. a sub-resource locator: the class declaring its method, which is not run here
                            resourceClassExplorer = new ObjectExplorer(
                                    ((Method) resourceMethodExplorer.getObject()).getDeclaringClass());
                        }
                        // The simple name comes either from getResourceClass or from the fallback
                        // declaring class above. If neither is valid, serviceName stays null.
                        if (ObjectExplorer.isValid(resourceClassExplorer)) {
                            serviceName = resourceClassExplorer
                                    .invokeMethodToString(
                                            "getSimpleName",
                                            null,
                                            null,
                                            ObjectExplorer.EnumMethodKey.org_jboss_resteasy_core_SynchronousDispatcher__getSimpleName);
                        }

                        httpMethod = request.getHttpMethod();

                        // This name is built directly rather than through JaxrsOperation, and
                        // missing parts print as "null". For example, resource class Orders,
                        // method list and a GET request give "OrdersService.list_GET".
                        invocationInfo.operationName = serviceName + "Service."
                                + methodName + "_" + httpMethod;
                    }

                    InvocationHandler handler = getInvocationHandler();

                    // The header handling is the same as in handleInboundStart: the older
                    // JAXRS-CONTEXT header wins, only its first value is used, and all brackets
                    // are stripped.
                    HttpHeaders httpHeaders = request.getHttpHeaders();
                    if (httpHeaders != null) {
                        List<String> oldHeaderList = httpHeaders
                                .getRequestHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT");
                        List<String> headerList = httpHeaders
                                .getRequestHeader("X-ORACLE-APMAAS-AGENT-CONTEXT");

                        if (oldHeaderList != null && oldHeaderList.size() > 0) {
                            handler.setPropagationContextV1(oldHeaderList
                                    .get(0).replace("[", "").replace("]", ""));
                        } else if (headerList != null && headerList.size() > 0) {
                            handler.setPropagationContext(headerList.get(0).replace("[", "").replace("]", ""));
                        }
                    }
                    // The inbound trace starts even when the invoker parameter was not valid;
                    // operationName then keeps whatever value it had before.
                    handler.handleInboundStart(invocationInfo);
                }
            } catch (ThreadDeath td) {
                // ThreadDeath propagates. Any other failure removes the info, so the later
                // postProcess calls log and return.
                throw td;
            } catch (Throwable t) {

                LOGGER.log(Level.WARNING,
                        "JAX-RS probe server side: failed during JAX-RS 'getResponse' call",
                        t);
                removeInvocationInfo();
            }
        }

        protected InvocationHandler getSubHandler() {
            return SUB_HANDLER;
        }

        /**
         * Follows the same steps as ServerInvokeAction.postProcess. It records faults and the
         * status, sets the operation id header, ends the trace, marks it ended and writes both
         * propagation response headers.
         */
        public void postProcess(LocalHolder holder,
                APMActionState diagnosticActionState, Throwable t) {
            try {
                if (!invocationInfoExists()) {
                    LOGGER.log(
                            Level.WARNING,
                            "invocation info does not exist while adding head to response");
                    return;
                }
                HttpResponse jaxrsResponse = (HttpResponse) getParam(holder,
                        diagnosticActionState, 1);
                if (jaxrsResponse == null) {
                    return;
                }
                JaxrsInvocationInfo info = getOrCreateInvocationInfo();

                if (t != null) {
                    info.addFaultContext(t);
                }

                // A status judged to be a fault is recorded as text such as "HTTP 503", separately
                // from any thrown exception.
                if (JaxrsOperation.isFaultStatusCode(jaxrsResponse.getStatus())) {
                    info.addFaultContext("HTTP "
                            + String.valueOf(jaxrsResponse.getStatus()));
                }

                HttpServletResponse response = (HttpServletResponse) info
                        .get("JAXRS_SERVER_HTTP_RESPONE_KEY");

                InvocationHandler handler = getInvocationHandler();

                // The operation id header is set before the end call, while the handler still
                // tracks the operation for this info.
                ActionUtils.setResponseHeader(
                        handler.getCurrentOperationId(info), response);
                handler.handleInboundEnd(info);
                info.setAlreadyHandleEnd(true);

                String responsePropContext = handler
                        .getResponsePropagationContext();

                // Both the context and the stored servlet response must be non-null before the two
                // headers are added.
                if (responsePropContext != null && response != null) {
                    response.addHeader(
                            "X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT",
                            responsePropContext);
                    response.addHeader(
                            "X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT",
                            responsePropContext);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,
                        "server: add header to response failed", e);
            }
        }
    }

}
