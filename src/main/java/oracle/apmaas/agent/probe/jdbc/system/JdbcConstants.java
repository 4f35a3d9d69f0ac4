package oracle.apmaas.agent.probe.jdbc.system;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;

public interface JdbcConstants {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.JDBC);
}
