/*
 * Instruments Oracle AQ enqueue and dequeue calls as JDBC around-actions. Each handler reads the
 * connection URL from the intercepted object and names the invocation after the queue given as the
 * first argument. It then hands both to JdbcAroundAction's createJdbcInvocationInfo.
 */
package oracle.apmaas.agent.probe.jdbc.action;

import java.sql.Connection;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.jdbc.system.JdbcUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class JdbcOracleAQ {

    public static class Enqueue extends JdbcAroundAction {
        @Override
        public String getUrlInternal(final LocalHolder holder, final APMActionState state) {
            try {
                // The intercepted object is cast to Connection; any exception, including a failed
                // cast, is logged and yields a null URL instead of propagating.
                return JdbcUtils.getUrl((Connection) APMAroundAction.getThis(holder, state));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error occurred during AQ getUrlInternal()",e);
                return null;
            }
        }

        @Override
        protected InvocationInfo populateInvocationInfoStart(final LocalHolder holder, final APMActionState state) {
            // The first argument is cast to String as the queue name, so a queue "ORDERS" gives
            // "enqueue[ORDERS]" and a null name gives "enqueue[null]".
            String qName = (String) APMAroundAction.getParam(holder, state, 0);
            return super.createJdbcInvocationInfo(holder, state, null, "enqueue[" + qName + "]");
        }
    }

    public static class Dequeue extends JdbcAroundAction {

        @Override
        public String getUrlInternal(final LocalHolder holder, final APMActionState state) {
            try {
                // Same URL lookup and failure handling as Enqueue.
                return JdbcUtils.getUrl((Connection) APMAroundAction.getThis(holder, state));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error occurred during AQ getUrlInternal()",e);
                return null;
            }
        }

        @Override
        protected InvocationInfo populateInvocationInfoStart(final LocalHolder holder, final APMActionState state) {
            String qName = (String) APMAroundAction.getParam(holder, state, 0);
            // Labels follow Enqueue's pattern, e.g. "dequeue[ORDERS]".
            return super.createJdbcInvocationInfo(holder, state, null, "dequeue[" + qName + "]");
        }
    }

}
