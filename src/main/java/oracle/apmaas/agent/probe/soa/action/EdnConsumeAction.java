package oracle.apmaas.agent.probe.soa.action;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.EdnHandlerUtils;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.agent.probe.soa.system.info.ModelInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.fabric.blocks.event.ComponentId;
import oracle.fabric.common.NormalizedMessage;

public class EdnConsumeAction extends SoaBaseAction {
    @Override
    public ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
        return null; // this action overrides preProcess.
    }

    @Override
    protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {
        BasicInfo basicInfo = new BasicInfo();
        ComponentId componentId = (ComponentId)instrumentationInfo.params[0];
        NormalizedMessage normalizedMessage = (NormalizedMessage)instrumentationInfo.params[1];
        basicInfo.compositeDN = componentId.getCompositeDN();
        basicInfo.targetName = componentId.getComponentName();
        // The operation name is meant to show conversion from the target's base name (e.g., Binding) to the eventName (e.g., myevent).
        basicInfo.operationName = "receive";
        basicInfo.eventName = normalizedMessage.getMessageType().getLocalPart();
        return basicInfo;
    }

    @Override
    public void preProcess(LocalHolder holder, APMActionState state) {
        // Instead of using SoaBaseAction.process, we override preProcess, so we can invoke both logic for 
        // inbound and outbound.
        SoaInvocationInfo iInfo = initPreProcess(holder, state);
        if (SOA_DEBUG != null) {
            SOA_DEBUG.info("  Mode = " + iInfo.processingMode);
            SOA_DEBUG.info("  Target [genre=" + iInfo.operationGenre + "][operationName=" + iInfo.operationName + "]");
        }
            
        // Will read the current flow context from the thread. This is required
        // when the receive event is initiated from a thread that processed BPEL code
        // (which started with an initialize operation)
        InvocationInfo originalFlowContext = EDN_HANDLER.readFlowContext(iInfo);
        
        // Since the action's process method is invoked from a local thread, and the execution of it's 
        // postProcess counter part is done also from a local thread we can safely store stuff using the state.
        
        // record the original flow context detected on the thread, to be restored during postProcess
        state.context = new Object[] {originalFlowContext, null};

        SoaInvocationInfo waitInvInfo = buildWaitInvocationInfo(iInfo);
        processSenderOutbound(waitInvInfo, iInfo, originalFlowContext);

        processWaitInboundAndListenerOutbound(waitInvInfo, iInfo);
        
        // The flow context may have been overridden at this point. We assign the downstream processing.
        
        // Processing responsibility of onMessage listener inbound handling is handed off to postProcess.
        iInfo.processingMode = ProcessingMode.Inbound;
        iInfo.isAsynchronousCall = false;
        iInfo.isSynchronousCall = false;
        EDN_HANDLER.handleInboundStart(iInfo);
        ((Object[])state.context)[1] = iInfo;
    }

    public SoaInvocationInfo buildWaitInvocationInfo(SoaInvocationInfo onMsgInvInfo) {
        InstrumentationInfo instrumentationInfo = onMsgInvInfo.instrumentationInfo;
        // construct Wait invocation info (from downstream perspective) for this receive event
        BasicInfo basicInfo = new BasicInfo();
        basicInfo.compositeDN = onMsgInvInfo.basicInfo.compositeDN;
        basicInfo.targetName = onMsgInvInfo.basicInfo.eventName;
        basicInfo.operationName = "wait";
        // Must save the original eventName (and the target name might not be in the BPEL model).
        basicInfo.eventName = onMsgInvInfo.basicInfo.eventName;
        
        // Set model info so that the correct target type can be determined.
        ModelInfo modelInfo = ModelInfo.parse(basicInfo);
        String operationGenre = getOperationGenre(instrumentationInfo, basicInfo, modelInfo);
        SoaInvocationInfo waitInvInfo = new SoaInvocationInfo(operationGenre);
        waitInvInfo.instrumentationInfo = instrumentationInfo;
        waitInvInfo.basicInfo = basicInfo;
        waitInvInfo.modelInfo = modelInfo;
        
        populateInvocationInfo(waitInvInfo); 
        cleanInvocationInfo(waitInvInfo);
        return waitInvInfo;
    }

    public void processSenderOutbound(SoaInvocationInfo waitInvInfo,
                                      SoaInvocationInfo onMsgInvInfo,
                                      InvocationInfo originalFlowContext) {
        boolean continueOutboundProcessing = false;
        if (originalFlowContext == null) {
            // We will process the sender's outbound wire using the XML/msg headers.
            String propagationContext = collectPropagationContext(waitInvInfo);
            String propagationContextV1 = collectPropagationContextV1(waitInvInfo);
            if (propagationContextV1 != null || propagationContext != null) {
                if (SOA_DEBUG != null) {
                    SOA_DEBUG.info("  PC read from message");
                }
                // found a context from the message headers
                InvocationInfo senderFlowContext = null;
                if (propagationContextV1 != null) {
                    senderFlowContext = ((EdnHandlerUtils)EDN_HANDLER).buildFlowContextFromPropagationContextV1(propagationContextV1);
                } else if (propagationContext != null) {
                    senderFlowContext = ((EdnHandlerUtils)EDN_HANDLER).buildFlowContextFromPropagationContext(propagationContext);
                }
                EDN_HANDLER.refreshFlowContext(senderFlowContext);
                // Zero-time event wait wire to get the data flow highlighting.
                waitInvInfo.startTimeOverride = waitInvInfo.startTime;
                waitInvInfo.endTimeOverride = waitInvInfo.startTime;
                continueOutboundProcessing = true;
            }            
        } else {
            continueOutboundProcessing = true;
        }
        
        if (continueOutboundProcessing) {
            waitInvInfo.processingMode = ProcessingMode.Outbound;
            waitInvInfo.isAsynchronousCall = true;
            EDN_HANDLER.handleOutboundStart(waitInvInfo);
            EDN_HANDLER.handleOutboundEnd(waitInvInfo);
        }
    }
    
    public void processWaitInboundAndListenerOutbound(InvocationInfo waitInvInfo, 
                                                      InvocationInfo onMsgInvInfo) {
        // For the wait inbound, we inject the global start from the sender by way of the propagation context.
        // Note that technically we cannot do an inbound on the wait and then an outbound on the listener (below)
        // because the removal of the global start that the inbound handler performs.
        waitInvInfo.startTimeOverride = waitInvInfo.startTime;
        waitInvInfo.processingMode = ProcessingMode.Inbound;
        waitInvInfo.isAsynchronousCall = true;
        
        onMsgInvInfo.processingMode = ProcessingMode.Outbound;
        onMsgInvInfo.isAsynchronousCall = true;
        
        // The SOA handler processes incoming invocation info as inbound by default.  Must perform special
        // action since want an outbound node to model how the wait call site "calls" the receive event.  EDN 
        // publishing is one-way so need to do an inbound and then an outbound through that wire.
        EDN_HANDLER.handleInboundStart(waitInvInfo);

        EDN_HANDLER.handleOutboundStart(onMsgInvInfo);
        onMsgInvInfo.endTimeOverride = onMsgInvInfo.startTime;
        EDN_HANDLER.handleOutboundEnd(onMsgInvInfo);
        
        EDN_HANDLER.handleInboundEnd(waitInvInfo);
    }
    
    @Override
    // Will be populating propagation context in the action using the event
    // wire's inbound NormalizedMessage headers.
    protected String extractPropagationContext(SoaInvocationInfo iInfo) {
        return null;
    }
    
    @Override
    protected String extractPropagationContextV1(SoaInvocationInfo iInfo) {
        return null;
    }
    
    // TODO Incorporate this into SoaBaseAction via inbound flag or some other mechanism to avoid duplicated code.
    protected String collectPropagationContext(SoaInvocationInfo iInfo) {
        NormalizedMessage normalizedMessage = (NormalizedMessage)iInfo.instrumentationInfo.params[1];
        if (normalizedMessage.getPayloadType() == 0) {
            String startTimeValue;
            try {
                startTimeValue = (String)normalizedMessage.getProperty("eventWaitStartTime");
            } catch (Exception e) {
                startTimeValue = null;
                ACTION_LOGGER.log(Level.WARNING, "The invoked EDN operation failed reading the propagation start time."
                        + " Observation and metrics will get reported as expected, but the original request global start" 
                        + " will be missing.", e);
            }

            String propagationContextValue;
            try {
                propagationContextValue = (String)normalizedMessage.getProperty("X_ORACLE_APMAAS_AGENT_CONTEXT");
            } catch (Exception e) {
                propagationContextValue = null;
                ACTION_LOGGER.log(Level.WARNING, "The invoked EDN operation failed reading the context propagation property."
                        + " Observation and metrics will get reported as expected, but the original request global start" 
                        + " will be missing.", e);
            }
            
            if (propagationContextValue != null) {
                // Initialize the current invocation's global start time from the publisher's.
                if (startTimeValue != null) {
                    iInfo.startTime = Long.parseLong(startTimeValue);
                }
                normalizedMessage.getProperties().remove("X_ORACLE_APMAAS_AGENT_CONTEXT");
                return propagationContextValue;
            }
                
        }
           
        return null;
    }
    
    protected String collectPropagationContextV1(SoaInvocationInfo iInfo) {
        NormalizedMessage normalizedMessage = (NormalizedMessage)iInfo.instrumentationInfo.params[1];
        if (normalizedMessage.getPayloadType() == 0) {
            String startTimeValue;
            try {
                startTimeValue = (String)normalizedMessage.getProperty("eventWaitStartTime");
            } catch (Exception e) {
                startTimeValue = null;
                ACTION_LOGGER.log(Level.WARNING, "The invoked EDN operation failed reading the propagation start time."
                        + " Observation and metrics will get reported as expected, but the original request global start" 
                        + " will be missing.", e);
            } finally {
                // Strip out this EDN property regardless of if we processed it or not.
                normalizedMessage.getProperties().remove("eventWaitStartTime");
            }

            String propagationContextValue;
            try {
                propagationContextValue = (String)normalizedMessage.getProperty("apmprop");
            } catch (Exception e) {
                propagationContextValue = null;
                ACTION_LOGGER.log(Level.WARNING, "The invoked EDN operation failed reading the context propagation property."
                        + " Observation and metrics will get reported as expected, but the original request global start" 
                        + " will be missing.", e);
            }
            
            if (propagationContextValue != null) {
                // Initialize the current invocation's global start time from the publisher's.
                if (startTimeValue != null) {
                    iInfo.startTime = Long.parseLong(startTimeValue);
                }
                normalizedMessage.getProperties().remove("apmprop");
                return propagationContextValue;
            }
                
        }
           
        return null;
    }
    
    @Override
    public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
        // in the case when the EDN processing was happening on a thread initiated from an 'initialize' call 
        // the code below is basically the same as the one on the SoaBaseAction.
        // in the case when the EDN processing is happen on a BPEL thread (after processing the BPEL start)
        // The below code will use a context flow instantiated during the preProcess execution.
        // This context should be null in all situation execept when the execution was initiate by a BPEL 'initialize'
        if (state.context != null) {
            InvocationInfo originalFlowContext = (InvocationInfo)((Object[])state.context)[0];
            InvocationInfo onMsgInvInfo = (InvocationInfo)((Object[])state.context)[1];
            try {
                if (onMsgInvInfo != null) {
                    onMsgInvInfo.addFaultContext(t);
                    EDN_HANDLER.handleInboundEnd(onMsgInvInfo);
                }
            } finally {
                EDN_HANDLER.refreshFlowContext(originalFlowContext);   
            }
        }
    }
}
