package oracle.apmaas.agent.probe.akka.system;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

public interface AkkaHttpConstants {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.AKKA);

    IAkkaHttpHandler HANDLER_2 = (IAkkaHttpHandler) AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.probe.akka.handler.AkkaHttpInvocationHandler");

    /** the request the current thread serves, handed from the request action to the response and exception actions */
    ThreadLocal<AkkaHttpInvocationInfo> INVOCATIONINFO_THREADLOCAL = new ThreadLocal<AkkaHttpInvocationInfo>();
}
