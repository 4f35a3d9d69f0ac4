package oracle.apmaas.agent.probe.jdbc.handler;

import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * The runtime for JDBC observations. Each report line carries the operation's name, and the operation id
 * that the statement cache holds is the one of an earlier observation: every observation needs its name.
 */
public class JdbcInvocationHandler extends BaseInvocationHandler {

    @Override
    public boolean needsDiscovery(Object operationId) {
        return true;
    }
}
