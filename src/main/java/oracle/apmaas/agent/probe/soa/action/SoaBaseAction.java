/*
 * Instruments SOA service calls by running code before and after each intercepted call. Before the
 * call, preProcess builds a SoaInvocationInfo in a fixed sequence of overridable steps and picks a
 * processing mode. It then starts an inbound record, an outbound record, or both for a wire. For
 * inbound and outbound calls it moves the propagation headers on the normalized message between
 * the message and the shared invocation handler. The record or record pair is stored in the action
 * state's context, and postProcess reads that context after the call to end the records it
 * started. Subclasses must decide the processing mode and may replace the other steps.
 */
package oracle.apmaas.agent.probe.soa.action;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.soa.system.SoaConstants;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.agent.probe.soa.system.info.ModelInfo;
import oracle.apmaas.agent.probe.soa.system.info.SoaWire;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.dms.context.ExecutionContext;
import oracle.fabric.blocks.ServiceTarget;
import oracle.fabric.common.InvocationContext;
import oracle.fabric.common.NormalizedMessage;
import oracle.fabric.common.Operation;
import oracle.integration.platform.blocks.mesh.AsynchronousMessageHandler;

/**
 * Constants used here without qualification, such as ACTION_LOGGER, SOA_DEBUG, SOA_HANDLER and
 * IS_SOA_12, come from the SoaConstants interface. Subclasses must implement getProcessingMode.
 * needToProcess, getBasicInfo, getModelInfo, populateInvocationInfo and cleanInvocationInfo have
 * defaults that subclasses can override.
 */
public abstract class SoaBaseAction extends APMAroundAction implements SoaConstants {

    protected Logger getActionLogger() {
        return ACTION_LOGGER;
    }

    /**
     * SOA_DEBUG can be null, and every use in this class checks for null first, so debug tracing
     * is off when it is null.
     */
    protected Logger getDebug() {
        return SOA_DEBUG;
    }

    /**
     * Declared final, so every subclass reports the SOA entry point.
     */
    public final EntryPoint getEntryPoint() {
        return EntryPoint.SOA;
    }

    /**
     * The steps run in this order because each one reads what the earlier ones produced: the model
     * is looked up from the basic info, the genre from the model, and getProcessingMode receives
     * the partly filled record. populateInvocationInfo runs after the mode is set, and
     * cleanInvocationInfo runs last. Any exception thrown here is caught by initPreProcess, which
     * then drops the observation.
     */
    protected SoaInvocationInfo getInvocationInfoStart(LocalHolder holder, APMActionState state) {
        InstrumentationInfo instrumentationInfo = getInstrumentationInfo(holder, state);
        BasicInfo basicInfo = getBasicInfo(instrumentationInfo);
        ModelInfo modelInfo = getModelInfo(instrumentationInfo, basicInfo);
        String operationGenre = getOperationGenre(instrumentationInfo, basicInfo, modelInfo);

        SoaInvocationInfo iInfo = new SoaInvocationInfo(operationGenre);
        iInfo.instrumentationInfo = instrumentationInfo;
        iInfo.basicInfo = basicInfo;
        iInfo.modelInfo = modelInfo;

        // This is only the starting mode. preProcess can later change Wire to Inbound when no flow
        // context exists.
        iInfo.processingMode = getProcessingMode(iInfo);

        populateInvocationInfo(iInfo);
        cleanInvocationInfo(iInfo);

        return iInfo;
    }

    /**
     * Builds the deployment names from the composite model, or uses UNKNOWN values when no model
     * was found. For example, folder "default" and name "OrderComp" give deploymentName
     * "default/OrderComp", deploymentFileName "OrderComp.COMPOSITE" and additionalDeploymentInfo
     * set to the model's composite folder name.
     */
    protected void populateInvocationInfo(SoaInvocationInfo iInfo) {

        if (iInfo.modelInfo.compositeModel != null) {
            iInfo.deploymentName = iInfo.modelInfo.compositeModel.getFolder() + "/"
                    + iInfo.modelInfo.compositeModel.getName();
            iInfo.deploymentFileName = iInfo.modelInfo.compositeModel.getName() + ".COMPOSITE";
            iInfo.additionalDeploymentInfo = iInfo.modelInfo.compositeModel.getCompositeFolderName();
        } else {
            iInfo.deploymentName = "UNKNOWN";
            iInfo.deploymentFileName = "UNKNOWN.COMPOSITE";
            iInfo.additionalDeploymentInfo = "UNKNOWN";
        }

        // For example, target "Billing" and operation "submit" give "Billing.submit".
        iInfo.operationName = iInfo.basicInfo.targetName + '.' + iInfo.basicInfo.operationName;

        // The call is marked asynchronous when the instrumented class is
        // AsynchronousMessageHandler or one of its subtypes. Otherwise the flag is left as it was.
        if (AsynchronousMessageHandler.class.isAssignableFrom(iInfo.instrumentationInfo.joinpointClass))
            iInfo.isAsynchronousCall = true;

        if (SOA_DEBUG != null)
            SOA_DEBUG.info("  Invocation operationName = " + iInfo.operationName);

    }

