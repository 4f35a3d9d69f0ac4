package oracle.apmaas.agent.probe.spring.system;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

public interface SpringConstants {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.SPRING);

    InvocationHandler HANDLER = AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.runtime.handler.BaseInvocationHandler");

    /** deployment info a Spring handler found for the request the current thread serves */
    ThreadLocal<InvocationInfo> INVOCATIONINFO_THREADLOCAL = new ThreadLocal<InvocationInfo>();
}
