/*
 * Two SOA probe actions let three APM tracing properties travel on event delivery network
 * messages. WhiteListUpdater widens the static allowed-property-name set of BusinessEventImpl so
 * that it also holds those names. PropagationInfoInjector runs after a call that returns a JMS
 * property map and copies the three values from that call's first argument, a NormalizedMessage,
 * into the map. Both actions do nothing when enableOverride is false, and they log any failure
 * except ThreadDeath at FINEST without rethrowing it.
 */
package oracle.apmaas.agent.probe.soa.action;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.fabric.common.NormalizedMessage;
import oracle.integration.platform.blocks.event.BusinessEventImpl;
import oracle.integration.platform.blocks.event.jms2.EdnUtil;

public class EdnHelperAction {
    public static final Logger logger = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.SOA);
    
    /**
     * Read once when the class loads and true by default; when false, both actions return at once.
     */
    public static boolean enableOverride = GlobalDefinitions.getBoolean("oracle.apmaas.agent.soa.nm.util.override", true);

    /**
     * When true, the whitelist is rebuilt on every process call instead of only until the first
     * success.
     */
    public static boolean alwaysEnable = GlobalDefinitions.getBoolean("oracle.apmaas.agent.soa.nm.util.override.always", false);

    public static class WhiteListUpdater extends APMStatelessAction {
        /**
         * Set only after an update succeeds, so an attempt that throws is retried on the next
         * call.
         */
        private static boolean overrideProcessed = false;

        /* (non-Javadoc)
         * @see oracle.apmaas.agent.instrumentation.actions.APMStatelessAction#getEntryPoint()
         */
        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.SOA;
        }

        @Override
        public void process(LocalHolder holder) {

            if (!enableOverride) {
                return;
            }
            
            if (!overrideProcessed || alwaysEnable) {
                try {
                    // The current set is copied into a new set, which then replaces the static
                    // field as a whole.
                    HashSet<String> newSet = new HashSet<String>(BusinessEventImpl.allowedPropertyNames);
                    if (!BusinessEventImpl.allowedPropertyNames.contains("apmprop")) {
                        newSet.add("apmprop");
                    }
                    if (!BusinessEventImpl.allowedPropertyNames.contains("eventWaitStartTime")) {
                        newSet.add("eventWaitStartTime");
                    }
                    if (!BusinessEventImpl.allowedPropertyNames.contains("X_ORACLE_APMAAS_AGENT_CONTEXT")) {
                        newSet.add("X_ORACLE_APMAAS_AGENT_CONTEXT");
                    }
                    if (!newSet.isEmpty()) {
                        BusinessEventImpl.allowedPropertyNames = Collections.unmodifiableSet(newSet);
                    }
                    overrideProcessed = true;
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable th) {
                    logger.log(Level.FINEST, "Unable to update white list of BusinessEventImpl");
                }
            }
        }
        
        
    }
    
    public static class PropagationInfoInjector extends APMAroundAction {
        /* (non-Javadoc)
         * @see oracle.apmaas.agent.instrumentation.actions.APMAroundAction#getEntryPoint()
         */
        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.SOA;
        }

        @Override
        public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
            
        }

        @Override
        public void postProcess(LocalHolder holder, APMActionState state,
                Throwable t) {
            
            if (!enableOverride) {
                return;
            }

            try {
                // The call's first parameter must be a NormalizedMessage and holder.ret must be a
                // mutable Map, or the cast or the put fails and is logged.
                NormalizedMessage nm = (NormalizedMessage) getParam(holder, state, 0);
                Map<String, Object> jmsProps = (Map<String, Object>) holder.ret;
                // String.valueOf turns a missing property into the text "null", so the map always
                // gets all three entries. For example, a message without eventWaitStartTime still
                // gets an entry whose value is "null".
                jmsProps.put(EdnUtil.validAdapterEdnPropName("apmprop"),
                             String.valueOf(nm.getProperty("apmprop")));
                jmsProps.put(EdnUtil.validAdapterEdnPropName("eventWaitStartTime"),
                             String.valueOf(nm.getProperty("eventWaitStartTime")));
                jmsProps.put(EdnUtil.validAdapterEdnPropName("X_ORACLE_APMAAS_AGENT_CONTEXT"),
                             String.valueOf(nm.getProperty("X_ORACLE_APMAAS_AGENT_CONTEXT")));
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable th) {
                logger.log(Level.FINEST, "Unable to insert APM PropagationInfo");
            }
        }
    }
}