    /**
     * The default leaves the record unchanged; subclasses can override it.
     */
    protected void updateInvocationInfoEnd(LocalHolder holder, APMActionState state, Throwable t) {
        // do nothing
    }

    @Override
    public InvocationHandler getInvocationHandler() {
        return SOA_HANDLER;
    }

    /**
     * The default accepts every call. Returning false makes initPreProcess skip the observation
     * before any info is built.
     */
    protected boolean needToProcess(LocalHolder holder, APMActionState state) {
        return true;
    }

    protected InstrumentationInfo getInstrumentationInfo(LocalHolder holder, APMActionState state) {
        return InstrumentationInfo.parse(holder, state);
    }

    /**
     * Reads the joinpoint arguments by position. params[1] must be an Operation and params[2] an
     * InvocationContext; otherwise the cast throws and initPreProcess drops the observation. For a
     * ServiceTarget joinpoint the name comes from the wire's source. For any other class it comes
     * from the wire's target, parsed with the context's callback flag.
     */
    protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {
        String compositeDN = ((InvocationContext)instrumentationInfo.params[2]).getCompositeDN();
        InvocationContext ic = ((InvocationContext)instrumentationInfo.params[2]);
        String operationName = ((Operation)instrumentationInfo.params[1]).getName();
        String targetName;

        if (ServiceTarget.class.isAssignableFrom(instrumentationInfo.joinpointClass))
        {
            targetName = SoaWire.parseSource(ic.getWire(), false).getSimpleName();
        }
        else
        {
            targetName = SoaWire.parseTarget(ic.getWire(), ic.isCallback()).getSimpleName();
        }

        BasicInfo basicInfo = new BasicInfo();
        basicInfo.compositeDN = compositeDN;
        basicInfo.targetName = targetName;
        basicInfo.operationName = operationName;
        basicInfo.isCallback = ic.isCallback();
        return basicInfo;
    }

    protected ModelInfo getModelInfo(InstrumentationInfo instrumentationInfo, BasicInfo basicInfo) {
        // The default looks up the model from basicInfo alone.
        return ModelInfo.parse(basicInfo);
    }

    /**
     * The genre comes from the first non-null of implementation type and binding type. The last
     * branch passes specialBindingType to the lookup even when it is also null.
     */
    protected String getOperationGenre(InstrumentationInfo instrumentationInfo,
                                       BasicInfo basicInfo, ModelInfo modelInfo) {
        String result;
        if (modelInfo.implementationType != null) {
            result = OperationGenreLookup.getOperationType(modelInfo.implementationType);
        } else {
            // fall back to the binding type, then to the special binding type
            if (modelInfo.bindingType != null) {
                result = OperationGenreLookup.getOperationType(modelInfo.bindingType);
            } else {
                result = OperationGenreLookup.getOperationType(modelInfo.specialBindingType);
            }
        }
        return result;
    }

    protected abstract ProcessingMode getProcessingMode(SoaInvocationInfo iInfo);

    /**
     * The default does nothing. It is the last step of getInvocationInfoStart, after
     * populateInvocationInfo.
     */
    protected void cleanInvocationInfo(SoaInvocationInfo iInfo) {

    }


    /**
     * Extracts (and removes) the propagation context from the normalized message.
     */
    protected String extractPropagationContext(SoaInvocationInfo iInfo) {
        NormalizedMessage nm = iInfo.instrumentationInfo.normalizedMessage;
        if (nm != null) {
            // Map removal returns the value and deletes the property, so the header is gone from
            // the message after this call. A non-String value would throw ClassCastException.
            return (String) nm.getProperties().remove("X-ORACLE-APMAAS-AGENT-CONTEXT");
        }
        return null;
    }

