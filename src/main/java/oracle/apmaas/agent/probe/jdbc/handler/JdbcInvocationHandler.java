package oracle.apmaas.agent.probe.jdbc.handler;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.JdbcInvocationInfo;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * The runtime for JDBC observations. Each report line carries the operation's name, and the operation id
 * that the statement cache holds is the one of an earlier observation: every observation needs its name.
 * A statement run with no observation open on the thread runs inside the background caller that its
 * creator makes.
 */
public class JdbcInvocationHandler extends BaseInvocationHandler {

    private static final String BACKGROUND_CALLER = "BACKGROUND_CALLER";

    @Override
    public boolean needsDiscovery(Object operationId) {
        return true;
    }

    @Override
    public void handleOutboundStart(InvocationInfo info) {
        if (readFlowContext(null) == null && info instanceof JdbcInvocationInfo
            && ((JdbcInvocationInfo) info).dummyCallerCreator != null) {
            InvocationInfo caller = ((JdbcInvocationInfo) info).dummyCallerCreator.create(info);
            handleInboundStart(caller);
            info.put(BACKGROUND_CALLER, caller);
        }
        super.handleOutboundStart(info);
    }

    @Override
    public void handleOutboundEnd(InvocationInfo info) {
        super.handleOutboundEnd(info);
        InvocationInfo caller = (InvocationInfo) info.get(BACKGROUND_CALLER);
        if (caller != null) {
            info.put(BACKGROUND_CALLER, null);
            handleInboundEnd(caller);
        }
    }
}
