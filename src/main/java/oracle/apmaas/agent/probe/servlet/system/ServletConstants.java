package oracle.apmaas.agent.probe.servlet.system;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;

public interface ServletConstants {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.SERVLET);
}
