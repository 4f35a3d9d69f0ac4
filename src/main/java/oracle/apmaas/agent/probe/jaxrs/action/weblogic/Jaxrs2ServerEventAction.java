/*
 * Traces Jersey server-side dispatch: one nested action wraps the invocation of a resource method
 * and another wraps routing through a sub-resource locator. Before the call, each reads the target
 * method from the instrumented object and names the operation from the class, method and request
 * verb. It then pulls deployment details from the servlet request, reached by reflection, and
 * starts an inbound trace using the context header sent by the caller. The locator action stores
 * its finished info with putCachedInvocationInfo, and a preProcess that finds cached info also
 * opens an outbound segment. Calls whose names appear in excludedOperationNames are not traced;
 * that set is filled once in the static initializer.
 */
package oracle.apmaas.agent.probe.jaxrs.action.weblogic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.probe.jaxrs.action.JaxrsServerAroundActionBase;
import oracle.apmaas.agent.probe.jaxrs.action.utils.JaxrsOperation;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsConstants;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsInvocationInfo;
import oracle.apmaas.agent.probe.shared.system.ObjectExplorer;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.glassfish.jersey.internal.PropertiesDelegate;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.internal.process.RequestProcessingContext;
import org.glassfish.jersey.server.model.ResourceMethod;

public class Jaxrs2ServerEventAction {
    /**
     * Holds exact operation names, compared with the full "<class>Service.<method>_<verb>" string
     * built in populateInvocationInfo; the static initializer below fills it.
     */
    public static Set<String> excludedOperationNames = new HashSet();

    public Jaxrs2ServerEventAction() {
    }

    /**
     * The verb comes from the incoming request, not from annotations, and the overload check sees
     * only the public methods returned by getMethods. For example, a GET to list() in class
     * Orders, with no other public list method, gives "OrdersService.list_GET".
     */
    private static void populateInvocationInfo(JaxrsInvocationInfo info, ContainerRequest containerRequest, ResourceMethod resourceMethod) {
        PropertiesDelegate pd = containerRequest.getPropertiesDelegate();
        HttpServletRequest request = getServletRequest(getPropertiesDelegate(pd));
        WeblogicJerseyExtractor.extractDeploymentInfo(info, request);
        Method targetResourceMethod = resourceMethod.getInvocable().getHandlingMethod();
        Class<?> targetResourceClass = targetResourceMethod.getDeclaringClass();
        Method[] allMethods = targetResourceClass.getMethods();
        boolean overloadMethod = JaxrsOperation.isOverloadMethod(targetResourceMethod, allMethods);
        String httpMethod = containerRequest.getMethod();
        String serviceName = targetResourceClass.getSimpleName();
        info.operationName = serviceName + "Service." + JaxrsOperation.buildOperationName(targetResourceMethod, httpMethod, overloadMethod);
    }

    /**
     * Reads the non-public field named request from the delegate and restores its accessibility
     * afterwards. A delegate class without that field prints the stack trace and returns null,
     * while other failures, such as a null delegate or a field of another type, propagate to the
     * caller.
     */
    private static HttpServletRequest getServletRequest(PropertiesDelegate pd) {
        Field requestField = null;
        boolean accessible = false;
        try {
            requestField = pd.getClass().getDeclaredField("request");
            accessible = requestField.isAccessible();
            requestField.setAccessible(true);
            return (HttpServletRequest)requestField.get(pd);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } finally {
            if (requestField != null) {
                requestField.setAccessible(accessible);
            }

        }
        return null;
    }

    // Follows the chain of wrapped "propertiesDelegate" fields down to the innermost delegate.
    private static PropertiesDelegate getPropertiesDelegate(PropertiesDelegate pd) {
        Field field = null;
        boolean accessible = false;
        PropertiesDelegate result = pd;
        boolean foundResult = false;

        // Each pass replaces pd with the value of its own propertiesDelegate field, and the first
        // class lacking that field ends the loop with result holding the last delegate reached. If
        // a wrapper holds null, or pd itself is null, the next lookup throws and null is returned.
        while (!foundResult) {
            try {
                field = pd.getClass().getDeclaredField("propertiesDelegate");
                accessible = field.isAccessible();
                field.setAccessible(true);
                result = (PropertiesDelegate) field.get(pd);
                pd = result;
            } catch (Exception e) {
                foundResult = true;
            } finally {
                if (field != null) {
                    field.setAccessible(accessible);
                }

            }
        }

        return result;
    }

