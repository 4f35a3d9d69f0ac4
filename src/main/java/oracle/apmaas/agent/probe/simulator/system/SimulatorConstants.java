package oracle.apmaas.agent.probe.simulator.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

public interface SimulatorConstants {
    InvocationHandler HANDLER = AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.runtime.handler.BaseInvocationHandler");
}
