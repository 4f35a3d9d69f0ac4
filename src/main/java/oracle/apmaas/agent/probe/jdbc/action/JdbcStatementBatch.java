/*
 * Tracks the SQL of batched plain statements in JdbcUtils' shared maps, keyed by statement object,
 * and reports it when the batch runs. StoreAddBatch adds each addBatch SQL string to a
 * per-statement set, StoreStatementClearBatch empties that set, and StoreStatementClose removes
 * the statement's entries from the batch, prepared and prepared-batch maps.
 * LogStatementExecuteBatch reads those maps when the batch executes. From them it builds a
 * JdbcInvocationInfo with the query text, an operation name and, for statements isOracleStatement
 * accepts, a SQL ID. It then empties the set once the call returns normally or with
 * BatchUpdateException.
 */
package oracle.apmaas.agent.probe.jdbc.action;

import java.sql.BatchUpdateException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.JdbcInvocationInfo;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.probe.jdbc.system.JdbcConstants;
import oracle.apmaas.agent.probe.jdbc.system.JdbcUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class JdbcStatementBatch {

    /**
     * Around action that records the SQL passed to a statement's addBatch call.
     */
    public static class StoreAddBatch extends APMAroundAction implements JdbcConstants {

        @Override
        public void preProcess(LocalHolder holder, APMActionState state) {
        }

        @Override
        public void postProcess(LocalHolder holder, APMActionState state, Throwable exception) {
            // Stays null when addBatch is called with no arguments, and that null is still added
            // to the set.
            String sqlQuery = null;
            Object thisObj = getThis(holder, state);
            
            // prepared statements are tracked separately
            if (JdbcUtils.getPreparedStatements().containsKey(thisObj)) {
                return;
            }

            int paramCount = getParamCount(holder, state);
            if(paramCount > 0) {
                // Only the first argument is taken as the SQL, and the cast expects it to be a
                // String.
                sqlQuery = (String)getParam(holder, state, 0);
            }
            updateBatchStatements(thisObj, sqlQuery);
        }

        /**
         * Checks to see if another query exists, and if so, appends the new query.
         * 
         * @param thisObj
         * @param sqlQuery
         */
        @SuppressWarnings("unchecked")
        private void updateBatchStatements(Object thisObj, String sqlQuery) {
            // Because the queries are kept in a Set, adding the same SQL twice keeps one copy, so
            // a batch of ten identical inserts is recorded as one query; the set is created on the
            // first addBatch, which is why the put below is needed.
            Set<String> queries = (Set<String>) JdbcUtils.getBatchStatements().get(thisObj);
            if (null == queries) {
                queries = new HashSet<String>();
            }
            queries.add(sqlQuery);
            JdbcUtils.getBatchStatements().put(thisObj, queries);
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JDBC;
        }
    }

    /**
     * Around action that clears the recorded batch queries of a statement.
     */
    static public class StoreStatementClearBatch extends APMAroundAction implements JdbcConstants {

        @Override
        public void preProcess(LocalHolder holder, APMActionState state) {
        }

        @Override
        public void postProcess(LocalHolder holder, APMActionState state, Throwable exception) {
            Object thisObj = getThis(holder, state);
            clearBatchStatements(thisObj);
        }

        /**
         * Clear Queries set
         * 
         * @param thisObj
         */
        @SuppressWarnings("unchecked")
        private void clearBatchStatements(Object thisObj) {
            // The set is emptied in place rather than removed, so a later executeBatch still finds
            // a non-null set and takes its first branch with no queries instead of inspecting the
            // statement.
            Set<String> queries = (Set<String>) JdbcUtils.getBatchStatements().get(thisObj);
            if (queries != null) {
                queries.clear();
                JdbcUtils.getBatchStatements().put(thisObj, queries);
            }
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JDBC;
        }
    }

    /**
     * Stateless action that drops everything recorded for a statement.
     */
    static public class StoreStatementClose extends JdbcStatelessAction {

        @SuppressWarnings("unchecked")
        @Override
        public void process(LocalHolder holder) {
            Object thisObj = getThis(holder);
            // Any prepared-batch map removed here is also emptied, so other references to that map
            // see it cleared.
            JdbcUtils.getBatchStatements().remove(thisObj);
            JdbcUtils.getPreparedStatements().remove(thisObj);
            Map<Integer, String> queries = (Map<Integer, String>) JdbcUtils.getBatchPreparedStatements().remove(thisObj);
            if (null != queries) {
                queries.clear();
            }
        }
    }

    /**
     * Around action that logs the execution of a statement batch.
     */
    static public class LogStatementExecuteBatch extends JdbcAroundAction {

        @SuppressWarnings("unchecked")
        @Override
        protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state) {
            JdbcInvocationInfo jdbcInvocationInfo;

            Object stmt = getThis(holder, state);
            Set<String> queries = (Set<String>) JdbcUtils.getBatchStatements().get(stmt);
            Map<Integer, String> preQueries = (Map<Integer, String>) JdbcUtils.getBatchPreparedStatements().get(stmt);
            // prepBatch only reflects whether a prepared-batch map exists: the second branch
            // always reports "executePrepStmtBatch", the third always "executeBatch", and the
            // first uses either name depending on that map.
            boolean prepBatch = (preQueries != null);
            // Branch order: SQL recorded by addBatch wins, then the prepared-batch map, and only
            // when neither exists is the SQL read from the statement object itself.
            if (queries != null) {
                jdbcInvocationInfo = (JdbcInvocationInfo) super.createJdbcInvocationInfo(holder, state,
                        JdbcUtils.getQueries(queries), prepBatch ? "executePrepStmtBatch" : "executeBatch");
                // The SQL ID is computed here only when createJdbcInvocationInfo left sqlId null.
                jdbcInvocationInfo.sqlId = jdbcInvocationInfo.sqlId == null ? calculateSqlIDStart(queries, stmt)
                        : jdbcInvocationInfo.sqlId;
            } else if (preQueries != null) {
                String queryToLog = JdbcUtils.getQueries(preQueries.values());
                jdbcInvocationInfo = (JdbcInvocationInfo) super.createJdbcInvocationInfo(holder, state, queryToLog,
                        prepBatch ? "executePrepStmtBatch" : "executeBatch");
                jdbcInvocationInfo.sqlId = jdbcInvocationInfo.sqlId == null ? calculateSqlIDStart(
                        preQueries.values(), stmt) : jdbcInvocationInfo.sqlId;
                // Remove the stored queries once they have been logged
                JdbcUtils.getBatchPreparedStatements().remove(stmt);
            } else {
                // The second argument asks inspectStatementForSql for a collection of strings,
                // which the cast relies on.
                Collection<String> queryVector = (Collection<String>) inspectStatementForSql(stmt, true);
                jdbcInvocationInfo = (JdbcInvocationInfo) super.createJdbcInvocationInfo(holder, state,
                        JdbcUtils.getQueries(queryVector), prepBatch ? "executePrepStmtBatch" : "executeBatch");
                jdbcInvocationInfo.sqlId = jdbcInvocationInfo.sqlId == null ? calculateSqlIDStart(queryVector, stmt)
                        : jdbcInvocationInfo.sqlId;
            }
            // The info is returned only if it has an operation name or id; otherwise the missing
            // SQL is logged and null is returned.
            if (jdbcInvocationInfo != null && (jdbcInvocationInfo.operationName != null || jdbcInvocationInfo.operationId != null)) {
                return jdbcInvocationInfo;
            } else {
                LogSQLNull("executeBatch");
                return null;
            }
        }

        @SuppressWarnings({ "unchecked" })
        @Override
        protected void populateInvocationInfoEnd(LocalHolder holder, APMActionState state, Throwable exception) {
            // A BatchUpdateException is handled like success and clears the recorded queries; any
            // other exception leaves them in the set.
            if (exception == null || exception instanceof BatchUpdateException) {
                Object stmt = getThis(holder, state);
                Set<String> queries = (Set<String>) JdbcUtils.getBatchStatements().get(stmt);
                if (queries != null) {
                    queries.clear();
                }
            }
        }

        @Override
        public String getUrlInternal(LocalHolder holder, APMActionState state) {
            return JdbcUtils.getUrlInternalImpl(holder, state);
        }

        /**
         * 
         * Calculates the SQL ID of the statement string(s) passed in. If multiple string values exist,
         * then the SQL ID is calculated for each value and the results are joined with commas.
         * 
         * @param queryCollection
         * @param stmt
         * @return
         */
        @SuppressWarnings("unchecked")
        private String calculateSqlIDStart(Collection<String> queryCollection, Object stmt) {

            String sqlID = null;

            // Statements that are not Oracle statements get no SQL ID and skip all work below.
            if (!isOracleStatement(stmt)) {
                return null;
            }

            // Non-set collections, such as the prepared-batch map's values, are copied into a
            // HashSet, which drops duplicate strings.
            Set<String> queries = queryCollection instanceof Set ? (Set<String>) queryCollection
                    : new HashSet<String>(queryCollection);

            StringBuilder sb = new StringBuilder();

            // An empty collection is logged at FINE and returns null without counting a
            // calculation.
            if (queries == null || queries.isEmpty()) {
                LOGGER.log(Level.FINE, "Cannot calculte SQL ID from statement object provided:");
                return null;
            }

            // One query returns its ID directly, which may be null; the counter goes up once per
            // call, not once per query.
            if (queries.size() == 1) {
                ObservationMetricCollector.incSqlIdCalculationCount();
                return JdbcUtils.calculateSqlID(queries.iterator().next());
            }

            // Example: queries A, B and C where B's ID is null give "idA,idC"; the order follows
            // HashSet iteration and is not fixed.
            Iterator<String> iter = queries.iterator();
            while (iter.hasNext()) {
                String sqlIDItem = JdbcUtils.calculateSqlID(iter.next());
                if (sqlIDItem != null) {
                    sb.append(sqlIDItem);
                    sb.append(",");
                }
            }
            // If every ID was null the builder is empty and the method returns an empty string,
            // not null.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
                //get rid of last comma
                sb.deleteCharAt(sb.length() - 1);
            }
            sqlID = sb.toString();
            ObservationMetricCollector.incSqlIdCalculationCount();
            return sqlID;
        }

        @Override
        protected boolean needToProcess(LocalHolder holder, APMActionState state) {
            Object statementObj = getThis(holder, state);
            // Prepared statements are left out of this action, so their executeBatch calls are not
            // logged here.
            if (isPreparedStatement(statementObj)) {
                return false;
            }
            return true;
        }

    }

}
