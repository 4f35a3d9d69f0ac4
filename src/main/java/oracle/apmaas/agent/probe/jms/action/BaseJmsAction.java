/*
 * Template for JMS probe actions. populateInvocationInfoStart builds a JmsInvocationInfo from the
 * intercepted target through abstract hooks that subclasses implement, calling them in a fixed
 * order: it fetches the message and destination first, because getTargetMethod, isQueue and isAQ
 * all take that destination. The inject and collect pairs carry the flow context across the broker
 * as string properties on the JMS message. Each pair has a current variant and a V1 variant that
 * differ only in the property name. Both write or read an outbound start-time property next to the
 * context.
 */
package oracle.apmaas.agent.probe.jms.action;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.Message;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.jms.system.JmsConstants;
import oracle.apmaas.agent.probe.jms.system.JmsInvocationInfo;
import oracle.apmaas.agent.probe.shared.action.DataReportingAction;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public abstract class BaseJmsAction extends DataReportingAction implements JmsConstants {

    @Override
    public Logger getLogger() {
        return JmsConstants.LOGGER;
    }

    /**
     * Every JMS action reports under the JMS entry point unless a subclass overrides this.
     */
    public EntryPoint getEntryPoint() {
        return EntryPoint.JMS;
    }

    @Override
    public abstract InvocationHandler getHandler();

    /**
     * Called after getDestination, so the destination argument is the one already stored on the
     * info; it may be null if the hook returned null.
     */
    protected abstract String getTargetMethod(final LocalHolder holder, final APMActionState state, final Object target,
            final Destination destination);

    /**
     * Called last, once the base fields are set; its return value is ignored, so it must fill the
     * info in place, and if it throws, the whole observation is dropped.
     */
    protected abstract InvocationInfo fetchExtraInfo(final JmsInvocationInfo invocationInfo, final LocalHolder holder,
            final APMActionState state, final Object target) throws Exception;

    protected abstract boolean isQueue(final Destination dest);

    /**
     * The default false makes jmsFileName "JMS"; a subclass returns true to tag the file name
     * "AQ".
     */
    protected boolean isAQ(final Destination dest) {
        return false;
    }

    @Override
    protected InvocationInfo populateInvocationInfoStart(final LocalHolder holder, final APMActionState state) {
        final Object target = getThis(holder, state);
        // A null target produces no observation; the caller receives null rather than a partly
        // filled info.
        if (null == target) {
            getLogger().log(Level.WARNING, "Null class captured by action in JMS request");
            return null;
        }
        final JmsInvocationInfo invocationInfo = new JmsInvocationInfo(OperationGenre.JMS);
        invocationInfo.jmsMessage = getMessage(holder, state, target);
        invocationInfo.jmsDestination = getDestination(holder, state, target);
        invocationInfo.jmsMethodName = getTargetMethod(holder, state, target, invocationInfo.jmsDestination);
        invocationInfo.isQueue = isQueue(invocationInfo.jmsDestination);
        invocationInfo.jmsFileName = isAQ(invocationInfo.jmsDestination) ? "AQ" : "JMS";
        try {
            fetchExtraInfo(invocationInfo, holder, state, target);
        } catch (Exception e) {
            getLogger().log(
                    Level.WARNING,
                    "Could not obtain enough information for JMS observation [obtainedInfo=" + invocationInfo + "]", e);
            // Returning null discards the partially built info.
            return null;
        }
        return invocationInfo;
    }

    @Override
    protected void injectPropagationContext(final InvocationInfo invocationInfo, final String propagationContext) {
        // The current context property name; the V1 variant below writes the same context under
        // the older name.
        injectPropagationContext(invocationInfo, propagationContext, "X_ORACLE_APMAAS_AGENT_CONTEXT");

    }

    @Override
    protected void injectPropagationContextV1(final InvocationInfo invocationInfo, final String propagationContext) {
        injectPropagationContext(invocationInfo, propagationContext, "X_ORACLE_APMAAS_JMS_CONTEXT");
    }

    /**
     * Failures are logged, not thrown, so the intercepted JMS operation goes on even when
     * propagation fails.
     */
    private void injectPropagationContext(final InvocationInfo invocationInfo, final String propagationContext,
            final String propagationContextHeaderName) {
        final JmsInvocationInfo iInfo = (JmsInvocationInfo) invocationInfo;
        final Message jmsMessage = iInfo.jmsMessage;
        if (jmsMessage != null) {
            try {
                jmsMessage.setStringProperty(propagationContextHeaderName, propagationContext);
                // Written alongside the context so that collectPropagationContext on the consumer
                // side can restore the producer's start; for example, startTime 1234 is stored as
                // the string "1234".
                jmsMessage.setStringProperty("X_ORACLE_APMAAS_JMS_OUTBOUND_START_TIME",
                        String.valueOf(invocationInfo.startTime));
            } catch (final Exception e) {
                getLogger()
                        .log(
                                Level.WARNING,
                                "The invoked JMS operation failed setting the context propagation property. "
                                        + "Observation and metrics will get reported as expected, but observation of JMS consumers will not be able to report "
                                        + "the request flow global start.", e);
            }
        } else {
            // A null message leaves nothing to attach the properties to, so the context is not
            // sent.
            getLogger()
                    .log(
                            Level.WARNING,
                            "The invoked JMS operation cannot propagate upstream flow context. "
                                    + "Observation and metrics will get reported as expected, but observation of JMS consumers will not be able to report "
                                    + "the upstream original request start.");
        }
    }

    @Override
    protected String collectPropagationContext(final InvocationInfo invocationInfo) {
        return collectPropagationContext(invocationInfo, "X_ORACLE_APMAAS_AGENT_CONTEXT");
    }

    @Override
    protected String collectPropagationContextV1(final InvocationInfo invocationInfo) {
        return collectPropagationContext(invocationInfo, "X_ORACLE_APMAAS_JMS_CONTEXT");
    }

    /**
     * Must be given a JmsInvocationInfo, or the cast throws ClassCastException. As a side effect
     * it overwrites invocationInfo.startTime with the producer's start time before returning the
     * context string.
     */
    private String collectPropagationContext(final InvocationInfo invocationInfo,
            final String propagationContextHeaderName) {
        final JmsInvocationInfo iInfo = (JmsInvocationInfo) invocationInfo;
        final Message jmsMessage = iInfo.jmsMessage;
        if (jmsMessage != null) {
            try {
                String startTime = jmsMessage.getStringProperty("X_ORACLE_APMAAS_JMS_OUTBOUND_START_TIME");
                // A missing property sets startTime to 0; a value such as "1234" becomes 1234L; a
                // non-numeric value throws NumberFormatException, which is caught below and leaves
                // startTime unchanged.
                invocationInfo.startTime = startTime != null ? Long.parseLong(startTime) : 0;
            } catch (Exception e) {
                getLogger()
                        .log(
                                Level.FINER,
                                "The invoked JMS operation failed reading the propagation start time. "
                                        + "Observation and metrics will get reported as expected, but metric will be off", e);
            }
            // Read separately so that a failure reading the start time does not block returning
            // the context.
            try {
                return jmsMessage.getStringProperty(propagationContextHeaderName);
            } catch (final Exception e) {
                getLogger()
                        .log(
                                Level.FINER,
                                "The invoked JMS operation failed reading the context propagation property. "
                                        + "Observation and metrics will get reported as expected, but "
                                        + "the caller connection will be missing.", e);
            }
            // Reached only when reading the context property threw; a property that is simply
            // absent comes back as null from the call above.
            return null;
        } else {
            getLogger().log(Level.WARNING,
                    "The invoked JMS operation cannot read the upstream flow context. "
                            + "Observation and metrics will get reported as expected, but caller is not known.");
        }
        return null;
    }

    /**
     * Supplies the destination stored on the info and passed to getTargetMethod, isQueue and isAQ.
     */
    protected abstract Destination getDestination(LocalHolder holder, APMActionState state, Object target);

    /**
     * Its result is the message that later inject and collect calls read or write; null disables
     * propagation for this invocation.
     */
    protected abstract Message getMessage(LocalHolder holder, APMActionState state, Object target);

    /**
     * Hook for subclasses to resolve the destination name from the info and target.
     */
    protected abstract String getDestinationName(JmsInvocationInfo invocationInfo, LocalHolder holder,
            APMActionState state, Object target);

    /**
     * Hook for subclasses to resolve the deployment name from the info and target.
     */
    protected abstract String getDeploymentName(JmsInvocationInfo invocationInfo, LocalHolder holder,
            APMActionState state, Object target);
}