    /**
     * Extracts (and removes) the V1 propagation context from the normalized message.
     */
    protected String extractPropagationContextV1(SoaInvocationInfo iInfo) {
        NormalizedMessage nm = iInfo.instrumentationInfo.normalizedMessage;
        if (nm != null) {
            // Same removal as the newer header, but for the V1 property name.
            return (String) nm.getProperties().remove("apmprop");
        }
        return null;
    }

    /**
     * Injects the propagation context into the normalized message.
     */
    protected String injectPropagationContext(SoaInvocationInfo iInfo, String propagationContext)
    {
        NormalizedMessage nm = iInfo.instrumentationInfo.normalizedMessage;
        if (nm != null) {

            nm.addProperty("X-ORACLE-APMAAS-AGENT-CONTEXT", propagationContext);
        }
        return null;
    }

    /**
     * Injects the V1 propagation context into the normalized message.
     */
    protected String injectPropagationContextV1(SoaInvocationInfo iInfo, String propagationContext)
    {
        NormalizedMessage nm = iInfo.instrumentationInfo.normalizedMessage;
        if (nm != null) {

            nm.addProperty("apmprop", propagationContext);
        }
        return null;
    }

    /**
     * Returns null, which means skip the call, in five cases: the platform is not SOA 12,
     * needToProcess refuses, building the record throws, the record is null, or the record asks to
     * be ignored. Otherwise it returns the record ready for preProcess.
     */
    public SoaInvocationInfo initPreProcess(LocalHolder holder, APMActionState diagnosticsActionState) {

        if (!IS_SOA_12) {
            if (SOA_DEBUG != null)
                SOA_DEBUG.info("SKIP " + getClass().getSimpleName() + ".preProcess(): not SOA 12");
            return null;
        }

        if (SOA_DEBUG != null) {
            SOA_DEBUG.info(getClass().getSimpleName() + " [threadId=" + Thread.currentThread().getId() + "]");
            SOA_DEBUG.info("  Action=" + getClass().getName());
            SOA_DEBUG.info("  JoinPoint=" + getJoinpointClass(holder));
            SOA_DEBUG.info("  ECID=" + ExecutionContext.get());
        }

        if (!needToProcess(holder, diagnosticsActionState)) {
            if (SOA_DEBUG != null)
                SOA_DEBUG.info("  Short circuit");
            ACTION_LOGGER.log(Level.FINEST, "Short circuit, no need to process");
            return null;
        }

        SoaInvocationInfo iInfo;

        try {

            if (SOA_DEBUG != null)
                SOA_DEBUG.info("  Call getInvocationInfoStart()");
            iInfo = getInvocationInfoStart(holder, diagnosticsActionState);

        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            if (SOA_DEBUG != null) {
                SOA_DEBUG.log(Level.ALL, "  Exception Thrown", t);
            }
            ACTION_LOGGER.log(Level.WARNING, "Failed to populate invocation info (Start) - observation is ignored", t);
            return null;
        }

        if (iInfo == null) {
            if (SOA_DEBUG != null) {
                SOA_DEBUG.info(" WARNING - NULL InvocationInfo");
            }
            ACTION_LOGGER.log(Level.WARNING, "Null invocation info - observation is ignored");
            return null;
        }

        if (iInfo.ignoreObservation) {
            if (SOA_DEBUG != null) {
                SOA_DEBUG.info(" WARNING - Ignore observation");
            }
            ACTION_LOGGER.log(Level.FINEST, "Short circuit - observation is ignored");
            return null;
        }

        if (SOA_DEBUG != null) {

            // The debug type checks the binding type first, then the implementation type, then the
            // special binding type. This is a different order from the one getOperationGenre uses.
            SOA_DEBUG.info("  Type=" + (iInfo.modelInfo.bindingType != null ? iInfo.modelInfo.bindingType.getType() :
                    (iInfo.modelInfo.implementationType != null ? iInfo.modelInfo.implementationType.getType() : iInfo.modelInfo.specialBindingType)));

            // Logs only whether each propagation header is present on each message argument, not
            // its value.
            for (Object o : iInfo.instrumentationInfo.params)
                if (o instanceof NormalizedMessage) {
                    SOA_DEBUG.info("  NM [apmprop=" + (((NormalizedMessage) o).getProperty("apmprop") != null) + "]"+
                            "[" + "X-ORACLE-APMAAS-AGENT-CONTEXT" + "=" + (((NormalizedMessage) o).getProperty("X-ORACLE-APMAAS-AGENT-CONTEXT") != null) + "]");
                }

        }

        return iInfo;

    }