    private static void handleInboundStart(JaxrsInvocationInfo info, ContainerRequest containerRequest, InvocationHandler handler) {
        // Both header values are read before the exclusion check, so even an excluded call keeps
        // them in the PROPAGATION_CONTEXT thread-local slots, which the invoker action's
        // postProcess removes.
        String oldContextPropagation = containerRequest.getHeaderString("X-ORACLE-APMAAS-JAXRS-CONTEXT");
        String contextPropagation = containerRequest.getHeaderString("X-ORACLE-APMAAS-AGENT-CONTEXT");
        if (excludedOperationNames.contains(info.operationName)) {
            JaxrsConstants.PROPAGATION_CONTEXT.set(contextPropagation);
            JaxrsConstants.PROPAGATION_CONTEXT_V1.set(oldContextPropagation);
            // An excluded call starts no inbound trace, and both headers stay on the request.
            info.ignoreService = true;
        } else {
            // When a caller sends both headers, only the older JAXRS one is used; with neither, no
            // context is set before the inbound start.
            if (oldContextPropagation != null) {
                handler.setPropagationContextV1(oldContextPropagation);
            } else if (contextPropagation != null) {
                handler.setPropagationContext(contextPropagation);
            }

            // The headers are removed only after being read, so nothing that handles the request
            // afterwards sees them.
            clearPropagationContext(containerRequest);
            handler.handleInboundStart(info);
        }
    }

    private static void clearPropagationContext(ContainerRequest containerRequest) {
        containerRequest.remove("X-ORACLE-APMAAS-JAXRS-CONTEXT");
        containerRequest.remove("X-ORACLE-APMAAS-AGENT-CONTEXT");
    }

    static {
        // The property is a comma-separated list, so " A.x_GET, ,B.y_POST" yields A.x_GET and
        // B.y_POST, with whitespace trimmed and blank entries skipped. An empty value adds
        // nothing, and any exception while reading falls back to the single default name.
        try {
            String operationListString = GlobalDefinitions.getProperty("oracle.apmaas.agent.soa.rest.exclude.operations", "JaxRSResourceProviderService.getResource_String_String_String_SUB");
            if (operationListString.contains(",")) {
                String[] operations = operationListString.split(",");
                int operationCount = operations.length;

                for (int i = 0; i < operationCount; ++i) {
                    String operation = operations[i];
                    operation = operation.trim();
                    if (!operation.isEmpty()) {
                        excludedOperationNames.add(operation);
                    }
                }
            } else {
                operationListString = operationListString.trim();
                if (!operationListString.isEmpty()) {
                    excludedOperationNames.add(operationListString.trim());
                }
            }
        } catch (Exception e) {
            excludedOperationNames.add("JaxRSResourceProviderService.getResource_String_String_String_SUB");
        }

    }

    /**
     * Wraps the call of the matched resource method, whose ResourceMethod is read from the
     * invoker's field named method.
     */
    public static class ResourceMethodInvokerAction extends JaxrsServerAroundActionBase {
        public ResourceMethodInvokerAction() {
        }

        public void preProcess(LocalHolder localHolder, APMActionState diagnosticsActionState) {
            // Parameter 0 may arrive as the ContainerRequest itself or as a
            // RequestProcessingContext wrapping it; any other type fails the cast.
            Object requestOrContext = this.getParam(localHolder, diagnosticsActionState, 0);
            ContainerRequest containerRequest = null;
            if (requestOrContext instanceof ContainerRequest) {
                containerRequest = (ContainerRequest)requestOrContext;
            } else {
                RequestProcessingContext processingContext = (RequestProcessingContext)requestOrContext;
                containerRequest = processingContext.request();
            }

            ResourceMethod resourceMethod = (ResourceMethod)(new ObjectExplorer(this.getThis(localHolder, diagnosticsActionState))).getMemberObject("method", null).getObject();
            JaxrsInvocationInfo upstreamInfo = this.getCachedInvocationInfo();
            // Without a resource method, no invocation info is created or started by this call.
            if (resourceMethod != null) {
                JaxrsInvocationInfo invocationInfo = this.getOrCreateInvocationInfo();
                Jaxrs2ServerEventAction.populateInvocationInfo(invocationInfo, containerRequest, resourceMethod);
                // Cached info, such as the locator action's postProcess stores, refreshes the flow
                // context and opens an outbound segment before the inbound start. postProcess
                // closes the two in reverse order.
                if (upstreamInfo != null) {
                    this.getInvocationHandler().refreshFlowContext(upstreamInfo);
                    this.getInvocationHandler().handleOutboundStart(invocationInfo);
                }

                Jaxrs2ServerEventAction.handleInboundStart(invocationInfo, containerRequest, this.getInvocationHandler());
            }
        }

