/*
 * Template around-action for reporting one observed call. Subclasses supply the handler,
 * processing mode, logger and the populated invocation info. preProcess starts an inbound,
 * outbound or combined operation and stores the result in state.context. postProcess picks the
 * matching end path by what state.context holds. Hook methods let subclasses read and write
 * propagation contexts: on the request for the start, and on the response for the end.
 */
package oracle.apmaas.agent.probe.shared.action;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public abstract class DataReportingAction extends APMAroundAction {
    @Override
    public void preProcess(LocalHolder holder, APMActionState state) {
        // When this returns false, state.context is left unset, so postProcess skips population
        // and both end paths.
        if (!needToProcess(holder, state)) {
            return;
        }

        Logger logger = getLogger();
        InvocationHandler handler = getHandler();
        if (handler == null) {
            logger.log(Level.SEVERE, "No handler configured for the action class " + this.getClass().getName());
            return;
        }

        // Populate invocation info
        InvocationInfo info;
        // A failing subclass populate drops only this observation. Nothing is stored in the state,
        // so no end is reported later.
        try {
            info = populateInvocationInfoStart(holder, state);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Failed to populate invocation info - observation is ignored", t);
            return;
        }

        // A null info means skip. A non-null info always has its processingMode overwritten from
        // getProcessingMode, so subclasses need not set it.
        if (info != null) {
            info.processingMode = getProcessingMode();
            if (info.processingMode == ProcessingMode.Inbound) {
                String oldPropagationContext = collectPropagationContextV1(info);
                String propagationContext = collectPropagationContext(info);

                // Only one incoming context reaches the handler: the legacy V1 value wins and the
                // newer one is ignored when both exist. Either is set before handleInboundStart,
                // so it is already on the handler when the operation starts.
                if (oldPropagationContext != null) {
                    handler.setPropagationContextV1(oldPropagationContext);
                }
                else if (propagationContext != null) {
                    handler.setPropagationContext(propagationContext);
                }
                handler.handleInboundStart(info);
                state.context = info;
            }
            else if (info.processingMode == ProcessingMode.Outbound) {
                handler.handleOutboundStart(info);

                // Both contexts are read from the handler only after handleOutboundStart. Unlike
                // the inbound case, both formats are injected when present.
                String oldPropagationContext = handler.getPropagationContextV1();
                String propagationContext = handler.getPropagationContext();

                if (oldPropagationContext != null) {
                    injectPropagationContextV1(info, oldPropagationContext);
                }

                if (propagationContext != null) {
                    injectPropagationContext(info, propagationContext);
                }
                state.context = info;
            }
            else {
                // Any other mode is delegated to SharedProcessing. Its returned object is what
                // postProcess recognizes as InboundOutboundInfo.
                state.context = SharedProcessing.handleOutboundInboundStart(handler, info);
            }
        }
    }

    /**
     * Provide a hook function to inject the newer propagation context
     */
    protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext) {

    }

    /**
     * Provide a hook function to inject the legacy propagation context
     */
    protected void injectPropagationContextV1(InvocationInfo invocationInfo, String propagationContext) {

    }

    /**
     * Provide a hook function to collect the newer propagation context
     */
    protected String collectPropagationContext(InvocationInfo invocationInfo) {
        return null;
    }

    /**
     * Provide a hook function to collect the legacy propagation context
     */
    protected String collectPropagationContextV1(InvocationInfo invocationInfo) {
        return null;
    }

    /**
     * Provide a hook function to inject the propagation context in response
     */
    protected void injectResponsePropagationContext(InvocationInfo invocationInfo, String propagationContext) {

    }

    /**
     * Provide a hook function to collect the propagation context in response
     */
    protected String collectResponsePropagationContext(InvocationInfo invocationInfo) {
        return null;
    }

    @Override
    public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
        Logger logger = getLogger();
        InvocationHandler handler = getHandler();
        if (handler == null) {
            logger.log(Level.SEVERE, "No handler configured for the action class " + this.getClass().getName());
            return;
        }

        // populateInvocationInfoEnd runs only when preProcess stored something. If it fails, the
        // failure is logged and the end is still reported below.
        if (state.context != null) {
            try {
                populateInvocationInfoEnd(holder, state, t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable th) {
                logger.log(Level.WARNING, "Failed to populate invocation info end - observation is ignored", th);
            }
        }

        // Dispatch mirrors preProcess by the type and mode of the stored object rather than by
        // calling getProcessingMode again.
        if (state.context instanceof InvocationInfo) {
            InvocationInfo info = (InvocationInfo) state.context;
            if (info.processingMode == ProcessingMode.Inbound) {
                // Fault context is attached before the end call. The response context is read only
                // after handleInboundEnd and passed to the subclass hook.
                info.addFaultContext(t);
                handler.handleInboundEnd(info);

                // Inject propagation back to response
                String propagationContext = handler.getResponsePropagationContext();
                if (propagationContext != null) {
                    injectResponsePropagationContext(info, propagationContext);
                }
            }
            else if (info.processingMode == ProcessingMode.Outbound) {
                // Collect context from downstream server
                String propagationContext = collectResponsePropagationContext(info);
                if (propagationContext != null) {
                    handler.setResponsePropagationContext(propagationContext);
                }

                info.addFaultContext(t);
                handler.handleOutboundEnd(info);
            }
        }
        else if (state.context instanceof SharedProcessing.InboundOutboundInfo) {
            SharedProcessing.handleOutboundInboundEnd(handler, (SharedProcessing.InboundOutboundInfo) state.context, t);
        }
    }

    /**
     * Populate the invocation info
     */
    protected abstract InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state);

    /**
     * Populate the invocation info end
     */
    protected void populateInvocationInfoEnd(LocalHolder holder, APMActionState state, Throwable t) {}

    protected abstract ProcessingMode getProcessingMode();

    protected abstract InvocationHandler getHandler();

    protected abstract Logger getLogger();


    @Override
    public InvocationHandler getInvocationHandler() {
        return getHandler();
    }

    /**
     * By default every call is processed. Subclasses override this to filter calls before any
     * handler lookup or population.
     */
    protected boolean needToProcess(LocalHolder holder, APMActionState state) {
        return true;
    }
}