    /**
     * Chooses what to start from the processing mode and stores the result in
     * diagnosticsActionState.context for postProcess. In every early return this method leaves the
     * context untouched.
     */
    public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {

        InvocationHandler handler = this.getInvocationHandler();

        SoaInvocationInfo iInfo = initPreProcess(holder, diagnosticsActionState);
        if (iInfo == null) {
            if (SOA_DEBUG != null) {
                SOA_DEBUG.info("-----");
            }
            return;
        }

        if (SOA_DEBUG != null) {
            SOA_DEBUG.info("  Mode = " + iInfo.processingMode);
            SOA_DEBUG.info("  Target [genre=" + iInfo.operationGenre + "][operationName=" + iInfo.operationName + "]");
        }

        InvocationInfo flowInfo = null;

        // A Wire call looks for an existing flow context. When none is found, it is handled as
        // Inbound so the call is still traced. An Outbound call with no flow context returns
        // without starting any record.
        if (iInfo.processingMode == ProcessingMode.Wire) {

            // see if we already have a flow context for this operation
            flowInfo = handler.readFlowContext(iInfo);
            if (flowInfo == null) {
                if (SOA_DEBUG != null) {
                    SOA_DEBUG.info("  No FC");
                }

                // no flow context record for such wire, treat as inbound
                if (SOA_DEBUG != null)
                    SOA_DEBUG.info("  Switch to Inbound");
                // Changing the mode here sends the call through the Inbound branch below instead
                // of the Wire branch.
                iInfo.processingMode = ProcessingMode.Inbound;
            }

        } else if (iInfo.processingMode == ProcessingMode.Outbound) {

            // find if there is an existing flow context for the operation
            flowInfo = handler.readFlowContext(iInfo);
            if (flowInfo == null) {
                if (SOA_DEBUG != null) {
                    SOA_DEBUG.info("  No FC");
                    SOA_DEBUG.info("-----");
                }
                // short circuit
                return;
            }

        }

        // Both headers are always removed from the message, but only one reaches the handler. For
        // example, if both are present, the V1 value is set and the newer value is discarded.
        if (iInfo.processingMode == ProcessingMode.Inbound) {

            // we may get either a version one context, a version two context or neither;
            // version one takes precedence over version two.

            String propagationContextV1 = extractPropagationContextV1(iInfo);
            String propagationContext = extractPropagationContext(iInfo);
            if (propagationContextV1 != null) {
                handler.setPropagationContextV1( propagationContextV1);
            } else if (propagationContext != null) {
                handler.setPropagationContext(propagationContext);
            }

            if ( (SOA_DEBUG != null) && ((propagationContext == null) && (propagationContextV1 == null)) )
                SOA_DEBUG.info("  NO PI");

            // Called after any extracted propagation context has been handed to the handler.
            handler.handleInboundStart(iInfo);

            if (SOA_DEBUG != null) {
                // The casts assume propagationInfoRef holds a PropagationInfo once
                // handleInboundStart has run. These lines run only when debug tracing is on.
                SOA_DEBUG.info("  PI caller [identity=" + ((PropagationInfo) iInfo.propagationInfoRef).callerId + "]");
                SOA_DEBUG.info("  PI callee [identity=" + ((PropagationInfo) iInfo.propagationInfoRef).calleeId + "]");
                SOA_DEBUG.info("  Operation  [identity=" + iInfo.operationId + "]");
            }

            // section for action handlers
            diagnosticsActionState.context = iInfo;

        } else if (iInfo.processingMode == ProcessingMode.Outbound) {

            // The outbound record is started before the contexts are read back from the handler.
            // Each header is injected into the outgoing message only when the handler returns a
            // non-null value, so none, one or both may be added.
            handler.handleOutboundStart(iInfo);

            // inject both the version one and the version two context, whichever is available

            String propagationContextV1 = handler.getPropagationContextV1();
            String propagationContext = handler.getPropagationContext();
            if (propagationContextV1 != null) {
                injectPropagationContextV1(iInfo, propagationContextV1);
            }
            if (propagationContext != null) {
                injectPropagationContext(iInfo, propagationContext);
            }

            if (SOA_DEBUG != null) {
                SOA_DEBUG.info("  Caller [identity=" + ((PropagationInfo) iInfo.propagationInfoRef).callerId + "]");
                SOA_DEBUG.info("  Callee [identity=" + ((PropagationInfo) iInfo.propagationInfoRef).calleeId + "]");
            }

            // section for action handlers
            diagnosticsActionState.context = iInfo;

        } else if (iInfo.processingMode == ProcessingMode.Wire) {

            // flowInfo contains an Outbound session record for this source operation

            if (SOA_DEBUG != null) {
                SOA_DEBUG.info("  Source [genre=" + flowInfo.operationGenre + "][operationName=" + flowInfo.operationName + "]");
            }

            // In Wire mode the original record becomes the outbound half, and a copy becomes the
            // inbound half. Outbound is started before inbound, and postProcess ends them in the
            // reverse order.
            OutboundInboundInfo oiInfo = new OutboundInboundInfo(iInfo);

            if (SOA_DEBUG != null)
                SOA_DEBUG.info("  Call handleOutboundStart()");
            handler.handleOutboundStart(oiInfo.outboundInvInfo);

            if (SOA_DEBUG != null)
                SOA_DEBUG.info("  Call handleInboundStart()");
            handler.handleInboundStart(oiInfo.inboundInvInfo);

            // section for action handlers
            diagnosticsActionState.context = oiInfo;

            if (SOA_DEBUG != null) {
                SOA_DEBUG.info("  Source   [identity=" + ((PropagationInfo) oiInfo.outboundInvInfo.propagationInfoRef).callerId + "]");
                SOA_DEBUG.info("  Outbound [identity=" + oiInfo.outboundInvInfo.operationId + "]");
                SOA_DEBUG.info("  Target   [identity=" + oiInfo.inboundInvInfo.operationId + "]");

                if (iInfo.processingMode != ProcessingMode.Wire) {
                    SOA_DEBUG.info("  Pre-Inst (after start) [ThreadId=" + Thread.currentThread().getId() + "]"+
                                   "[Mode=" + iInfo.processingMode + "]"+
                                   "[op=" + iInfo.operationName + "]"+
                                   "[rtOpId=" + ((iInfo.rootInfo == null) ? "rootInfoIsNull=" : iInfo.rootInfo.operationId) + "]"+
                                   "[rtRootInfoKey=" + iInfo.requestTypeRootInfoKey +"]");
                }
            }

        }

        if (SOA_DEBUG != null) {
            SOA_DEBUG.info("-----");
        }

    }

