/*
 * Instruments a JMS message listener callback and turns one delivery into a chain of observations:
 * the upstream sender's outbound send, an inbound "wait" on the destination, an outbound hop from
 * the wait to the listener, and the listener's own inbound call. preProcess fills the listener's
 * invocation info and derives a wait record from it. It then reports the sender and wait steps
 * through MESSAGE_LISTENER_HANDLER and starts the listener's inbound call. The prior flow context
 * and the listener info are kept in state.context as a two-slot array, which postProcess reads to
 * end the call and restore the context. Subclasses supply only the listener class.
 */
package oracle.apmaas.agent.probe.jms.action;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Destination;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.jms.system.HandlerUtils;
import oracle.apmaas.agent.probe.jms.system.JmsConstants;
import oracle.apmaas.agent.probe.jms.system.JmsInvocationInfo;
import oracle.apmaas.agent.probe.jms.system.JmsMessageListenerHandlerUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public abstract class BaseJmsMessageListenerAction extends BaseJmsAction implements JmsConstants {

    /**
     * When false (the default), the wait observation gets an end time equal to its start time, so
     * it has zero length. When true, endTimeOverride is left unset.
     */
    public static final DynamicPropertyBoolean calculateWaitTime = new DynamicPropertyBoolean(
            "oracle.apmaas.agent.jms.calculate.wait.time.enable", false);

    @Override
    public void preProcess(LocalHolder holder, APMActionState state) {
        // Returning here leaves state.context null, so postProcess ends nothing and only calls
        // resumeActionExecutions.
        if (!needToProcess(holder, state)) {
            return;
        }
        
        Logger logger = getLogger();
        
        InvocationHandler handler = getInvocationHandler();
        if (handler == null) {
            logger.log(Level.SEVERE, "No handler configured for the action class "
                    + this.getClass().getName());
            return;
        }
        
        // Get Generic Invocation Info
        JmsInvocationInfo onMsgInvInfo;
        // ThreadDeath is rethrown so a thread stop is not swallowed; any other failure drops the
        // whole observation.
        try {
            onMsgInvInfo = (JmsInvocationInfo)populateInvocationInfoStart(holder, state);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Failed to populate invocation info - observation is ignored", t);
            return;
        }
        
        if (onMsgInvInfo == null) {
            logger.log(Level.WARNING, "Invocation info is null - observation is ignored");
            return;
        }
        
        // Saving the InvocationInfo for later
        InvocationInfo originalFlowContext = getHandler().readFlowContext(onMsgInvInfo);

        // Slot 0 holds the prior context. Slot 1 is filled only after handleInboundStart returns,
        // so if an earlier step throws, postProcess restores the context without ending an inbound
        // call.
        state.context = new Object[] { originalFlowContext, null };
        
        // Copies the deployment fields and the WAIT_JMS_OPERATION_NAME entry from the listener
        // info, so it must run after that info is populated.
        JmsInvocationInfo waitInvInfo = buildWaitInvocationInfo(onMsgInvInfo);


        try {
            // Order matters: sender outbound first, then the wait with the listener hop nested
            // inside it, then the listener's inbound call.
            processSenderOutbound(waitInvInfo, originalFlowContext);
            processWaitInboundAndListenerOutbound(waitInvInfo, onMsgInvInfo);

            // processWaitInboundAndListenerOutbound left this same object marked outbound and
            // asynchronous, so both flags are reset before the real inbound start.
            onMsgInvInfo.processingMode = ProcessingMode.Inbound;
            onMsgInvInfo.isAsynchronousCall = false;
            onMsgInvInfo.isSynchronousCall = false;
            handler.handleInboundStart(onMsgInvInfo);
            ((Object[]) state.context)[1] = onMsgInvInfo;
        } finally {
            // Release runtime objects
            onMsgInvInfo.jmsMessage = null;
            // Drops the message and destination references so the info kept in state.context until
            // postProcess does not hold them.
            onMsgInvInfo.jmsDestination = null;
        }
    }


    /**
     * With no current flow context, a sender context is rebuilt from the propagation data and a
     * zero-length outbound is reported at the wait's start time. With an existing context, the
     * outbound is reported under it with no time overrides. With neither, only a FINER log is
     * written.
     */
    protected void processSenderOutbound(JmsInvocationInfo waitInvInfo, InvocationInfo originalFlowContext) {
        boolean continueOutboundProcessing = false;
        if (originalFlowContext == null) {
            String propagationContext = collectPropagationContext(waitInvInfo);
            String oldPropagationContext = collectPropagationContextV1(waitInvInfo);
            if (oldPropagationContext != null || propagationContext != null) {
                InvocationInfo senderFlowContext = null;
                // When both formats are present, the V1 context takes precedence.
                if(oldPropagationContext != null) {
                    senderFlowContext = ((JmsMessageListenerHandlerUtils)MESSAGE_LISTENER_HANDLER).buildFlowContextFromPropagationContextV1(oldPropagationContext);
                } else if (propagationContext != null) {
                    senderFlowContext = ((JmsMessageListenerHandlerUtils)MESSAGE_LISTENER_HANDLER).buildFlowContextFromPropagationContext(propagationContext);
                }
                MESSAGE_LISTENER_HANDLER.refreshFlowContext(senderFlowContext);

                // Both overrides use the same instant, so the sender's send is recorded with zero
                // duration where the wait begins.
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
            MESSAGE_LISTENER_HANDLER.handleOutboundStart(waitInvInfo);
            MESSAGE_LISTENER_HANDLER.handleOutboundEnd(waitInvInfo);
        } else if (getLogger().isLoggable(Level.FINER)) {
            getLogger().log(Level.FINER,
                    "Propagation context is not available. Outbound observation of upstream sender is disabled");
        }
    }


    /**
     * Reports the wait as an inbound start and end back to back. Only the start time is pinned;
     * the end is not overridden.
     */
    protected void processWaitInbound(InvocationInfo waitInvInfo, InvocationInfo onMsgInvInfo) {
        waitInvInfo.startTimeOverride = waitInvInfo.startTime;

        waitInvInfo.processingMode = ProcessingMode.Inbound;
        waitInvInfo.isAsynchronousCall = true;
        MESSAGE_LISTENER_HANDLER.handleInboundStart(waitInvInfo);
        MESSAGE_LISTENER_HANDLER.handleInboundEnd(waitInvInfo);
    }


    /**
     * Installs the wait's flow context and reports a zero-length listener outbound under it. The
     * finally clears the context even if a handler call throws.
     */
    protected void processListenerOutbound(InvocationInfo waitFlowContext, InvocationInfo onMsgInvInfo) {
        try {
            MESSAGE_LISTENER_HANDLER.refreshFlowContext(waitFlowContext);

            onMsgInvInfo.processingMode = ProcessingMode.Outbound;
            onMsgInvInfo.isAsynchronousCall = true;
            MESSAGE_LISTENER_HANDLER.handleOutboundStart(onMsgInvInfo);

            onMsgInvInfo.endTimeOverride = onMsgInvInfo.startTime;
            MESSAGE_LISTENER_HANDLER.handleOutboundEnd(onMsgInvInfo);
        } finally {
            MESSAGE_LISTENER_HANDLER.clearFlowContext(null);
        }
    }


    /**
     * The listener outbound is started and ended between the wait's inbound start and end, so it
     * is recorded inside the wait. With calculateWaitTime false, the wait spans startTime to
     * startTime.
     */
    protected void processWaitInboundAndListenerOutbound(InvocationInfo waitInvInfo, InvocationInfo onMsgInvInfo) {
        waitInvInfo.startTimeOverride = waitInvInfo.startTime;
        if (!calculateWaitTime.value) {
            waitInvInfo.endTimeOverride = waitInvInfo.startTime;
        }

        waitInvInfo.processingMode = ProcessingMode.Inbound;
        waitInvInfo.isAsynchronousCall = true;

        onMsgInvInfo.processingMode = ProcessingMode.Outbound;
        onMsgInvInfo.isAsynchronousCall = true;

        MESSAGE_LISTENER_HANDLER.handleInboundStart(waitInvInfo);

        MESSAGE_LISTENER_HANDLER.handleOutboundStart(onMsgInvInfo);
        // Set after handleOutboundStart and before handleOutboundEnd, so the hop ends at its own
        // start time.
        onMsgInvInfo.endTimeOverride = onMsgInvInfo.startTime;
        MESSAGE_LISTENER_HANDLER.handleOutboundEnd(onMsgInvInfo);

        MESSAGE_LISTENER_HANDLER.handleInboundEnd(waitInvInfo);
    }



    /* (non-Javadoc)
     * @see oracle.apmaas.agent.probe.jms.action.BaseJmsAction#getTargetMethod(oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder, oracle.apmaas.agent.instrumentation.actions.APMActionState, java.lang.Object, javax.jms.Destination)
     */
    @Override
    protected String getTargetMethod(LocalHolder holder, APMActionState state, Object target, Destination destination) {
        // A fixed method label is used for every listener, whatever the destination.
        return "OnMessage";
    }

    
    protected abstract Class getListenerClass(JmsInvocationInfo iInfo, LocalHolder holder, APMActionState state, Object target);
    

    @Override
    protected InvocationInfo fetchExtraInfo(JmsInvocationInfo iInfo, LocalHolder holder, APMActionState state, Object target) {
        // Get the implementation class
        Class implClass = getListenerClass(iInfo, holder, state, target);

        // If getListenerClass returns null, implClass.getName() throws inside this try and the
        // WAIT_JMS_OPERATION_NAME entry is never put.
        try {
            String destName = getDestinationName(iInfo, holder, state, target);
            // For example, a method name "onMessage", destination "Orders" and class
            // com.example.OrderListener give "onMessage - Orders (com.example.OrderListener)".
            iInfo.operationName = iInfo.jmsMethodName + " - " + destName + " (" + implClass.getName() + ')';
            iInfo.deploymentName = getDeploymentName(iInfo, holder, state, target);
            iInfo.additionalDeploymentInfo = destName;
            iInfo.deploymentType = ((HandlerUtils)MESSAGE_LISTENER_HANDLER).getDeploymentType();
            iInfo.deploymentFileName = iInfo.jmsFileName + '.' + iInfo.deploymentType;

            // Chooses whether the wait operation name carries the listener class, e.g. "Wait -
            // Orders (com.example.OrderListener)" versus "Wait - Orders".
            if (IS_SPLIT_EXTERNAL_ON_SEND_OPERATION) {
                iInfo.put("WAIT_JMS_OPERATION_NAME", "Wait - " + destName + " (" + implClass.getName() + ')');
            } else {
                iInfo.put("WAIT_JMS_OPERATION_NAME", "Wait - " + destName);
            }
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Cannot get the JMS Destination from the JMS message", e);
        }

        return iInfo;
    }


    protected JmsInvocationInfo buildWaitInvocationInfo(JmsInvocationInfo onMsgInvInfo) {
        // The genre follows the listener info, QUEUE when isQueue is set and TOPIC otherwise.
        JmsInvocationInfo waitInvInfo = new JmsInvocationInfo(
                onMsgInvInfo.isQueue ? OperationGenre.QUEUE : OperationGenre.TOPIC);
        waitInvInfo.jmsMessage = onMsgInvInfo.jmsMessage;
        waitInvInfo.jmsDestination = onMsgInvInfo.jmsDestination;
        // String.valueOf turns a missing entry into the text "null" instead of a null name.
        waitInvInfo.operationName = String.valueOf(onMsgInvInfo.get("WAIT_JMS_OPERATION_NAME"));
        waitInvInfo.deploymentName = onMsgInvInfo.deploymentName;
        waitInvInfo.additionalDeploymentInfo = onMsgInvInfo.additionalDeploymentInfo;
        waitInvInfo.deploymentType = onMsgInvInfo.deploymentType;
        waitInvInfo.deploymentFileName = onMsgInvInfo.deploymentFileName;
        return waitInvInfo;
    }


    /**
     * t is the throwable raised by the listener, if any; it is attached to the listener's inbound
     * observation as a fault.
     */
    @Override
    public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
        try {
            if (state.context != null) {
                // Get Generic Invocation Info
                InvocationInfo originalFlowContext = (InvocationInfo)((Object[]) state.context)[0];
                // May be null when preProcess failed after storing the array but before
                // handleInboundStart returned.
                InvocationInfo onMsgInvInfo = (InvocationInfo)((Object[]) state.context)[1];
                
                try {
                    // Exit the handler
                    if (onMsgInvInfo != null) {
                        // record the fault, if any
                        onMsgInvInfo.addFaultContext(t);

                        MESSAGE_LISTENER_HANDLER.handleInboundEnd(onMsgInvInfo);
                    }
                } finally {
                    // restore the original flow context
                    MESSAGE_LISTENER_HANDLER.refreshFlowContext(originalFlowContext);
                }
            }
        } finally {
            // Runs on every path, including when preProcess returned early and state.context is
            // null.
            resumeActionExecutions("SUSPEND_JmsMessageListenerAction_BY_Self");
        }
    }


    @Override
    protected ProcessingMode getProcessingMode() {
        // Each step sets processingMode on its own invocation info, so this class has no single
        // mode to return.
        throw new UnsupportedOperationException("Method is not supported in this class [class=" + this.getClass().getName()
                + "][method=" + "getProcessingMode" + "]");
    }


    /* (non-Javadoc)
     * @see oracle.apmaas.agent.probe.jms.action.BaseJmsAction#getHandler()
     */
    @Override
    public InvocationHandler getHandler() {
        // The same handler is used for the sender, wait and listener observations.
        return MESSAGE_LISTENER_HANDLER;
    }
    
}
