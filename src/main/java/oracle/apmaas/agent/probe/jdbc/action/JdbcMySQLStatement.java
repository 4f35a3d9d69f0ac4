/*
 * Reports SQL fetches made through the MySQL JDBC driver by recovering the SQL text and connection
 * URL for each fetch. LogMySQLStatement runs first and records which statement (by hashCode) an IO
 * object is serving. LogMySQLStaticFetch later reads that record and looks up the statement's
 * normalized SQL in STMT_CACHE. LogMySQLCursorFetch instead reads the driver's private fields by
 * reflection, going from cursor to result set to statement. Both fetch actions cache results in
 * shared maps keyed by their receiver's hashCode, so only the first fetch on a receiver pays the
 * reflection cost.
 */
package oracle.apmaas.agent.probe.jdbc.action;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.jdbc.system.JdbcConstants;
import oracle.apmaas.agent.probe.jdbc.system.JdbcUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class JdbcMySQLStatement {

    public static class LogMySQLStatement extends JdbcStatelessAction implements JdbcConstants {
        @Override
        public void process(final LocalHolder holder) {
            Object mySqlIOObject;
            mySqlIOObject = this.getThis(holder);
            Statement stmt = (Statement) this.getParam(holder, 0);
            // If either the receiver or the statement argument is missing, nothing is recorded,
            // and a later static fetch on this receiver finds no SQL.
            if (null == mySqlIOObject || null == stmt) {
                LOGGER.log(Level.FINE, "Failed to obtain sql text. Sql text will be null.");
            } else {
                // Only hashCode values are stored, not the objects. A later call whose receiver
                // has the same hash overwrites the earlier statement hash, so the static fetch
                // always sees the most recently recorded statement.
                JdbcUtils.getMySqlStatements().put(mySqlIOObject.hashCode(), stmt.hashCode());
            }
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JDBC_FETCH;
        }
    }

    public static class LogMySQLCursorFetch extends JdbcAroundAction implements JdbcConstants {

        private static Class rowDataCursorClass;
        private static Field ownerField;
        private static Field ioField;
        private static Class resultSetImplClass;
        private static Field owningStatementField;
        private static Class statementClass;
        private static Field originalSqlField;
        private static Class mySqlIOClass;
        private static Field connectionField;

        static {
            // Classes are resolved by name and their private fields opened once, when the class
            // loads. A failure stops the chain at that step and leaves that field and every later
            // one null. A null Field then throws inside the try blocks below, where the exception
            // is logged and the SQL or URL stays null.
            try {
                rowDataCursorClass = Class.forName("com.mysql.jdbc.RowDataCursor");
                ownerField = rowDataCursorClass.getDeclaredField("owner");
                ownerField.setAccessible(true);
                ioField = rowDataCursorClass.getDeclaredField("mysql");
                ioField.setAccessible(true);
                resultSetImplClass = Class.forName("com.mysql.jdbc.ResultSetImpl");
                owningStatementField = resultSetImplClass.getDeclaredField("owningStatement");
                owningStatementField.setAccessible(true);
                statementClass = Class.forName("com.mysql.jdbc.PreparedStatement");
                originalSqlField = statementClass.getDeclaredField("originalSql");
                originalSqlField.setAccessible(true);
                mySqlIOClass = Class.forName("com.mysql.jdbc.MysqlIO");
                connectionField = mySqlIOClass.getDeclaredField("connection");
                connectionField.setAccessible(true);
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Could not find fallback MySqlIo fields/classes for mysql jdbc driver, no fallback MySqlIo will be available " + e.getMessage());
            }
        }

        @Override
        protected InvocationInfo populateInvocationInfoStart(final LocalHolder holder, final APMActionState state) {
            Object rowDataCursorObj;
            rowDataCursorObj = this.getThis(holder, state);
            // The normalized SQL is cached under the cursor's own hashCode, so a repeat fetch on
            // the same cursor skips the reflection below.
            String queryToLog = (String) STMT_CACHE.getNormalizedSql(rowDataCursorObj.hashCode());
            if (null == queryToLog) {
                try {
                    // Path is cursor.owner (the result set), then its owningStatement, then that
                    // statement's originalSql.
                    ResultSet resultSetObj = (ResultSet) ownerField.get(rowDataCursorObj);
                    Statement statementObj = (Statement) owningStatementField.get(resultSetObj);
                    // The statement's SQL is read and cached only for a
                    // java.sql.PreparedStatement. For a plain Statement the query stays null and
                    // nothing is cached, so each fetch repeats this lookup.
                    if (statementObj instanceof PreparedStatement) {
                        queryToLog = (String) originalSqlField.get(statementObj);
                        STMT_CACHE.cacheNormalizedSql(rowDataCursorObj.hashCode(), queryToLog);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Failed to obtain sql text via reflection.  Sql text will be null for statement of type:" + rowDataCursorObj.getClass().getName(), e);
                }
            }
            // Without SQL text the fetch is logged as unresolved and no invocation info is
            // created.
            if (null == queryToLog) {
                LogSQLNull("dbFetch");
                return null;
            } else {
                // The CURSORFETCH: prefix marks the reported query as a cursor fetch, as against
                // STATICFETCH: below.
                return super.createJdbcInvocationInfo(holder, state, "CURSORFETCH:" + queryToLog, "dbFetch");
            }
        }

        @Override
        public String getUrlInternal(final LocalHolder holder, final APMActionState state) {
            String url = null;
            Object rowDataCursorObj = this.getThis(holder, state);
            // URLs are cached in a map shared with LogMySQLStaticFetch, keyed by receiver
            // hashCode. If the stored URL is null, the check fails and the reflection below runs
            // again on the next call.
            if (JdbcUtils.getMySqlJdbcUrls().get(rowDataCursorObj.hashCode()) != null) {
                url = JdbcUtils.getMySqlJdbcUrls().get(rowDataCursorObj.hashCode());
            } else {
                try {
                    // Path is cursor.mysql (the IO object), then its connection field, then
                    // JdbcUtils.getUrl on that connection.
                    Object mySqlIOObject = ioField.get(rowDataCursorObj);
                    Connection connection = (Connection) connectionField.get(mySqlIOObject);
                    url = JdbcUtils.getUrl(connection);
                    JdbcUtils.getMySqlJdbcUrls().put(rowDataCursorObj.hashCode(), url);
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Failed to obtain connection via reflection.  connection will be null for rowDataDynamic of type:" + rowDataCursorObj.getClass().getName(), e);
                }
            }
            return url;
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JDBC_FETCH;
        }
    }

    public static class LogMySQLStaticFetch extends JdbcAroundAction implements JdbcConstants {

        private static Class mySqlIOClass;
        private static Field connectionField;

        static {
            try {
                mySqlIOClass = Class.forName("com.mysql.jdbc.MysqlIO");
                connectionField = mySqlIOClass.getDeclaredField("connection");
                connectionField.setAccessible(true);
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Could not find fallback MySqlIo fields/classes for mysql jdbc driver, no fallback MySqlIo will be available " + e.getMessage());
            }
        }

        @Override
        protected InvocationInfo populateInvocationInfoStart(final LocalHolder holder, final APMActionState state) {
            Object mySqlIOObject = this.getThis(holder, state);
            // -1 stands for "no statement recorded", so a missing mapping skips the cache lookup.
            int stmtHashCode = -1;
            String queryToLog = null;
            // The mapping read here is the one LogMySQLStatement stored for this same IO object.
            // It is present only if that action ran earlier for this receiver.
            Integer cachedStmtHashCode = JdbcUtils.getMySqlStatements().get(mySqlIOObject.hashCode());
            if (cachedStmtHashCode != null) {
                stmtHashCode = cachedStmtHashCode;
            }
            if (stmtHashCode != -1) {
                // The SQL is found only if STMT_CACHE already holds text for this statement hash;
                // nothing here fills it.
                queryToLog = (String) STMT_CACHE.getNormalizedSql(stmtHashCode);
            }
            if (null == queryToLog) {
                LogSQLNull("dbFetch");
                return null;
            } else {
                return super.createJdbcInvocationInfo(holder, state, "STATICFETCH:" + queryToLog, "dbFetch");
            }
        }

        @Override
        public String getUrlInternal(final LocalHolder holder, final APMActionState state) {
            String url = null;
            Object mySqlIOObject = this.getThis(holder, state);
            // Same URL caching as the cursor fetch, but keyed by the IO object, whose connection
            // field is read directly.
            if (JdbcUtils.getMySqlJdbcUrls().get(mySqlIOObject.hashCode()) != null) {
                url = JdbcUtils.getMySqlJdbcUrls().get(mySqlIOObject.hashCode());
            } else {
                try {
                        Connection connection = (Connection) connectionField.get(mySqlIOObject);
                        url = JdbcUtils.getUrl(connection);
                        JdbcUtils.getMySqlJdbcUrls().put(mySqlIOObject.hashCode(), url);
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Failed to obtain connection via reflection.  connection will be null for mysqlIO of type:" + mySqlIOObject.getClass().getName(), e);
                }
            }
            return url;
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.JDBC_FETCH;
        }
    }
}