    /**
     * Ends whatever preProcess stored in state.context. It returns without action when the
     * platform is not SOA 12 or no context was stored. t is the throwable from the intercepted
     * call, if any.
     */
    public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {

        if (!IS_SOA_12) {
            if (SOA_DEBUG != null) {
                SOA_DEBUG.info("SKIP " + getClass().getSimpleName() + ".postProcess(): not SOA 12");
                SOA_DEBUG.info("-----");
            }
            return;
        }

        if (SOA_DEBUG != null) {
            SOA_DEBUG.info(getClass().getSimpleName() + " (postProcess) [threadId=" + Thread.currentThread().getId() + "]");
            SOA_DEBUG.info("  Action=" + getClass().getName());
            SOA_DEBUG.info("  JoinPoint=" + getJoinpointClass(holder));
            SOA_DEBUG.info("  ECID=" + ExecutionContext.get());
            SOA_DEBUG.info("  Throwable=" + t);

        }

        InvocationHandler handler = this.getInvocationHandler();

        if (state.context == null) {
            if (SOA_DEBUG != null) {
                SOA_DEBUG.info("  No context available");
                SOA_DEBUG.info("-----");
            }
            return;
        }

        // Handles a single record. Its mode is expected to be Inbound or Outbound; any other mode
        // only records the fault context. Failures in the end handler are wrapped in
        // RuntimeException and thrown on, while ThreadDeath passes through unchanged.
        if (state.context instanceof InvocationInfo) {

            // normal instrumentation

            InvocationInfo iInfo = (InvocationInfo) state.context;

            if (SOA_DEBUG != null) {
                SOA_DEBUG.info("  Mode = " + iInfo.processingMode);

                if (iInfo.processingMode != ProcessingMode.Wire)
                    SOA_DEBUG.info("  Post-Inst (before end) [ThreadId=" + Thread.currentThread().getId() + "]"+
                                    "[Mode=" + iInfo.processingMode + "]"+
                                    "[op=" + iInfo.operationName + "]"+
                                    "[rtOpId=" + ((iInfo.rootInfo == null) ? "rootInfoIsNull=" : iInfo.rootInfo.operationId) + "]"+
                                    "[rtRootInfoKey=" + iInfo.requestTypeRootInfoKey +"]");
            }

            // The fault context is recorded before the end handler runs, so the end handler can
            // see it. t is passed as received, including when it is null.
            iInfo.addFaultContext(t);

            try {
                if (iInfo.processingMode == ProcessingMode.Inbound) {
                    if (SOA_DEBUG != null)
                        SOA_DEBUG.info("  Handle inbound end");
                    handler.handleInboundEnd(iInfo);
                }

                else if (iInfo.processingMode == ProcessingMode.Outbound) {

                    if (SOA_DEBUG != null)
                        SOA_DEBUG.info("  Handle outbound end");
                    handler.handleOutboundEnd(iInfo);
                }

            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable th) {
                if (SOA_DEBUG != null)
                    SOA_DEBUG.log(Level.ALL, "  Exception Thrown [ThreadId=" + Thread.currentThread().getId() + "]", th);
                throw new RuntimeException(th);
            }

            if (SOA_DEBUG != null)
                SOA_DEBUG.info("-----");

        } else if (state.context instanceof OutboundInboundInfo) {

            // wire instrumentation

            OutboundInboundInfo oiInfo = (OutboundInboundInfo) state.context;

            if (SOA_DEBUG != null) {
                SOA_DEBUG.info("  Mode=" + ProcessingMode.Wire);

            }

            // The inbound half is ended first. If that fails, the flow context is cleared and the
            // error is only logged, so the outbound half still gets ended. A failure ending the
            // outbound half is wrapped and thrown on. The finally block always logs the separator.
            try {

                // INBOUND

                try {

                    if (SOA_DEBUG != null)
                        SOA_DEBUG.info("  Handle inbound end");
                    oiInfo.inboundInvInfo.addFaultContext(t);
                    handler.handleInboundEnd(oiInfo.inboundInvInfo);

                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable th) {
                    // inbound has crashed
                    // attempt to continue clean up
                    handler.clearFlowContext(null);
                    if (SOA_DEBUG != null)
                        SOA_DEBUG.log(Level.ALL, "  Exception Thrown", th);
                    ACTION_LOGGER.log(Level.FINEST, "Continue wire processing even handleInboundEnd threw exception");
                }

                // OUTBOUND

                try
                {

                    if (SOA_DEBUG != null)
                        SOA_DEBUG.info("  Handle outbound end");
                    oiInfo.outboundInvInfo.addFaultContext(t);
                    handler.handleOutboundEnd(oiInfo.outboundInvInfo);

                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable th) {
                    if (SOA_DEBUG != null)
                        SOA_DEBUG.log(Level.ALL, "  Exception Thrown", th);
                    throw new RuntimeException(th);
                }

            } finally {

                if (SOA_DEBUG != null)
                    SOA_DEBUG.info("-----");
            }

        }

    }

