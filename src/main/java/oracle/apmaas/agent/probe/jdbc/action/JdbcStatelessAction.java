/*
 * Base for stateless JDBC probe actions: it hands each subclass the shared LOGGER constant
 * inherited from JdbcConstants and tags every action with the JDBC entry point.
 */
package oracle.apmaas.agent.probe.jdbc.action;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.jdbc.system.JdbcConstants;

public abstract class JdbcStatelessAction extends APMStatelessAction implements JdbcConstants {

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    @Override
    public EntryPoint getEntryPoint() {
        return EntryPoint.JDBC;
    }
}
