/*
 * Tracks each prepared statement from creation to close so that executions can be reported with
 * their SQL and bound values. Creation stores a PreparedStatementMetadata, holding the SQL
 * argument, under the returned statement object in a shared JdbcUtils map. Set-value calls add
 * parameters to it, and clearParameters empties it. Each addBatch builds a new metadata from the
 * current one, resets the live values and merges the new one into a second map: statement, then
 * SQL text, then metadata. Close and clearBatch drop these entries. Execute actions read them to
 * build the reported query, and inspect the statement directly when nothing was recorded.
 */
package oracle.apmaas.agent.probe.jdbc.action;

import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.JdbcInvocationInfo;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.probe.jdbc.system.JdbcConstants;
import oracle.apmaas.agent.probe.jdbc.system.JdbcUtils;
import oracle.apmaas.agent.probe.jdbc.system.PreparedStatementMetadata;
import oracle.apmaas.agent.probe.shared.action.SharedProcessing;
import oracle.apmaas.agent.probe.shared.system.Utils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class JdbcPrepStatementExecute {

    private static CallableStatement stmt = null;

    public static class StorePrepStatementCreate extends APMAroundAction implements JdbcConstants {
        public void preProcess(final LocalHolder holder, final APMActionState state) {

            // If another action already holds the exclusion, the context stays null, so
            // postProcess neither records this creation nor resumes executions it did not suspend.
            if( this.areActionExecutionsSuspended("JDBC_EXCLUSION")) {
                return;
            }
            // The TRUE flag tells postProcess that this call did the suspend, so it must record
            // the statement and resume.
            state.context = Boolean.TRUE;
            // Executions under the JDBC_EXCLUSION key stay suspended until the finally block in
            // postProcess resumes them.
            this.suspendActionExecutions("JDBC_EXCLUSION");
        }

        @Override
        public void postProcess(final LocalHolder holder, final APMActionState state, final Throwable t) {
            // A null context means preProcess returned early. The Boolean is unboxed only after
            // that null check.
            if(state.context == null || (boolean)state.context == false) {
                return;
            }
            try{
                String sqlQuery = (String) this.getParam(holder, state, 0);
                // The statement returned by the instrumented call becomes the map key, and the
                // first argument supplies the SQL text.
                Object prepStmt = holder.ret;
                PreparedStatementMetadata prepStmtMetadata = new PreparedStatementMetadata(sqlQuery);
                JdbcUtils.getPreparedStatements().put(prepStmt, prepStmtMetadata);
                // The level check keeps the call-stack string from being built unless FINEST
                // logging is on.
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.log(Level.FINEST, String.format("[StorePrepStatementCreate][%s][%s]\n %s ", prepStmt, Thread.currentThread().getId(), Utils.getCallStack()));
                }
            } finally {
                this.resumeActionExecutions("JDBC_EXCLUSION");
            }
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JDBC;
        }
    }

    public static class StorePrepStatementClose extends JdbcStatelessAction {
        @Override
        public void process(final LocalHolder holder) {
            // Closing drops both the single-execution metadata and any pending batch, so closed
            // statements stay in neither map.
            Object thisObj = this.getThis(holder);
            JdbcUtils.getPreparedStatements().remove(thisObj);
            JdbcUtils.getBatchPreparedStatements().remove(thisObj);
        }
    }

    public static class StorePrepStatementSetValue extends APMAroundAction implements JdbcConstants {

        @Override
        public void preProcess(final LocalHolder holder, final APMActionState state) {
        }

        @Override
        public void postProcess(final LocalHolder holder, final APMActionState state, final Throwable t) {
            Object prepStmt = this.getThis(holder, state);
            // If the setter failed, the statement's metadata is removed entirely. A later execute
            // then falls back to inspecting the statement for its SQL.
            if (t != null) {
                JdbcUtils.getPreparedStatements().remove(prepStmt);
                return;
            }
            // Calls with fewer than two arguments carry no index/value pair and are ignored.
            if (this.getParamCount(holder, state) < 2) {
                return;
            }
            // Per JDBC setters, the first argument is the 1-based parameter index and the second
            // is the value.
            Integer index = (Integer) this.getParam(holder, state, 0);
            Object value = this.getParam(holder, state, 1);
            PreparedStatementMetadata prepMetadata = JdbcUtils.getPreparedStatements().get(prepStmt);
            // Statements created while the exclusion was held have no metadata, so their values
            // are not tracked.
            if (prepMetadata != null) {
                // For setNull the second argument is an SQL type code, not a value. So setNull(2,
                // Types.VARCHAR) records null at index 2 rather than the type code.
                if ("setNull".equals(holder.jp.getMethodName())) {
                    prepMetadata.addValue(index, null);
                } else {
                    prepMetadata.addValue(index, value);
                }
            }
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JDBC;
        }
    }

    public static class StorePrepStatementClearParams extends APMAroundAction implements JdbcConstants {

        @Override
        public void preProcess(final LocalHolder holder, final APMActionState state) {
        }

        @Override
        public void postProcess(final LocalHolder holder, final APMActionState state, final Throwable t) {
            Object prepStmt = this.getThis(holder, state);
            PreparedStatementMetadata prepMetadata = JdbcUtils.getPreparedStatements().get(prepStmt);
            if (prepMetadata != null) {
                prepMetadata.clearValues();
            }
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JDBC;
        }
    }

    public static class StorePrepStatementAddBatch extends APMAroundAction implements JdbcConstants {

        @Override
        public void preProcess(final LocalHolder holder, final APMActionState state) {
        }

        @Override
        public void postProcess(final LocalHolder holder, final APMActionState state, final Throwable t) {
            Object prepStmt = this.getThis(holder, state);
            PreparedStatementMetadata prepMetadata = JdbcUtils.getPreparedStatements().get(prepStmt);
            if (prepMetadata != null) {
                // The batch entry is built from the current metadata before the live one is reset,
                // so the reset happens only after the new entry exists.
                PreparedStatementMetadata newPrepMetaData = new PreparedStatementMetadata(prepMetadata);
                newPrepMetaData.addNewBatch();
                // The live metadata is reset so the next batch row starts without the previous
                // row's values.
                prepMetadata.resetAllValues();
                updateBatchStatements(prepStmt, newPrepMetaData);
            }
        }

        private void updateBatchStatements(Object thisObj, PreparedStatementMetadata prepMetadata) {
            // Raw Map keyed by SQL text. The first addBatch for a statement finds no map and
            // creates one.
            Map queries = JdbcUtils.getBatchPreparedStatements().get(thisObj);
            if (null == queries) {
                queries = new HashMap();
            }
            // Entries with the same SQL are merged. Two addBatch calls on one statement with the
            // same SQL leave one key, with the second row added to the first entry's metadata
            // through addMetaData.
            if (queries.containsKey(prepMetadata.getSqlQuery())) {
                PreparedStatementMetadata existingMetadata = (PreparedStatementMetadata) queries.get(prepMetadata.getSqlQuery());
                existingMetadata.addMetaData(prepMetadata);
            } else {
                queries.put(prepMetadata.getSqlQuery(), prepMetadata);
            }
            // The put is needed to store a newly created map. For an existing map it stores the
            // same instance again.
            JdbcUtils.getBatchPreparedStatements().put(thisObj, queries);
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JDBC;
        }
    }

    public static class StorePrepStatementClearBatch extends APMAroundAction implements JdbcConstants {
        @Override
        public void preProcess(final LocalHolder holder, final APMActionState state) {
        }

        @Override
        public void postProcess(final LocalHolder holder, final APMActionState state, final Throwable t) {
            Object prepStmt = this.getThis(holder, state);
            clearBatchStatements(prepStmt);
        }

        private void clearBatchStatements(Object thisObj) {
            // clearBatch discards every pending row for the statement at once, whatever its SQL
            // keys.
            JdbcUtils.getBatchPreparedStatements().remove(thisObj);
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JDBC;
        }
    }

    public static class LogPrepStatementExecute extends JdbcAroundAction {
        @Override
        protected InvocationInfo populateInvocationInfoStart(final LocalHolder holder, final APMActionState state) {
            Object prepStmt = this.getThis(holder, state);
            PreparedStatementMetadata prepMetadata = JdbcUtils.getPreparedStatements().get(prepStmt);
            String queryToLog = null;
            // The reported query is the metadata's string form, which can carry the recorded
            // values as well as the SQL.
            if (prepMetadata != null) {
                queryToLog = prepMetadata.toString();
            }
            if (queryToLog == null) {
                // With no recorded metadata, the SQL is read from the statement itself. If that
                // also fails, the execution is logged as unresolved and no invocation info is
                // created.
                queryToLog = (String) inspectStatementForSql(prepStmt, false);
                if (queryToLog == null) {
                    if (LOGGER.isLoggable(Level.FINEST)) {
                        LOGGER.log(Level.FINEST, String.format("[%s][%s][%s]\n %s ", "executePrepStmt", prepStmt, Thread.currentThread().getId(), Utils.getCallStack()));
                    }
                    LogSQLNull("executePrepStmt");
                    return null;
                }
            }

            return super.createJdbcInvocationInfo(holder, state, queryToLog, "executePrepStmt");
        }

        /**
         * For normalized SQL that has a SQL ID, the operation name is reported as the new operation name.
         */
        @Override
        protected void populateInvocationInfoEnd(final LocalHolder holder, final APMActionState state, final Throwable t) {
            SharedProcessing.InboundOutboundInfo inboundOutboundInfo = (SharedProcessing.InboundOutboundInfo) state.context;
            if (((JdbcInvocationInfo) (inboundOutboundInfo.inboundInvInfo)).isSqlNormal && null != ((JdbcInvocationInfo) inboundOutboundInfo.inboundInvInfo).sqlId) {
                ((JdbcInvocationInfo) inboundOutboundInfo.inboundInvInfo).newOperationName = ((JdbcInvocationInfo) inboundOutboundInfo.inboundInvInfo).operationName;
            }
        }

        @Override
        public String getUrlInternal(final LocalHolder holder, final APMActionState state) {
            return JdbcUtils.getUrlInternalImpl(holder, state);
        }

        @Override
        protected String calculateSqlID(final LocalHolder holder, final APMActionState state) {
            Object statementObj = this.getThis(holder, state);
            String originalSqlText = (String) inspectStatementForSql(statementObj, false, true);
            // Each SQL ID computation is counted in ObservationMetricCollector before the ID is
            // derived from the original statement text.
            ObservationMetricCollector.incSqlIdCalculationCount();
            return JdbcUtils.calculateSqlID(originalSqlText);
        }

        @Override
        protected String normalize(final String originalSql) {
            // Normalization is delegated to JdbcUtils, as in the batch variant below.
            return JdbcUtils.normalize(originalSql);
        }

    }

    public static class LogPrepStatementExecuteBatch extends JdbcAroundAction {

        @Override
        protected InvocationInfo populateInvocationInfoStart(final LocalHolder holder, final APMActionState state) {
            Object prepStmt = this.getThis(holder, state);
            Map queries = JdbcUtils.getBatchPreparedStatements().get(prepStmt);
            Collection batchSql = null;
            String queryToLog = null;
            if (queries != null) {
                // The batch map's key set holds the distinct SQL texts queued by addBatch.
                batchSql = queries.keySet();
                // The batch entry is removed when execution starts, so the next batch on this
                // statement begins empty. The key set stays usable because only the outer map's
                // entry is removed.
                JdbcUtils.getBatchPreparedStatements().remove(prepStmt);
            } else {
                // With nothing queued through addBatch, the SQL is inspected from the statement,
                // with the flag set to true rather than the false used for single executions.
                queryToLog = (String) inspectStatementForSql(prepStmt, true);
            }
            if (batchSql != null) {
                // Batched SQL texts are combined by JdbcUtils.getQueries into the single query
                // string that is reported.
                queryToLog = JdbcUtils.getQueries(batchSql);
            }
            if (queryToLog == null) {
                if (queryToLog == null) {
                    LogSQLNull("executePrepStmtBatch");
                }
                return null;
            }
            return super.createJdbcInvocationInfo(holder, state, queryToLog, "executePrepStmtBatch");
        }

        /**
         * Clears the stored batch queries on a batch update failure; for normalized SQL that has a SQL ID,
         * the operation name is reported as the new operation name.
         */
        @Override
        protected void populateInvocationInfoEnd(final LocalHolder holder, final APMActionState state, final Throwable t) {
            SharedProcessing.InboundOutboundInfo inboundOutboundInfo = (SharedProcessing.InboundOutboundInfo) state.context;
            // On a BatchUpdateException, any batch map still registered for the statement is
            // emptied rather than removed.
            if (t instanceof BatchUpdateException) {
                Object prepStmt = this.getThis(holder, state);
                Map queries = JdbcUtils.getBatchPreparedStatements().get(prepStmt);
                if (queries != null) {
                    queries.clear();
                }
            }
            if (((JdbcInvocationInfo) (inboundOutboundInfo.inboundInvInfo)).isSqlNormal && null != ((JdbcInvocationInfo) inboundOutboundInfo.inboundInvInfo).sqlId) {
                ((JdbcInvocationInfo) inboundOutboundInfo.inboundInvInfo).newOperationName = ((JdbcInvocationInfo) inboundOutboundInfo.inboundInvInfo).operationName;
            }
        }

        @Override
        public String getUrlInternal(final LocalHolder holder, final APMActionState state) {
            return JdbcUtils.getUrlInternalImpl(holder, state);
        }

        @Override
        protected boolean needToProcess(final LocalHolder holder, final APMActionState state) {
            // Only receivers that isPreparedStatement accepts are processed; other statements
            // executing a batch are skipped by this action.
            Object statementObj = this.getThis(holder, state);
            return isPreparedStatement(statementObj);
        }

        @Override
        protected String calculateSqlID(final LocalHolder holder, final APMActionState state) {
            Object statementObj = this.getThis(holder, state);
            String originalSqlText = (String) inspectStatementForSql(statementObj, false, true);
            ObservationMetricCollector.incSqlIdCalculationCount();
            return JdbcUtils.calculateSqlID(originalSqlText);
        }

        @Override
        protected String normalize(final String originalSql) {
            return JdbcUtils.normalize(originalSql);
        }
    }
}
