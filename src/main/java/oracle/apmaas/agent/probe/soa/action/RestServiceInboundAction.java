/*
 * Records which REST resource a SOA service request hits, then reports it as the operation of that
 * service's wire. The nested collector runs after an instrumented call on a ResourceConfig and
 * stores its path and the returned WADL method's name in RESOURCE_TL. Later on the same thread,
 * getBasicInfo reads that pair to build the operation name and reads the composite and wire from
 * the InvocationContext argument. The propagation context left by the JAX-RS probe is taken once
 * and cleared.
 */
package oracle.apmaas.agent.probe.soa.action;

import com.sun.research.ws.wadl.Method;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsConstants;
import oracle.apmaas.agent.probe.soa.system.RestInboundResource;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.agent.probe.soa.system.info.SoaWire;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.fabric.common.InvocationContext;
import oracle.integration.platform.blocks.rest.bc.config.ResourceConfig;

public class RestServiceInboundAction extends SoaBaseAction implements RestInboundResource {

    @Override
    protected ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
        return ProcessingMode.Wire;
    }

    @Override
    protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {

        Resource resource = RESOURCE_TL.get();
        String httpMethod = resource.httpMethod;
        String restPath = resource.restPath;

        // Assumes the instrumented call's third argument is the InvocationContext.
        InvocationContext invocationContext = (InvocationContext) instrumentationInfo.params[2];

        BasicInfo basicInfo = new BasicInfo();
        basicInfo.compositeDN = invocationContext.getCompositeDN();
        // For example, httpMethod "GET" and restPath "/orders" give "GET /orders".
        basicInfo.operationName = httpMethod + ' ' + restPath;
        basicInfo.isCallback = invocationContext.isCallback();
        // The callback flag is passed through so the wire's source is read correctly for callback
        // calls.
        basicInfo.targetName = SoaWire.parseSource(invocationContext.getWire(), invocationContext.isCallback()).getSimpleName();
        return basicInfo;
    }

    @Override
    protected String extractPropagationContext(SoaInvocationInfo iInfo) {
        String context = null;
        // The JAX-RS holder may be absent, in which case no context is returned.
        if (JaxrsConstants.PROPAGATION_CONTEXT != null) {
            context = JaxrsConstants.PROPAGATION_CONTEXT.get();
            if (context != null) {
                // The value is removed once read, so a later request on the same thread cannot
                // pick up this one's context.
                JaxrsConstants.PROPAGATION_CONTEXT.remove();
            }
        }
        return context;
    }

    @Override
    protected String extractPropagationContextV1(SoaInvocationInfo iInfo) {
        String context = null;
        if (JaxrsConstants.PROPAGATION_CONTEXT_V1 != null) {
            context = JaxrsConstants.PROPAGATION_CONTEXT_V1.get();
            if (context != null) {
                JaxrsConstants.PROPAGATION_CONTEXT_V1.remove();
            }
        }
        return context;
    }

    public static class ServiceResourcesCollector extends APMAroundAction implements RestInboundResource {

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.SOA;
        }

        @Override
        public void preProcess(LocalHolder holder, APMActionState state) {
            // nothing to prepare
        }

        @Override
        public void postProcess(final LocalHolder holder, final APMActionState state, final Throwable throwable) {
            // On an exception nothing is stored, and any earlier value for this thread is kept.
            if (throwable != null) {
                return;
            }
            final ResourceConfig resourceConfig = (ResourceConfig) getThis(holder, state);
            final Method method = (Method) holder.ret;

            String path = resourceConfig.getPath();
            String httpMethod = method.getName();

            // Replaces any earlier resource recorded for this thread.
            RESOURCE_TL.set(new Resource(path, httpMethod));
        }
    }
}
