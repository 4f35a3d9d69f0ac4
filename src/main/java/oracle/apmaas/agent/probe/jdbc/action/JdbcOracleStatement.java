/*
 * Reports a fetch by taking the statement's SQL text from STMT_CACHE, or by inspecting the
 * statement and caching what it finds. A fetch with no SQL is logged and produces no invocation
 * info. The URL comes from JdbcUtils, and the SQL ID is computed from the statement's original
 * text.
 */
package oracle.apmaas.agent.probe.jdbc.action;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.jdbc.system.JdbcConstants;
import oracle.apmaas.agent.probe.jdbc.system.JdbcUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class JdbcOracleStatement {

    public static class LogOracleStatementFetch extends JdbcAroundAction implements JdbcConstants {
        @Override
        protected InvocationInfo populateInvocationInfoStart(final LocalHolder holder, final APMActionState state) {
            String queryToLog = null;
            Object statementObj = this.getParam(holder, state, -1);
            // A cache hit is keyed by the statement's hashCode and avoids calling
            // inspectStatementForSql on every fetch.
            if (STMT_CACHE.getNormalizedSql(statementObj.hashCode()) != null) {
                queryToLog = (String) STMT_CACHE.getNormalizedSql(statementObj.hashCode());
            } else {
                try {
                    // The inspected text is passed to the cache whatever it is, including null. If
                    // inspection throws, nothing is cached and the query stays null.
                    queryToLog = (String) inspectStatementForSql(statementObj, false);
                    STMT_CACHE.cacheNormalizedSql(statementObj.hashCode(),queryToLog);
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Failed to obtain sql text via reflection.  Sql text will be null for statement of type:" + statementObj.getClass().getName(), e);
                }
            }
            if (queryToLog == null) {
                LogSQLNull("dbFetch");
                return null;
            }
            return super.createJdbcInvocationInfo(holder, state, "FETCH:" + queryToLog, "dbFetch");
        }

        @Override
        public String getUrlInternal(final LocalHolder holder, final APMActionState state) {
            return JdbcUtils.getUrlInternalImpl(holder, state);
        }

        @Override
        protected String calculateSqlID(final LocalHolder holder, final APMActionState state) {
            Object statementObj = this.getThis(holder, state);
            // The SQL ID is computed from the text inspectStatementForSql returns with its extra
            // true flag, not from the FETCH:-prefixed query reported above.
            String originalSqlText = (String) inspectStatementForSql(statementObj, false, true);
            return JdbcUtils.calculateSqlID(originalSqlText);
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JDBC_FETCH;
        }
    }
}
