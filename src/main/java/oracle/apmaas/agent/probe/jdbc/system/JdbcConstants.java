package oracle.apmaas.agent.probe.jdbc.system;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

public interface JdbcConstants {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.JDBC);

    InvocationHandler HANDLER = AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.probe.jdbc.handler.JdbcInvocationHandler");

    /** room kept for the operation and the SQL when the JDBC URL is cut to fit an operation name */
    int NUM_BYTES_TO_LEAVE = 512;

    /** SQL text by statement, and what is known of each normalized SQL (operation id, deployment ids, SQL, SQL id) */
    JdbcUtils.SqlCache STMT_CACHE = new JdbcUtils.SqlCache(10000);

    /** set while the agent itself calls into the driver (to find a URL) */
    ThreadLocal<Boolean> invokedByNanoagent = new ThreadLocal<Boolean>();

    /** actions for which a missing SQL text is a known case, warned about once only */
    Map<String, AtomicBoolean> needLogSQLNullMap = Collections.unmodifiableMap(new HashMap<String, AtomicBoolean>() {
        {
            put("executePrepStmt", new AtomicBoolean(true));
            put("executePrepStmtBatch", new AtomicBoolean(true));
            put("executeBatch", new AtomicBoolean(true));
            put("dbFetch", new AtomicBoolean(true));
        }
    });
}
