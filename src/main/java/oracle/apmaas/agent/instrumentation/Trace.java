package oracle.apmaas.agent.instrumentation;

import java.util.Locale;
import java.util.logging.Logger;

/**
 * java.util.logging loggers of the agent, one per functional area and technology:
 * oracle.apmaas.agent.&lt;area&gt;[.&lt;technology&gt;].
 */
public class Trace {

    public enum FunctionalArea {
        ACTION, PROCESSING, RUNTIME
    }

    public enum Technology {
        AKKA, BROWSER, CUSTOM, EJB, HTTP, JAXRPC, JAXRS, JAXWS, JDBC, JMS, JSP, ORAWS, OSB, SERVLET, SIMULATOR, SOA, SPRING, STARTUP
    }

    public static Logger getLogger(FunctionalArea area) {
        return Logger.getLogger("oracle.apmaas.agent." + area.name().toLowerCase(Locale.ENGLISH));
    }

    public static Logger getLogger(FunctionalArea area, Technology technology) {
        return Logger.getLogger("oracle.apmaas.agent." + area.name().toLowerCase(Locale.ENGLISH) + "."
            + technology.name().toLowerCase(Locale.ENGLISH));
    }
}
