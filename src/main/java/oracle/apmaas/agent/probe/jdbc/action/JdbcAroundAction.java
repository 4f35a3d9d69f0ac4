/*
 * Wraps JDBC driver calls so that each one is reported as an outbound invocation with a readable
 * operation name, SQL text and deployment details. preProcess and postProcess bracket each call
 * and suspend the JDBC_EXCLUSION action flag while a context is active, so nested JDBC calls
 * inside it are not reported again. createJdbcInvocationInfo builds the JdbcInvocationInfo from
 * the driver URL, the caller's flow context, a server-specific deployment extractor and, when
 * present, STMT_CACHE entries keyed on deployment plus raw SQL hash. postProcess writes new
 * normalized results back into that cache. Reflective field handles, looked up once in the static
 * block, read the SQL text out of Oracle and Derby statement objects.
 */
package oracle.apmaas.agent.probe.jdbc.action;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfoCreator;
import oracle.apmaas.agent.instrumentation.handlers.JdbcInvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.agent.probe.jdbc.action.tomcat.TomcatJdbcDeploymentExtractor;
import oracle.apmaas.agent.probe.jdbc.action.was.WasJdbcDeploymentExtractor;
import oracle.apmaas.agent.probe.jdbc.action.weblogic.WeblogicJdbcDeploymentExtractor;
import oracle.apmaas.agent.probe.jdbc.system.JdbcConstants;
import oracle.apmaas.agent.probe.jdbc.system.JdbcUtils;
import oracle.apmaas.agent.probe.shared.action.DataReportingAction;
import oracle.apmaas.agent.probe.shared.action.GenericDeploymentExtractor;
import oracle.apmaas.agent.probe.shared.action.SharedProcessing;
import oracle.apmaas.agent.probe.shared.action.jboss.JbossDeploymentExtractor;
import oracle.apmaas.agent.probe.shared.system.Utils;
import oracle.apmaas.agent.probe.shared.system.extractor.ThreadContextExtractor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public abstract class JdbcAroundAction extends DataReportingAction implements JdbcConstants {
    /**
     * Reflective handles into Oracle and Derby driver internals, filled once by the static block;
     * each stays null if its lookup fails, and a null oracleStatementWrapperClass turns the Oracle
     * path of inspectStatementForSql off.
     */
    private static Class oracleStatementWrapperClass = null;
    private static Field innerStatementField = null;
    private static Field sqlObjectField = null;
    private static Field origSqlField = null;
    private static Field actualSqlField = null;
    private static Field batchSqlField = null;
    private static Class innerStatementClass = null;

    private static Class derbyEmbedStatement = null;
    private static Field derbyEmbedSqlText = null;

    /**
     * Shared by every subclass through getDummyInfoCreator and attached to each JdbcInvocationInfo
     * as its dummyCallerCreator.
     */
    private static InvocationInfoCreator dummyInfoCreator = null;

    /**
     * Defaults to false; when true, preProcess skips any call made with no flow context, that is,
     * a JDBC call with no instrumented caller.
     */
    public static DynamicPropertyBoolean ignoreTopLevelJdbc = new DynamicPropertyBoolean("oracle.apmaas.agent.jdbc.ignoreTopLevelJdbc", false);
    public static DynamicPropertyBoolean ignoreOpenCloseJdbc = new DynamicPropertyBoolean("oracle.apmaas.agent.jdbc.ignoreOpenClose", false);
    public static DynamicPropertyBoolean ignoreTopLevelOpenCloseJdbc = new DynamicPropertyBoolean("oracle.apmaas.agent.jdbc.ignoreTopLevelOpenClose", false);

    static {
        // Creates a background JDBC caller that carries over the deployment info of the given invocation
        dummyInfoCreator = new InvocationInfoCreator() {
            // Copies only the six deployment fields and a fixed operation name; the operation id,
            // SQL text and URL of the given invocation are not carried over.
            public InvocationInfo create(InvocationInfo info) {
                InvocationInfo dummyInfo = new InvocationInfo(OperationGenre.JDBC);
                dummyInfo.deploymentName = info.deploymentName;
                dummyInfo.deploymentFileName = info.deploymentFileName;
                dummyInfo.additionalDeploymentInfo = info.additionalDeploymentInfo;
                dummyInfo.deploymentType = info.deploymentType;
                dummyInfo.deploymentId = info.deploymentId;
                dummyInfo.deploymentIdKey = info.deploymentIdKey;
                dummyInfo.operationName = "Background JDBC";
                return dummyInfo;
            }
        };

        // Look up the oracle driver internals used to read the sql text of a statement
        try {
            // Class.forName throws when the driver is not on the classpath, so the catch below
            // handles that case and leaves every Oracle handle null.
            oracleStatementWrapperClass = Class.forName("oracle.jdbc.driver.OracleStatementWrapper");
            if (oracleStatementWrapperClass == null) {
                LOGGER.log(Level.FINE, "Could not detect presence of class oracle.jdbc.driver.OracleStatementWrapper, fallback sql text will not be available");
            } else {
                // Each lookup must succeed in order; a failure part way leaves the earlier handles
                // set and the later ones null, and the catch just logs it.
                innerStatementField = oracleStatementWrapperClass.getDeclaredField("statement");
                innerStatementField.setAccessible(true);
                innerStatementClass = Class.forName("oracle.jdbc.driver.OracleStatement");
                sqlObjectField = innerStatementClass.getDeclaredField("sqlObject");
                sqlObjectField.setAccessible(true);
                Class oracleSqlClass = Class.forName("oracle.jdbc.driver.OracleSql");
                origSqlField = oracleSqlClass.getDeclaredField("originalSql");
                origSqlField.setAccessible(true);
                actualSqlField = oracleSqlClass.getDeclaredField("actualSql");
                actualSqlField.setAccessible(true);
                // Batch items live on the inner statement, not on the OracleSql object, so this
                // handle is read straight from the unwrapped statement.
                batchSqlField = innerStatementClass.getDeclaredField("m_batchItems");
                batchSqlField.setAccessible(true);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.FINE, "Could not find fallback sql text fields/classes for oracle jdbc driver, no fallback sql text will be available " + e.getMessage());
        }

        // Look up the derby embedded statement sql text field
        try {
            derbyEmbedStatement = Class.forName("org.apache.derby.impl.jdbc.EmbedStatement");
            if (derbyEmbedStatement == null) {
                LOGGER.log(Level.FINE, "Could not detect presence of class org.apache.derby.impl.jdbc.EmbedPreparedStatement, fallback sql text may not be available");
            } else {
                // The Derby field is not made accessible here; inspectStatementForSql toggles
                // accessibility around each read instead.
                derbyEmbedSqlText = derbyEmbedStatement.getDeclaredField("SQLText");
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.FINE, "Could not find fallback sql text fields/classes for oracle jdbc driver, no fallback sql text will be available " + e.getMessage());
        }
    }

    @Override
    protected ProcessingMode getProcessingMode() {
        return ProcessingMode.Wire;
    }

    @Override
    public void preProcess(LocalHolder holder, APMActionState state) {
        // MysqlIO join points are let through even while JDBC actions are suspended, so they are
        // still processed inside another JDBC call.
        if (!"com.mysql.jdbc.MysqlIO".equals(holder.jp.getClassName()) && areActionExecutionsSuspended("JDBC_EXCLUSION"))
            return;

        // A null flow context means no instrumented caller is on this thread, so the call is top
        // level.
        if (HANDLER.readFlowContext(null) == null && ignoreTopLevelJdbc.value)
            return;

        try {
            super.preProcess(holder, state);
        }
        finally {
            // Suspending in finally, and only when a context was created, pairs this with the
            // resume in postProcess, which runs under the same state.context check; a call that
            // produced no context must not suspend, or nothing would resume it.
            if (state.context != null)
                suspendActionExecutions("JDBC_EXCLUSION");
        }
    }

    @Override
    public void postProcess(LocalHolder holder, APMActionState state, Throwable exception) {
        // With no context, preProcess either returned early or produced nothing, so there is
        // nothing to report and no suspension to undo.
        if (state.context != null) {
            // If cache is enabled and it is a prepared statement then all stuff has been set before super.postProcess() call.
            // Otherwise it's normalized query and we can extract sqlId just like we do for oracle preparedStatements
            try {
                SharedProcessing.InboundOutboundInfo info = (SharedProcessing.InboundOutboundInfo) state.context;
                JdbcInvocationInfo outboundInvInfo = (JdbcInvocationInfo) info.outboundInvInfo;
                String operationName = outboundInvInfo.operationName;
                // rawSqlHash is set only on a cache miss in createJdbcInvocationInfo, and
                // operationName stays null when a cache hit needed no discovery, so this block
                // runs just for newly seen SQL whose name was built.
                if (operationName != null && STMT_CACHE != null && outboundInvInfo.rawSqlHash != null) { // Cache is enabled
                    // An sqlId already set by a subclass is kept; otherwise calculateSqlID is
                    // asked, which returns null in this class.
                    outboundInvInfo.sqlId = (outboundInvInfo.sqlId == null) ? calculateSqlID(holder, state) : outboundInvInfo.sqlId;
                    ((JdbcInvocationInfo) info.inboundInvInfo).sqlId = outboundInvInfo.sqlId;
                    ((JdbcInvocationInfo) info.inboundInvInfo).isSqlNormal = outboundInvInfo.isSqlNormal;
                    // Falls back to the inbound operation id and truncated SQL when the outbound
                    // side lacks them, so the cached entry is as full as possible.
                    Object operationId = (outboundInvInfo.operationId == null) ? info.inboundInvInfo.operationId : outboundInvInfo.operationId;
                    String truncatedSql = outboundInvInfo.truncatedSql == null ? ((JdbcInvocationInfo) info.inboundInvInfo).truncatedSql : outboundInvInfo.truncatedSql;
                    // Key is deploymentName hash + additionalDeploymentInfo hash (0 when null) +
                    // raw SQL hash, added as ints; for hashes 10, 0 and 5 the key is 15. The array
                    // order must match the reads in createJdbcInvocationInfo: operationId,
                    // deploymentId, deploymentIdKey, truncatedSql, sqlId, isSqlNormal.
                    STMT_CACHE.cacheNormalizedSql(outboundInvInfo.deploymentName.hashCode() +
                            (outboundInvInfo.additionalDeploymentInfo != null ? outboundInvInfo.additionalDeploymentInfo.hashCode() : 0) +
                            outboundInvInfo.rawSqlHash,
                            new Object[] {operationId, outboundInvInfo.deploymentId, outboundInvInfo.deploymentIdKey, truncatedSql, outboundInvInfo.sqlId, outboundInvInfo.isSqlNormal});
                }
                super.postProcess(holder, state, exception);
                // Runs after super.postProcess so the inbound info holds its final operation id
                // before it is copied into the cache.
                updateCachedOperationId((JdbcInvocationInfo) info.inboundInvInfo);
            }
            finally {
                // Resumes even if caching or reporting throws, so one failed call does not silence
                // JDBC reporting for the rest of the thread's work.
                resumeActionExecutions("JDBC_EXCLUSION");
            }
        }
    }

    private void updateCachedOperationId(JdbcInvocationInfo inboundInvInfo) {
        // Only normalized SQL with an sqlId is updated, and deploymentName must be non-null
        // because its hashCode forms part of the key.
        if (inboundInvInfo.operationName != null && STMT_CACHE != null && inboundInvInfo.rawSqlHash != null && inboundInvInfo.isSqlNormal && inboundInvInfo.sqlId != null) {
            // For an executed prepared statement (e.g. executePrepStmt), update the operationId of the
            // cached normalized query that corresponds to it.
            Object[] cachedValue = (Object[]) STMT_CACHE.getNormalizedSql(inboundInvInfo.deploymentName.hashCode() +
                            (inboundInvInfo.additionalDeploymentInfo != null ? inboundInvInfo.additionalDeploymentInfo.hashCode() : 0) +
                            inboundInvInfo.rawSqlHash);
            // No entry, or an empty one, means there is no operation id slot to overwrite, so
            // nothing is stored.
            if (cachedValue == null || cachedValue.length < 1) return;

            if (inboundInvInfo.operationName.startsWith("executePrepStmt")) {
                // Slot 0 is the operationId read back by createJdbcInvocationInfo on the next
                // cache hit; the rest of the cached entry is kept as it was.
                cachedValue[0] = inboundInvInfo.operationId;
                STMT_CACHE.cacheNormalizedSql(inboundInvInfo.deploymentName.hashCode() +
                                (inboundInvInfo.additionalDeploymentInfo != null ? inboundInvInfo.additionalDeploymentInfo.hashCode() : 0) +
                                inboundInvInfo.rawSqlHash,
                        cachedValue);
            }
        }
    }

    // Returns null by default
    protected String calculateSqlID(LocalHolder holder, APMActionState state) {
        // With null, postProcess caches a null sqlId and updateCachedOperationId never runs for
        // the entry.
        return null;
    }

    // Returns null by default
    protected String normalize(String query) {
        // With null, preNormalize returns null and populateSqlStatement always takes the JdbcUtils
        // normalization path.
        return null;
    }

    public abstract String getUrlInternal(LocalHolder holder, APMActionState state);

    public Logger getLogger() {
        return LOGGER;
    }

    public EntryPoint getEntryPoint() {
        return EntryPoint.JDBC;
    }

    @Override
    protected InvocationHandler getHandler() {
        return HANDLER;
    }

    protected InvocationInfoCreator getDummyInfoCreator() {
        return dummyInfoCreator;
    }

    // This method attempts to extract a url for the current jdbc call.  Each jdbc
    // driver may define its own set of "illegal" calls that will blow up the call
    // to join point.  The general principle is if your code is "foreign" to the joinpoint,
    // do not call into it.
    public String getUrl(LocalHolder holder, APMActionState state) {
        // Stays null when the flag shows a getUrl call is already running, so a driver call made
        // from inside getUrlInternal gets no URL and createJdbcInvocationInfo drops it.
        String retval = null;
        final Boolean _invokedByNanoagent = invokedByNanoagent.get();
        if (_invokedByNanoagent == null || !_invokedByNanoagent) {
            invokedByNanoagent.set(Boolean.TRUE);
            try {
                retval = getUrlInternal(holder, state);
            }
            finally {
                // Reset in finally so an exception from getUrlInternal does not leave later calls
                // blocked.
                invokedByNanoagent.set(Boolean.FALSE);
            }
        }

        return retval;
    }

    // we need to set name and URL.  Name should be the operation name.  if the JDBC method queryToLog
    // is one that takes a query, the operation name is the operation plus the normalized sql
    // plus the jdbc url without parameters.
    //
    // connection and queue operations are named operation@url; any other operation is the name.
    protected InvocationInfo createJdbcInvocationInfo(LocalHolder holder, APMActionState state, String queryToLog, String operation) {

        // A null URL, including the re-entrant case in getUrl, means no invocation info is built
        // at all.
        String jdbcUrl = getUrl(holder, state);
        if (jdbcUrl == null) {
            getLogger().log(Level.FINEST, "Failed to obtain jdbcUrl.  Ignoring request.  " + operation + " " + holder + " " + state);
            return null;
        }

        final JdbcInvocationInfo invInfo = new JdbcInvocationInfo();
        invInfo.jdbcUrl = jdbcUrl;
        invInfo.joinPointClass = getJoinpointClass(holder);
        invInfo.dummyCallerCreator = getDummyInfoCreator();

        // Must run before the cache lookup below, which hashes deploymentName and
        // additionalDeploymentInfo into the key.
        extractDeploymentInfo(jdbcUrl, invInfo);

        // The full URL was already used for deployment extraction; only the stored copy is
        // shortened.
        invInfo.jdbcUrl = JdbcUtils.truncateJdbcString(invInfo.jdbcUrl, 24);

        String jdbcUrl_no_param = JdbcUtils.removeJdbcUrlParams(invInfo.jdbcUrl);

        if (queryToLog != null) {

            if (STMT_CACHE != null) {
                // Same key formula as postProcess, with queryToLog.hashCode() as the raw SQL hash.
                Object cachedValueObj = STMT_CACHE.getNormalizedSql(invInfo.deploymentName.hashCode() +
                        (invInfo.additionalDeploymentInfo != null ? invInfo.additionalDeploymentInfo.hashCode() : 0) + queryToLog.hashCode());
                Object[] cachedValue = null;

                // check for the hash collision problem
                if (cachedValueObj instanceof Object[]) {
                    cachedValue = (Object[]) cachedValueObj;
                } else {
                    LOGGER.log(Level.FINE, "suspect a hash collision for cached value:" + cachedValueObj);
                }

                if (cachedValue == null) {
                    // Recording the hash only on a miss is what tells postProcess to store the
                    // result.
                    invInfo.rawSqlHash = queryToLog.hashCode();
                } else {
                    invInfo.operationId = cachedValue[0];
                    invInfo.deploymentId = cachedValue[1];
                    invInfo.deploymentIdKey = cachedValue[2];
                    invInfo.truncatedSql = (String) cachedValue[3];
                    invInfo.sqlId = (String) cachedValue[4];
                    invInfo.isSqlNormal = (Boolean) cachedValue[5];
                }
            }

            // Called for its effect on invInfo; the returned caller is not used here.
            HANDLER.readFlowContext(invInfo);

            // Without an operation id, or when discovery is still needed, the name is built; the
            // allInstancesLog property forces the name to be built on every call. Otherwise
            // operationName stays null.
            if (invInfo.operationId == null || HANDLER.needsDiscovery(invInfo.operationId) || GlobalDefinitions.getProperty("oracle.apmaas.agent.allInstancesLog") != null) {
                // Truncate jdbc url once more in order to free up existing space for normalized sql
                jdbcUrl_no_param = JdbcUtils.truncateJdbcString(jdbcUrl_no_param, NUM_BYTES_TO_LEAVE);

                // A cache hit already supplied the truncated SQL, so only a miss needs the
                // statement inspected and normalized.
                if (invInfo.truncatedSql == null) {
                    populateSqlStatement(holder, state, invInfo, queryToLog);
                }
                // Passes URL and operation so the SQL is cut to fit alongside them in the
                // operation name.
                String normSql = JdbcUtils.truncateJdbcString(invInfo.truncatedSql, jdbcUrl_no_param, operation);
                normSql = "dbFetch".equals(operation) ? JdbcUtils.stripInnerFetch(normSql) : normSql;
                // For operation "select", normalized SQL "SELECT * FROM T" and URL "db" this
                // yields "select[SELECT * FROM T]db".
                invInfo.operationName = operation + "[" + normSql + "]" + jdbcUrl_no_param;
            }
        } else if ("createConnection".equals(operation)) {
            // The length passed is the prefix plus one for the "@" separator, 17 for
            // createConnection; isSQL is false because no statement is involved.
            jdbcUrl_no_param = JdbcUtils.truncateJdbcString(jdbcUrl_no_param, "createConnection".length() + 1);
            invInfo.operationName = operation + "@" + jdbcUrl_no_param;
            invInfo.isSQL = false;
        }
        else if ("closeConnection".equals(operation)) {
            jdbcUrl_no_param = JdbcUtils.truncateJdbcString(jdbcUrl_no_param, "closeConnection".length() + 1);
            invInfo.operationName = operation + "@" + jdbcUrl_no_param;
            invInfo.isSQL = false;
        }
        else if (operation != null && operation.startsWith("dequeue")) {
            // Any operation beginning with "dequeue" shares this branch and the length of the bare
            // prefix, whatever its full name.
            jdbcUrl_no_param = JdbcUtils.truncateJdbcString(jdbcUrl_no_param, "dequeue".length() + 1);
            invInfo.operationName = operation + "@" + jdbcUrl_no_param;
            invInfo.isSQL = false;
        }
        else if (operation != null && operation.startsWith("enqueue")) {
            jdbcUrl_no_param = JdbcUtils.truncateJdbcString(jdbcUrl_no_param, "enqueue".length() + 1);
            invInfo.operationName = operation + "@" + jdbcUrl_no_param;
            invInfo.isSQL = false;
        }
        else
            invInfo.operationName = operation;

        return invInfo;
    }

    private void extractDeploymentInfo(String jdbcUrl, JdbcInvocationInfo invInfo) {
        // Caller deployment data is copied first, so the server-specific extractors below run only
        // when the caller left deploymentName null.
        final InvocationInfo myCaller = extractDeployInfoFromCaller(invInfo);

        if (invInfo.deploymentName == null) {
            // The first matching server flag wins; the generic extractor covers any server none of
            // the flags match.
            if (PropertiesUtil.isWeblogic) {
                WeblogicJdbcDeploymentExtractor.extract(jdbcUrl, myCaller, invInfo);

            } else if (PropertiesUtil.isTomcat) {
                TomcatJdbcDeploymentExtractor.extract(invInfo);

            } else if (PropertiesUtil.isJboss) {
                JbossDeploymentExtractor.extract(invInfo);

            } else if (PropertiesUtil.isWebsphere) {
                WasJdbcDeploymentExtractor.extract(invInfo);
            } else if (PropertiesUtil.isJetty) {
                // On Jetty the extractor comes from the agent class loader, and is cast to
                // ThreadContextExtractor to read deployment data from the thread context.
                final ThreadContextExtractor te = (ThreadContextExtractor) AgentClassLoader.getExtractor();
                te.extractThreadContextDeploymentInfo(invInfo);

            } else {
                GenericDeploymentExtractor.extract(invInfo);
            }
        }
    }

    private InvocationInfo extractDeployInfoFromCaller(JdbcInvocationInfo invInfo) {
        // Try to extract deployment info from caller

        final InvocationInfo myCaller = HANDLER.readFlowContext(invInfo);
        if (myCaller != null) {
            // deploymentId and deploymentIdKey are not copied; on a cache hit they come from the
            // cached entry instead.
            invInfo.deploymentName = myCaller.deploymentName;
            invInfo.deploymentFileName = myCaller.deploymentFileName;
            invInfo.additionalDeploymentInfo = myCaller.additionalDeploymentInfo;
            invInfo.deploymentType = myCaller.deploymentType;
        }
        return myCaller;
    }

    protected void LogSQLNull(final String action){
        // An action missing from needLogSQLNullMap is unexpected, so a warning with call stack is
        // written on every occurrence.
        if (needLogSQLNullMap.get(action) == null){
            LOGGER.log(Level.WARNING, String.format("%s: is not expected.\n %s ", action, Utils.getCallStack()));
        } else {
            // At FINEST each known null-query observation is logged in full.
            if(LOGGER.isLoggable(Level.FINEST)){
                LOGGER.log(Level.FINEST, String.format("%s: query to log is null, such observations will be ignored.\n %s ", action, Utils.getCallStack()));
            } else {
                AtomicBoolean actionBoolean = needLogSQLNullMap.get(action);
                // compareAndSet makes the one-time warning fire for just one thread even under
                // concurrent calls; after that the flag stays false and later observations are
                // silent.
                if(actionBoolean.get() && actionBoolean.compareAndSet(true, false)){
                    LOGGER.log(Level.WARNING, String.format("This is a debug message.\n %s: query to log is null, this observation will be ignored.\n %s", action, Utils.getCallStack()));
                }
            }
        }
    }

    protected Object inspectStatementForSql(Object thiz, boolean batch) {
    	// Defaults to the original SQL text rather than the driver's rewritten SQL.
    	return inspectStatementForSql(thiz, batch, false);
    }

    // Extract the sql text of an oracle or derby statement via reflection.  Returns null if it
    // cannot be obtained.
    protected Object inspectStatementForSql(Object thiz, boolean batch, boolean sqlIDrequest) {
        Object originalSql = null;

        try {
            // When the Oracle wrapper class loaded, Derby is never consulted, even for a Derby
            // statement.
            if (oracleStatementWrapperClass != null) {

                final Object innerStatement = unwrapOracleStatement(thiz);

                // For a prepared batch the SQL is the single statement text; for a plain batch the
                // raw batch items object is returned, which is why the result is typed Object.
                if (batch && isPreparedStatement(innerStatement)) {
                    final Object sqlObject = sqlObjectField.get(innerStatement);
                    // sqlIDrequest picks the driver's actualSql over the originalSql the caller
                    // wrote.
                    if (sqlIDrequest) originalSql = actualSqlField.get(sqlObject);
                    else originalSql = origSqlField.get(sqlObject);
                }
                else if (batch)
                    originalSql = batchSqlField.get(innerStatement);
                else {
                    // If unwrapping gave null, this get throws for a null target and the catch
                    // below returns null.
                    final Object sqlObject = sqlObjectField.get(innerStatement);
                    if (sqlIDrequest) originalSql = actualSqlField.get(sqlObject);
                    else originalSql = origSqlField.get(sqlObject);
                }
            }
            else if (derbyEmbedSqlText != null) {
                // Locking on the shared Field keeps one thread from turning accessibility off
                // while another is reading.
                synchronized (derbyEmbedSqlText) {
                    derbyEmbedSqlText.setAccessible(true);
                    originalSql = derbyEmbedSqlText.get(thiz);
                    // Anything other than a String is discarded, so callers get a String or null
                    // from the Derby path.
                    originalSql = originalSql instanceof String ? originalSql : null;
                    derbyEmbedSqlText.setAccessible(false);
                }
            }

            if (originalSql == null) {
                LOGGER.log(Level.FINE, "Failed to obtain sql text via reflection.  Sql text will be null for statement of type:" + thiz.getClass().getName());
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.FINE, "Failed to obtain sql text via reflection.  Sql text will be null for statement of type:" + thiz.getClass().getName(), e);
        }

        return originalSql;
    }

    private Object unwrapOracleStatement(Object thiz) {
        Object innerStatement = null;
        try {

            // A wrapper yields the statement it holds; a raw OracleStatement is used as is;
            // anything else, or any reflective failure, gives null.
            if (oracleStatementWrapperClass != null && oracleStatementWrapperClass.isAssignableFrom(thiz.getClass())) {
                // retrieve the statement object from the wrapper
                innerStatement = innerStatementField.get(thiz);
            }
            else if (innerStatementClass.isAssignableFrom(thiz.getClass())) {
                // the object we got is a raw OracleStatement
                innerStatement = thiz;
            }
            else {
                LOGGER.log(Level.FINE, "Failed to obtain inner statement via reflection.  Sql text will be null for statement of type:" + thiz.getClass().getName());
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.FINE, "Failed to obtain inner statement via reflection.  Sql text will be null for statement of type:" + thiz.getClass().getName(), e);
        }
        return innerStatement;
    }

    protected boolean isOracleStatement(Object thiz) {
        // False whenever the Oracle wrapper class failed to load, even if the object is an Oracle
        // statement.
        return (oracleStatementWrapperClass != null && (oracleStatementWrapperClass.isAssignableFrom(thiz.getClass()) || (innerStatementClass != null && innerStatementClass.isAssignableFrom(thiz.getClass()))));
    }


    protected boolean isPreparedStatement(Object thiz) {

        final Object innerStatement = unwrapOracleStatement(thiz);
        // Tested on the unwrapped object, so a wrapper counts as prepared only when its inner
        // statement implements PreparedStatement; non-Oracle statements unwrap to null and give
        // false.
        return (innerStatement != null && innerStatement instanceof PreparedStatement);
    }

    private String preNormalize(String originalQueryToLog, LocalHolder holder, APMActionState state) {
        final Object thiz = getThis(holder, state);

        // Only Oracle statements go through the subclass normalize; for all others this returns
        // null.
        if (thiz != null && isOracleStatement(thiz)){
            return normalize(originalQueryToLog);
        }
        return null;
    }

    private void populateSqlStatement(LocalHolder holder, APMActionState state, JdbcInvocationInfo invInfo, String queryToLog) {
        final String preNormSql = preNormalize(queryToLog, holder, state);

        // If normalize("select * from t where id = :1") returns the same string, the query is
        // already normalized and is only truncated; any other result, null included, sends the raw
        // query through JdbcUtils normalization and marks it not normal.
        if (preNormSql != null && queryToLog.equals(preNormSql)) { // Normalized query is exactly the same as queryToLog: no need for further normalization
            invInfo.truncatedSql = JdbcUtils.truncateJdbcString(preNormSql, null, null);
            invInfo.isSqlNormal = true;
        } else {
            invInfo.truncatedSql = JdbcUtils.getNormalizedQuery(queryToLog, null, null);
            invInfo.isSqlNormal = false;
        }
    }
}
