package oracle.apmaas.agent.probe.oraws.system;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

public interface OraWsConstants {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.ORAWS);

    InvocationHandler HANDLER = AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.runtime.handler.BaseInvocationHandler");

    /** the outbound call the current thread's Oracle web services client is making */
    ThreadLocal<OraWsInvocationInfo> invocationInfoThreadLocal = new ThreadLocal<OraWsInvocationInfo>();
}
