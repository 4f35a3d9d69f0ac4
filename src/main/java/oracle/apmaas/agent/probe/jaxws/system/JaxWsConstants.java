package oracle.apmaas.agent.probe.jaxws.system;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

public interface JaxWsConstants {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.JAXWS);

    InvocationHandler HANDLER = AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.runtime.handler.BaseInvocationHandler");

    /** the JAX-WS service call the current thread serves */
    ThreadLocal<InvocationInfo> invocationInfoLocal = new ThreadLocal<InvocationInfo>();
}
