/*
 * Instruments event publishing on a business event bus. needToProcess admits only a publish call
 * with two parameters whose second is a NormalizedMessage. getBasicInfo and populateInvocationInfo
 * name the call after the event. preProcess lets the base class run first, then writes the agent's
 * propagation context and start time into the message properties, under the same keys that
 * EdnConsumeAction reads back to link a receive to this publish.
 */
package oracle.apmaas.agent.probe.soa.action;

import java.lang.reflect.Method;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.ActionUtils;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.EdnHandlerUtils;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.fabric.blocks.event.BusinessEventBus;
import oracle.fabric.blocks.event.ComponentId;
import oracle.fabric.common.BusinessEvent;
import oracle.fabric.common.NormalizedMessage;

public class EdnPublishAction extends SoaBaseAction {

    @Override
    public ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
        return ProcessingMode.Wire;
    }

    @Override
    protected boolean needToProcess(LocalHolder holder, APMActionState state) {
        // The receiver and the reflected method both come from the instrumentation holder, and the
        // method is null when the instrumentation layer could not resolve it.
        Object targetObject = APMAroundAction.getThis(holder, state);
        Method targetMethod = ActionUtils.getMethod(holder);

        // Sanity check to ensure the SOA/EDN directed action is not executing against 
        // some other arbitrary class.
        if (targetMethod == null) {
            ACTION_LOGGER.log(Level.FINE, "EdnPublishAction needToProcess has null targetMethod.  Returning false.  "
                    + "Check for WARNINGs from APMInstrumentationSupport.determineMethodOrConstructor.");
            return false;
        }
        // Validate that the BusinessEventBus has the expected publish method.
        if (targetObject instanceof BusinessEventBus) {
            // All three checks must hold: the method is named publish, there are exactly two
            // parameters, and parameter 1 is a NormalizedMessage.
            if ("publish".equals(targetMethod.getName())
                      && (APMAroundAction.getParamCount(holder, state) == 2) 
                      && APMAroundAction.getParam(holder, state, 1) instanceof NormalizedMessage)
                return true;
        }
        // Any other receiver, or a bus method that fails the checks, is skipped.
        return false;
    }

    @Override
    public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
        // The state context is only inspected after super.preProcess has run, and a null context
        // skips injection entirely.
        super.preProcess(holder, diagnosticsActionState);
        if (diagnosticsActionState.context != null){
            // With a paired record, the context is serialized from the inbound side and written
            // onto the outbound side's message.
            if (diagnosticsActionState.context instanceof OutboundInboundInfo) {
                OutboundInboundInfo oiInfo = (OutboundInboundInfo)diagnosticsActionState.context;
                SoaInvocationInfo oInfo = (SoaInvocationInfo)oiInfo.outboundInvInfo;
                SoaInvocationInfo iInfo = (SoaInvocationInfo)oiInfo.inboundInvInfo;
                // Both formats are computed and both written, V1 under apmprop and the older one
                // under X_ORACLE_APMAAS_AGENT_CONTEXT. A consumer reading either key therefore
                // finds a context, and EdnConsumeAction prefers V1 when both are present.
                String propagationContextV1 = ((EdnHandlerUtils)EDN_HANDLER).getPropagationContextV1(iInfo);
                String propagationContext = ((EdnHandlerUtils)EDN_HANDLER).getPropagationContext(iInfo);
                injectPropagationContextV1(oInfo, propagationContextV1);
                injectPropagationContext(oInfo, propagationContext);
                EDN_HANDLER.getUnserializedPropagationContext();
            } else {
                // Without a pair, the single invocation info is both the source of the context and
                // the target whose message receives it.
                SoaInvocationInfo iInfo = (SoaInvocationInfo)diagnosticsActionState.context;
                String propagationContextV1 = ((EdnHandlerUtils)EDN_HANDLER).getPropagationContextV1(iInfo);
                String propagationContext = ((EdnHandlerUtils)EDN_HANDLER).getPropagationContext(iInfo);
                injectPropagationContextV1(iInfo, propagationContextV1);
                injectPropagationContext(iInfo, propagationContext);
                EDN_HANDLER.getUnserializedPropagationContext();
            }
        }
    }

    @Override
    protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {
        // Each extract helper scans every parameter and returns the first of the wanted type, so
        // parameter order does not matter here and a missing type yields null.
        BasicInfo basicInfo = new BasicInfo();
        ComponentId componentId = extractComponentId(instrumentationInfo);
        NormalizedMessage normalizedMessage = extractNormalizedMessage(instrumentationInfo);
        BusinessEvent businessEvent = extractBusinessEvent(instrumentationInfo);
        if (componentId != null) {
            basicInfo.compositeDN = componentId.getCompositeDN();
        }
        // A BusinessEvent's name wins over the message type when both are present; if neither is
        // present, eventName keeps its BasicInfo default.
        if (businessEvent != null) {
            // 'event' platform path
            basicInfo.eventName = businessEvent.getEventName().getLocalPart();
        } else if (normalizedMessage != null) {
            // less common use case
            basicInfo.eventName = normalizedMessage.getMessageType().getLocalPart();
        }
        // The target is the event itself. Publishing event OrderCreated through publish gives
        // targetName OrderCreated and operationName publish.
        basicInfo.targetName = basicInfo.eventName;
        basicInfo.operationName = instrumentationInfo.targetMethod.getName();
        return basicInfo;
    }

    @Override
    protected void populateInvocationInfo(SoaInvocationInfo iInfo) {
        // Set the deployment information.  Not all of this information may be available until the 
        // model info is determined.  Still need these to get a callee deployment name for this
        // call site calling the receive event.
        if (iInfo.modelInfo.compositeModel != null) {
            // Example: folder Default and composite Orders give deploymentName Default/Orders and
            // deploymentFileName Orders.COMPOSITE.
            iInfo.deploymentName = iInfo.modelInfo.compositeModel.getFolder()
                + "/" + iInfo.modelInfo.compositeModel.getName();
            iInfo.deploymentFileName = iInfo.modelInfo.compositeModel.getName() + ".COMPOSITE";
            // The additionalDeploymentInfo can be used to store additional deployment variables.
            // The AdaptiveActionManager can populate deploymentVariables using the 
            // additionalDeploymentInfo.
            iInfo.additionalDeploymentInfo = iInfo.modelInfo.compositeModel.getCompositeFolderName();
        } else {
            // With no composite model, the deployment fields are borrowed from the flow context
            // already on the thread. If there is none, all three fall back to the literal UNKNOWN.
            InvocationInfo callerInvInfo = EDN_HANDLER.readFlowContext(null);
            if (callerInvInfo != null) {
                iInfo.deploymentName = callerInvInfo.deploymentName;
                iInfo.deploymentFileName = callerInvInfo.deploymentFileName;
                iInfo.additionalDeploymentInfo = callerInvInfo.additionalDeploymentInfo;
            } else {
                iInfo.deploymentName = "UNKNOWN";
                iInfo.deploymentFileName = "UNKNOWN";
                iInfo.additionalDeploymentInfo = "UNKNOWN";
            }
        } 
        
        // Yields a name such as OrderCreated.publish. The char '.' joins as text because the left
        // operand is already a String.
        iInfo.operationName = iInfo.basicInfo.targetName + '.' + iInfo.basicInfo.operationName;
        if (SOA_DEBUG != null) {
            SOA_DEBUG.info("  Invocation operationName = " + iInfo.operationName);
        }
    }
    
    /**
     * Returns the first NormalizedMessage among the parameters, or null when there is none.
     */
    private NormalizedMessage extractNormalizedMessage(InstrumentationInfo instrumentationInfo) {
        for (Object obj : instrumentationInfo.params) {
            if (obj instanceof NormalizedMessage) {
                return (NormalizedMessage)obj;
            }
        }
        return null;
    }

    private BusinessEvent extractBusinessEvent(InstrumentationInfo instrumentationInfo) {
        for (Object obj : instrumentationInfo.params) {
            if (obj instanceof BusinessEvent) {
                return (BusinessEvent)obj;
            }
        }
        return null;
    }

    private ComponentId extractComponentId(InstrumentationInfo instrumentationInfo) {
        for (Object obj : instrumentationInfo.params) {
            if (obj instanceof ComponentId) {
                return (ComponentId)obj;
            }
        }
        return null;
    }
    
    @Override
    protected String injectPropagationContext(SoaInvocationInfo iInfo, String propagationContext) {
        // The publisher's start time travels with the context, so the consumer can set its own
        // start time from it. The return value is always null.
        NormalizedMessage nm = (NormalizedMessage)iInfo.instrumentationInfo.params[1];
        if (nm != null) {
            nm.addProperty("X_ORACLE_APMAAS_AGENT_CONTEXT", propagationContext);
            nm.addProperty("eventWaitStartTime", iInfo.startTime);
        } else {
            ACTION_LOGGER.log(Level.WARNING, "NormalizedMessage does not exist so the upstream event sender cannot inject PropagationContext.");
        }
        return null;
    }
    
    @Override
    protected String injectPropagationContextV1(SoaInvocationInfo iInfo, String propagationContext) {
        // Same as injectPropagationContext but under the apmprop key, which the consumer reads
        // first.
        NormalizedMessage nm = (NormalizedMessage)iInfo.instrumentationInfo.params[1];
        if (nm != null) {
            nm.addProperty("apmprop", propagationContext);
            nm.addProperty("eventWaitStartTime", iInfo.startTime);
        } else {
            ACTION_LOGGER.log(Level.WARNING, "NormalizedMessage does not exist so the upstream event sender cannot inject PropagationContext.");
        }
        return null;
    }

}
