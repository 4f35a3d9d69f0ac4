package oracle.apmaas.agent.probe.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.custom.action.CustomAction;
import oracle.apmaas.agent.probe.spring.action.SpringControllerAction;
import oracle.apmaas.agent.probe.spring.action.SpringHandlerAction;
import oracle.apmaas.agent.probe.spring.action.SpringServiceAction;
import oracle.apmaas.agent.probe.spring.system.SpringConstants;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.DiagnosticMonitor;

public class SpringCustomProbeTest {

    @Rule
    public ReportCapture reports = new ReportCapture();

    public static class Catalog {
        public String find(String item) {
            if (item.isEmpty()) {
                throw new IllegalStateException("empty");
            }
            return item;
        }

        public String list(int page, String filter) {
            return filter + page;
        }
    }

    private static CustomAction custom(String operationName, boolean discoverDeployment) {
        Map<String, String> attributes = new HashMap<String, String>();
        if (operationName != null) {
            attributes.put("operationName", operationName);
        }
        attributes.put("discoverDeployment", Boolean.toString(discoverDeployment));
        CustomAction action = new CustomAction();
        action.setDiagnosticMonitor(new DiagnosticMonitor("catalog", attributes));
        return action;
    }

    @Test
    public void springServiceWithoutCallerIsInbound() throws Throwable {
        Instrumentor.around(new SpringServiceAction(), new Catalog(), "find", "pen");
        reports.single("mode=Inbound", "genre=SPRING_SERVICE", "operation=Catalog.find",
            "deployment=" + Catalog.class.getName(), "caller=-");
    }

    @Test
    public void customOperationNameAndDeploymentFile() throws Throwable {
        Instrumentor.around(custom("{classFQN}.{method}({paramTypes})", true), new Catalog(), "list", 2, "a");
        String line = reports.single("mode=Inbound", "genre=CUSTOM",
            "operation=" + Catalog.class.getName() + ".list(int,String)");
        assertTrue(line, line.contains("file=" + Catalog.class.getResource("SpringCustomProbeTest$Catalog.class").getPath()));
    }

    @Test
    public void throwingCallEndsWithFault() throws Throwable {
        try {
            Instrumentor.around(custom(null, false), new Catalog(), "find", "");
            fail();
        } catch (IllegalStateException expected) {
        }
        reports.single("operation=Catalog.find", "fault=java.lang.IllegalStateException: empty");
    }

    public class Shop {
        public String buy(String item) throws Throwable {
            return (String) Instrumentor.around(new SpringServiceAction(), new Catalog(), "find", item);
        }
    }

    @Test
    public void springInsideCustomIsWireWithCallersDeployment() throws Throwable {
        Instrumentor.around(custom("{class}.{method}", true), new Shop(), "buy", "pen");
        String outer = reports.single("mode=Inbound", "operation=Shop.buy");
        String wire = reports.single("mode=Wire", "genre=SPRING_SERVICE", "operation=Catalog.find");
        assertEquals(Shop.class.getName(), ReportCapture.field(wire, "deployment"));
        assertEquals(ReportCapture.field(outer, "id"), ReportCapture.field(wire, "caller"));
        assertEquals(ReportCapture.field(outer, "file"), ReportCapture.field(wire, "file"));
    }

    @Test
    public void nothingRecordedWhileCallerHasOutboundCallOpen() throws Throwable {
        InvocationInfo inbound = new InvocationInfo("TEST");
        InvocationInfo outbound = new InvocationInfo("TEST");
        outbound.processingMode = oracle.apmaas.agent.instrumentation.handlers.ProcessingMode.Outbound;
        SpringConstants.HANDLER.handleInboundStart(inbound);
        SpringConstants.HANDLER.handleOutboundStart(outbound);
        Instrumentor.around(new SpringServiceAction(), new Catalog(), "find", "pen");
        Instrumentor.around(custom(null, false), new Catalog(), "find", "pen");
        SpringConstants.HANDLER.handleOutboundEnd(outbound);
        SpringConstants.HANDLER.handleInboundEnd(inbound);
        assertTrue(reports.lines().toString(), reports.matching("Catalog.find").isEmpty());
    }

    /** Spring's dispatcher, the handler method the handler action is woven around */
    public static class Dispatcher extends HttpServlet {
        public void doDispatch(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
            Instrumentor.around(new SpringControllerAction(), new Catalog(), "find", "pen");
            resp.setStatus(200);
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                Instrumentor.around(new SpringHandlerAction(), this, "doDispatch", req, resp);
            } catch (Throwable t) {
                throw new IOException(t);
            }
        }
    }

    @Test
    public void controllerTakesDeploymentFromSpringHandler() throws Exception {
        Server server = new Server();
        org.eclipse.jetty.server.ServerConnector connector = new org.eclipse.jetty.server.ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/shop");
        context.addServlet(new ServletHolder(new Dispatcher()), "/*");
        server.setHandler(context);
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/shop/items");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            assertEquals(200, connection.getResponseCode());
        } finally {
            server.stop();
        }
        reports.single("mode=Inbound", "genre=SPRING_CONTROLLER", "operation=Catalog.find", "deployment=shop", "info=/shop");
    }
}
