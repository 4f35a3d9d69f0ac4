/*
 * Instruments a java.sql.Statement running a SQL string. At the start of the call it reads the SQL
 * from the first argument, builds JDBC invocation info labelled executeQuery, and caches the text
 * in STMT_CACHE under the statement's hash code. A SQL ID is computed from that same argument only
 * for Oracle statements, and each computation is counted; the URL lookup is left to JdbcUtils.
 */
package oracle.apmaas.agent.probe.jdbc.action;

import java.sql.Statement;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.JdbcInvocationInfo;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.probe.jdbc.system.JdbcUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * Actions for executing a SQL string through a java.sql.Statement.
 */
public class JdbcStatementExecute {

    public static class LogStatementExecute extends JdbcAroundAction {
        @Override
        protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state) {
            JdbcInvocationInfo jdbcInvocationInfo;
            String queryToLog;

            queryToLog = (String) getParam(holder, state, 0);
            // A null SQL string is logged and null is returned, so no invocation info is built and
            // nothing is cached.
            if (queryToLog == null) {
                LogSQLNull("executeQuery");
                return null;
            }
            jdbcInvocationInfo = (JdbcInvocationInfo) super.createJdbcInvocationInfo(holder, state, queryToLog, "executeQuery");

            // cache the sql text for this statement
            Statement stmt = (Statement) getThis(holder, state);
            // The entry is keyed by the statement's hashCode, so a later lookup must use a hash
            // from the same statement object.
            STMT_CACHE.cacheNormalizedSql(stmt.hashCode(), queryToLog);

            return jdbcInvocationInfo;
        }

        @Override
        public String getUrlInternal(LocalHolder holder, APMActionState state) {
            return JdbcUtils.getUrlInternalImpl(holder, state);
        }

        @Override
        protected String calculateSqlID(LocalHolder holder, APMActionState state) {
            String originalSqlText;

            if (isOracleStatement(getThis(holder, state))) {
                originalSqlText = (String) getParam(holder, state, 0);
                ObservationMetricCollector.incSqlIdCalculationCount();
                return JdbcUtils.calculateSqlID(originalSqlText);
            }
            // Non-Oracle statements get no SQL ID, and the calculation counter is left unchanged.
            return null;
        }

    } // end LogStatementExecute class

}