        public void postProcess(LocalHolder localHolder, APMActionState diagnosticActionState, Throwable t) {
            try {
                if (!this.invocationInfoExists()) {
                    LOGGER.log(Level.WARNING, "invocation info does not exist during JAX-RS 'service' call");
                    return;
                }

                JaxrsInvocationInfo invocationInfo = this.getInvocationInfo();
                invocationInfo.addFaultContext(t);
                this.getInvocationHandler().handleInboundEnd(invocationInfo);
                JaxrsInvocationInfo upstreamInfo = this.getCachedInvocationInfo();
                if (upstreamInfo != null) {
                    this.getInvocationHandler().handleOutboundEnd(invocationInfo);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "JAX-RS probe server side: failed during JAX-RS 'service' call", e);
            } finally {
                // This finally block also runs after the early return above. So the cached
                // upstream info, the current info and both thread-local contexts are cleared once
                // the resource method finishes, ending any locator chain for the request.
                this.clearCachedInvocationInfo();
                this.removeInvocationInfo();
                JaxrsConstants.PROPAGATION_CONTEXT_V1.remove();
                JaxrsConstants.PROPAGATION_CONTEXT.remove();
            }

        }
    }

    /**
     * Wraps routing through a sub-resource locator, whose model is read from the router's field
     * named locatorModel. Its preProcess mirrors ResourceMethodInvokerAction; only postProcess
     * differs.
     */
    public static class SubResourceLocatorRouterAction extends JaxrsServerAroundActionBase {
        public SubResourceLocatorRouterAction() {
        }

        public void preProcess(LocalHolder localHolder, APMActionState diagnosticsActionState) {
            Object requestOrContext = this.getParam(localHolder, diagnosticsActionState, 0);
            ContainerRequest containerRequest = null;
            if (requestOrContext instanceof ContainerRequest) {
                containerRequest = (ContainerRequest)requestOrContext;
            } else {
                RequestProcessingContext processingContext = (RequestProcessingContext)requestOrContext;
                containerRequest = processingContext.request();
            }

            ResourceMethod resourceMethod = (ResourceMethod)(new ObjectExplorer(this.getThis(localHolder, diagnosticsActionState))).getMemberObject("locatorModel", null).getObject();
            JaxrsInvocationInfo upstreamInfo = this.getCachedInvocationInfo();
            if (resourceMethod != null) {
                JaxrsInvocationInfo invocationInfo = this.getOrCreateInvocationInfo();
                Jaxrs2ServerEventAction.populateInvocationInfo(invocationInfo, containerRequest, resourceMethod);
                if (upstreamInfo != null) {
                    this.getInvocationHandler().refreshFlowContext(upstreamInfo);
                    this.getInvocationHandler().handleOutboundStart(invocationInfo);
                }

                Jaxrs2ServerEventAction.handleInboundStart(invocationInfo, containerRequest, this.getInvocationHandler());
            }
        }

        public void postProcess(LocalHolder localHolder, APMActionState diagnosticActionState, Throwable t) {
            try {
                if (!this.invocationInfoExists()) {
                    LOGGER.log(Level.WARNING, "invocation info does not exist during JAX-RS 'service' call");
                    return;
                }

                JaxrsInvocationInfo invocationInfo = this.getInvocationInfo();
                invocationInfo.addFaultContext(t);
                this.getInvocationHandler().handleInboundEnd(invocationInfo);
                JaxrsInvocationInfo upstreamInfo = this.getCachedInvocationInfo();
                if (upstreamInfo != null) {
                    this.getInvocationHandler().handleOutboundEnd(invocationInfo);
                }

                // The finished info is cached rather than discarded, so the next preProcess of
                // either action picks it up as upstream. The finally block removes only the
                // current info and leaves the cache and thread-local contexts in place.
                this.putCachedInvocationInfo(invocationInfo);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "JAX-RS probe server side: failed during JAX-RS 'service' call", e);
            } finally {
                this.removeInvocationInfo();
            }

        }
    }
}
