package oracle.apmaas.agent.probe.ejb.system.weblogic;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.probe.ejb.system.EjbConstants;

public interface EjbWlsConstants extends EjbConstants {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.EJB);

    InvocationHandler HANDLER =
        AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.probe.ejb.handlers.weblogic.EjbWlsInvocationHandler");
}
