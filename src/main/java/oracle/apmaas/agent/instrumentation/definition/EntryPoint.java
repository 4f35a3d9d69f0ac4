package oracle.apmaas.agent.instrumentation.definition;

/**
 * The technologies through which the agent observes calls; each action names its own.
 */
public enum EntryPoint {
    AKKA_HTTP, APACHE_HTTP_CLIENT, CUSTOM, EJB, HTTP_CLIENT, JAXRPC_CLEANUP, JAXRS, JAXWS, JDBC, JDBC_FETCH, JMS, JSP,
    ORAWS, ORAWS_CLEANUP, OSB, SERVLET, SIMULATOR, SOA, SPRING, STARTUP
}