    /**
     * Pairs the two records of a wire call: the record built by preProcess as the outbound half,
     * and a new record copied from it as the inbound half.
     */
    public static class OutboundInboundInfo {

        OutboundInboundInfo(SoaInvocationInfo iInfo) {

            // The inbound half is a new record with the same genre. basicInfo, modelInfo and
            // dyeConfig are shared references, so a change through one record shows in the other.
            // operationId is copied when the pair is built, before handleOutboundStart runs.
            // processingMode is copied too, so both halves carry Wire.
            SoaInvocationInfo soaInboundIInfo = new SoaInvocationInfo(iInfo.operationGenre);

            inboundInvInfo = soaInboundIInfo;
            outboundInvInfo = iInfo;

            // copy all fields from outbound structure to inbound
            inboundInvInfo.operationName = iInfo.operationName;
            inboundInvInfo.deploymentName = iInfo.deploymentName;
            inboundInvInfo.deploymentFileName = iInfo.deploymentFileName;
            inboundInvInfo.additionalDeploymentInfo = iInfo.additionalDeploymentInfo;
            inboundInvInfo.operationId = iInfo.operationId;
            soaInboundIInfo.basicInfo = iInfo.basicInfo;
            soaInboundIInfo.modelInfo = iInfo.modelInfo;
            inboundInvInfo.dyeConfig = iInfo.dyeConfig;
            inboundInvInfo.processingMode = iInfo.processingMode;
        }

        /**
         * Public fields; postProcess reads these to end each half.
         */
        public InvocationInfo outboundInvInfo;
        public InvocationInfo inboundInvInfo;
    }

}
