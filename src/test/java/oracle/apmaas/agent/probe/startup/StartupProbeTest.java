package oracle.apmaas.agent.probe.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.probe.servlet.action.actions.ServletBase;
import oracle.apmaas.agent.probe.startup.action.JbossStartupAction;
import oracle.apmaas.agent.probe.startup.action.JettyExtractor;
import oracle.apmaas.agent.probe.startup.action.JettyStartupAction;
import oracle.apmaas.agent.probe.startup.system.JbossStartupInfo;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class StartupProbeTest {

    @Rule
    public ReportCapture reports = new ReportCapture();

    /**
     * plays the instrumentor: the startup action woven around AbstractHandler.setServer(Server), which
     * Server.doStart calls on the server's error handler with the starting server
     */
    public static class WovenErrorHandler extends ErrorHandler {
        @Override
        public void setServer(Server server) {
            LocalHolder holder = new LocalHolder(this, Instrumentor.method(AbstractHandler.class, "setServer"), server);
            run(new JettyStartupAction.JettyServerDoStartAction(), holder, () -> {
                super.setServer(server);
                return null;
            });
        }
    }

    /** the web application's servlet, woven with the servlet action around service */
    public static class Items extends HttpServlet {
        @Override
        public void service(ServletRequest req, ServletResponse resp) {
            LocalHolder holder = new LocalHolder(this, Instrumentor.method(Servlet.class, "service"), req, resp);
            run(new ServletBase.ServletAction(), holder, () -> {
                super.service(req, resp);
                return null;
            });
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            resp.getWriter().write("items");
        }
    }

    static void run(APMAroundAction action, LocalHolder holder, Callable<Object> body) {
        try {
            Instrumentor.around(action, holder, body);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** the JBoss JMX service: the action reads its MBean server when it starts */
    public static class MBeanServerService {
        final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

        public void start() {
        }
    }

    @Before
    @After
    public void noServerRecordedYet() throws Exception {
        Field initialized = JettyStartupAction.JettyServerDoStartAction.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        AgentClassLoader.setExtractor(null);
    }

    /** two free loopback ports, lowest first (the action reads the connectors' configured ports) */
    static int[] freePorts() throws IOException {
        try (ServerSocket a = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                ServerSocket b = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int[] ports = { a.getLocalPort(), b.getLocalPort() };
            Arrays.sort(ports);
            return ports;
        }
    }

    static Server server(int... ports) {
        Server server = new Server();
        for (int port : ports) {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            connector.setPort(port);
            server.addConnector(connector);
        }
        return server;
    }

    /** a web archive with one page; Jetty unpacks it into a directory of its own */
    static File war() throws IOException {
        File war = new File(Files.createTempDirectory("webapps").toFile(), "shop.war");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("shop".getBytes());
        }
        return war;
    }

    @Test
    public void jettyStartRecordsTheServerOnceAndItsExtractorGivesTheWebApplication() throws Exception {
        int[] ports = freePorts();
        Server server = server(ports[0], ports[1]);
        WebAppContext shop = new WebAppContext(war().getPath(), "/shop");
        shop.addServlet(new ServletHolder(new Items()), "/*");
        server.setHandler(shop);
        server.addBean(new WovenErrorHandler());
        server.start();
        try {
            String jar = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName();
            String line = reports.single("startup ");
            assertEquals("startup server=Jetty version=" + Server.getVersion() + " http=127.0.0.1:" + ports[0] + ",127.0.0.1:" + ports[1]
                + " ssl=- ajp=-", line.substring(0, line.indexOf(" path=")));
            assertTrue(line, new File(ReportCapture.field(line, "path"), jar).isFile());

            // a request to the web application: its archive, not the directory Jetty serves it from
            HttpURLConnection items = (HttpURLConnection) new URL("http://127.0.0.1:" + ports[1] + "/shop/items").openConnection();
            assertEquals("items", new String(items.getInputStream().readAllBytes()));
            assertEquals("observation mode=Inbound genre=SERVLET operation=/shop/items deployment=shop file=shop.war info=/shop",
                reports.single("observation ").replaceAll(" id=.*", ""));

            // outside any web application: the jar Jetty runs from
            InvocationInfo info = new InvocationInfo();
            ((JettyExtractor) AgentClassLoader.getExtractor()).extractThreadContextDeploymentInfo(info);
            assertEquals(Arrays.asList("ROOT", jar, "/"), Arrays.asList(info.deploymentName, info.deploymentFileName, info.additionalDeploymentInfo));

            // started again: recorded once
            server.stop();
            server.start();
            assertEquals(1, reports.matching("startup ").size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void jettyHttpsConnectorsPortIsOnlySecure() throws Exception {
        int[] ports = freePorts();
        Server server = server(ports[0]);
        ServerConnector https = new ServerConnector(server, new SslContextFactory.Server());
        https.setHost("127.0.0.1");
        https.setPort(ports[1]);
        server.addConnector(https);
        server.addBean(new WovenErrorHandler());
        server.start();
        try {
            String line = reports.single("startup ");
            assertTrue(line, line.contains(" http=127.0.0.1:" + ports[0] + " ssl=127.0.0.1:" + ports[1] + " ajp=- "));
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverNotRunningRecordsNothing() throws Exception {
        Server server = server(freePorts());
        server.setErrorHandler(new WovenErrorHandler());
        assertEquals(Arrays.asList(), reports.lines());
        assertNull(AgentClassLoader.getExtractor());
    }

    @Test
    public void jbossJmxServiceStartCapturesItsMBeanServer() throws Throwable {
        JbossStartupInfo.mBeanServer = null;
        Instrumentor.around(new JbossStartupAction.JbossJMXServiceAction(), new MBeanServerService(), "start");
        assertSame(ManagementFactory.getPlatformMBeanServer(), JbossStartupInfo.mBeanServer);
    }
}
