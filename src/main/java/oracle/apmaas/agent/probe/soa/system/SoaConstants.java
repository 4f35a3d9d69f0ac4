package oracle.apmaas.agent.probe.soa.system;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

public interface SoaConstants {
    Logger ACTION_LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.SOA);

    /** step-by-step tracing of the SOA actions, only when -Doracle.apmaas.agent.soa.debug=true */
    Logger SOA_DEBUG = GlobalDefinitions.getBoolean("oracle.apmaas.agent.soa.debug", false)
            ? Logger.getLogger(ACTION_LOGGER.getName() + ".debug") : null;

    /** the actions observe SOA Suite 12 (the default) and later */
    boolean IS_SOA_12 = !GlobalDefinitions.getProperty("oracle.apmaas.agent.soa.version", "12").trim().startsWith("11");

    InvocationHandler SOA_HANDLER = AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.probe.soa.handler.SoaInvocationHandler");

    InvocationHandler EDN_HANDLER = AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.probe.soa.handler.EdnInvocationHandler");

    InvocationHandler MEDIATOR_PARALLEL_INBOUND_HANDLER =
            AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.probe.soa.handler.MediatorParallelInboundHandler");

    InvocationHandler MEDIATOR_PARALLEL_OUTBOUND_HANDLER =
            AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.probe.soa.handler.MediatorParallelOutboundHandler");
}
