package oracle.apmaas.agent.probe.servlet.system;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

public interface ServletConstants {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.SERVLET);

    InvocationHandler HANDLER_2 = AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.runtime.handler.BaseInvocationHandler");
    InvocationHandler HANDLER_4 = AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.runtime.handler.BaseInvocationHandler");

    /** the observation of the request the current thread serves (or the server's data for it, before it starts) */
    ThreadLocal<ServletInvocationInfo> invocationInfoLocal = new ThreadLocal<ServletInvocationInfo>();
    /** the request and response of the servlet call the current thread serves */
    ThreadLocal<ServletSavedInfo> servletSavedInfoLocal = new ThreadLocal<ServletSavedInfo>();

    /** packages of the servers' own filters and servlets, which do not start an observation */
    Set<String> excludedPackages = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "weblogic.servlet.internal", "org.apache.catalina.filters", "org.eclipse.jetty.servlets")));

    /** request and response headers (lower case) left out of the observation's details */
    Set<String> excludedHeaders = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "authorization", "proxy-authorization", "cookie", "set-cookie")));

    /** servlet class name to the framework it belongs to */
    Map<String, String> frameworkMap = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("javax.faces.webapp.FacesServlet", "JSF");
        put("org.apache.struts.action.ActionServlet", "STRUTS");
        put("org.glassfish.jersey.servlet.ServletContainer", "JERSEY");
        put("com.sun.jersey.spi.container.servlet.ServletContainer", "JERSEY");
        put("org.apache.cxf.transport.servlet.CXFServlet", "APACHE_CXF");
        put("org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher", "RESTEASY");
    }});

    /** framework to the genre of the requests it serves */
    Map<String, String> frameworkToGenreMap = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("JSF", "JSF");
        put("ADF_UI", "ADF_UI");
        put("STRUTS", "STRUTS");
        put("STRUTS2", "STRUTS2");
        put("LIFERAY", "LIFERAY");
        put("JERSEY", OperationGenre.JAXRS);
        put("APACHE_CXF", OperationGenre.JAXRS);
        put("RESTEASY", OperationGenre.JAXRS);
    }});
}
