package oracle.apmaas.agent.probe.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.CoyoteAdapter;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.probe.servlet.action.accessors.HttpObjectsAccessor;
import oracle.apmaas.agent.probe.servlet.action.actions.AsyncServlet3;
import oracle.apmaas.agent.probe.servlet.action.actions.JettyServletPointcuts;
import oracle.apmaas.agent.probe.servlet.action.actions.ServletBase;
import oracle.apmaas.agent.probe.servlet.action.actions.TomcatServletPointcuts;
import oracle.apmaas.agent.probe.servlet.action.actions.WebLogicBase;
import oracle.apmaas.agent.probe.shared.runtime.extractor.GenericHttpExtractor;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import weblogic.servlet.internal.HttpConnectionHandler;

public class ServletProbeTest {

    @Rule
    public ReportCapture reports = new ReportCapture();

    static Tomcat tomcat;
    static Server jetty;
    static int tomcatPort;
    static int jettyPort;

    /** the application: its items, a missing one, a failure and an answer given later by another thread */
    public static class Shop extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            switch (req.getPathInfo()) {
            case "/missing":
                resp.sendError(404);
                return;
            case "/fail":
                throw new ServletException("out of stock");
            case "/async":
            case "/later":
                AsyncContext async = req.startAsync();
                // ServletRequest.startAsync() is woven with the async action, run on its return
                LocalHolder holder = new LocalHolder(req, Instrumentor.method(ServletRequest.class, "startAsync"));
                holder.ret = async;
                new AsyncServlet3.StartAsyncAction().process(holder);
                new Thread(() -> {
                    try {
                        Thread.sleep(150);
                        async.getResponse().getWriter().write("later");
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    async.complete();
                }).start();
                return;
            default:
                resp.getWriter().write("items");
            }
        }
    }

    /** plays the instrumentor: the servlet action woven around a filter's call (target null) or the servlet's */
    public static class Woven implements Filter {
        final Servlet servlet;

        Woven(Servlet servlet) {
            this.servlet = servlet;
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            LocalHolder holder = servlet != null ? new LocalHolder(servlet, Instrumentor.method(Servlet.class, "service"), req, resp)
                : new LocalHolder(this, Instrumentor.method(Filter.class, "doFilter"), req, resp, chain);
            call(new ServletBase.ServletAction(), holder, () -> {
                chain.doFilter(req, resp);
                return null;
            });
        }
    }

    static Object call(APMAroundAction action, LocalHolder holder, Callable<Object> body) throws IOException, ServletException {
        try {
            return Instrumentor.around(action, holder, body);
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new ServletException(t);
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        File base = Files.createTempDirectory("tomcat").toFile();
        File war = new File(base, "shop.war");
        war.mkdir();
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        tomcat.setPort(0);
        tomcat.getConnector().setAttribute("address", "127.0.0.1");
        Context context = tomcat.addContext("/shop", war.getPath());
        ((StandardContext) context).setClearReferencesObjectStreamClassCaches(false); // not open to it on this JDK
        Shop shop = new Shop();
        Tomcat.addServlet(context, "shop", shop).setAsyncSupported(true);
        context.addServletMapping("/*", "shop");
        for (Woven woven : new Woven[] { new Woven(null), new Woven(shop) }) {
            FilterDef def = new FilterDef();
            def.setFilterName(woven.servlet == null ? "outer" : "inner");
            def.setFilter(woven);
            def.setAsyncSupported("true");
            context.addFilterDef(def);
            FilterMap map = new FilterMap();
            map.setFilterName(def.getFilterName());
            map.addURLPattern("/*");
            context.addFilterMap(map);
        }
        tomcat.start();
        Connector connector = tomcat.getConnector();
        // the server's request mapping, woven with the Tomcat action
        connector.getProtocolHandler().setAdapter(new CoyoteAdapter(connector) {
            @Override
            protected boolean postParseRequest(org.apache.coyote.Request req, org.apache.catalina.connector.Request request,
                    org.apache.coyote.Response res, org.apache.catalina.connector.Response response) throws IOException, ServletException {
                LocalHolder holder = new LocalHolder(this, Instrumentor.method(CoyoteAdapter.class, "postParseRequest"), req, request, res, response);
                return (Boolean) call(new TomcatServletPointcuts.TomcatFwk404Action(), holder,
                    () -> super.postParseRequest(req, request, res, response));
            }
        });
        tomcatPort = connector.getLocalPort();

        jetty = new Server();
        ServerConnector jettyConnector = new ServerConnector(jetty);
        jettyConnector.setHost("127.0.0.1");
        jetty.addConnector(jettyConnector);
        ServletContextHandler shopContext = new ServletContextHandler();
        shopContext.setContextPath("/shop");
        Shop jettyShop = new Shop();
        ServletHolder servlet = new ServletHolder(jettyShop);
        servlet.setAsyncSupported(true);
        shopContext.addServlet(servlet, "/*");
        for (Woven woven : new Woven[] { new Woven(null), new Woven(jettyShop) }) {
            FilterHolder filter = new FilterHolder(woven);
            filter.setAsyncSupported(true);
            shopContext.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        }
        // the server's handler, woven with the Jetty action
        HandlerWrapper server = new HandlerWrapper() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
                LocalHolder holder = new LocalHolder(this, Instrumentor.method(HandlerWrapper.class, "handle"), target, baseRequest, req, resp);
                call(new JettyServletPointcuts.Jetty404Action(), holder, () -> {
                    if (target.equals("/meanwhile")) {
                        get(jettyPort, "/"); // handled on another thread while this one is
                    }
                    super.handle(target, baseRequest, req, resp);
                    return null;
                });
            }
        };
        server.setHandler(new HandlerList(shopContext, new DefaultHandler()));
        jetty.setHandler(server);
        jetty.start();
        jettyPort = jettyConnector.getLocalPort();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        tomcat.stop();
        jetty.stop();
    }

    static HttpURLConnection get(int port, String path, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        connection.getResponseCode();
        return connection;
    }

    /** the one report line with these parts, waiting for it a while */
    String line(String... parts) throws InterruptedException {
        for (int i = 0; i < 100 && reports.matching(parts).isEmpty(); i++) {
            Thread.sleep(50);
        }
        return reports.single(parts);
    }

    @Test
    public void tomcatRequestIsOneObservationNamedFromItsUrl() throws Exception {
        HttpURLConnection items = get(tomcatPort, "/shop/items;jsessionid=1?page=2");
        assertEquals(200, items.getResponseCode());
        String line = line("operation=/shop/items ");
        assertTrue(line, line.startsWith("observation mode=Inbound genre=SERVLET operation=/shop/items deployment=shop file=shop.war info=/shop "));
        assertEquals(ReportCapture.field(line, "id"), items.getHeaderField("X-ORACLE-APMCS-REQUEST-ID"));
        assertEquals(1, reports.lines().size());

        // a 404 of the application, and a request no application is deployed for
        assertEquals(404, get(tomcatPort, "/shop/missing").getResponseCode());
        line("operation=Not-Found deployment=shop", "fault=fault [HTTP 404]");
        assertEquals(404, get(tomcatPort, "/nowhere").getResponseCode());
        line("operation=Not-Found deployment=(no deployment) file=(no deployment) info=(no deployment)");
    }

    @Test
    public void jettyRequestIsOneObservationNamedFromItsUrl() throws Exception {
        HttpURLConnection items = get(jettyPort, "/shop/items");
        assertEquals("items", new String(items.getInputStream().readAllBytes()));
        String line = line("operation=/shop/items ");
        assertTrue(line, line.startsWith("observation mode=Inbound genre=SERVLET operation=/shop/items deployment=shop file=shop info=/shop "));
        assertEquals(ReportCapture.field(line, "id"), items.getHeaderField("X-ORACLE-APMCS-REQUEST-ID"));
        assertEquals(1, reports.lines().size());

        assertEquals(404, get(jettyPort, "/nowhere").getResponseCode());
        line("operation=Not-Found deployment=(no deployment)");
    }

    @Test
    public void jettyNotFoundStaysNotFoundWhileAnotherRequestIsHandled() throws Exception {
        assertEquals(404, get(jettyPort, "/meanwhile").getResponseCode());
        line("operation=Not-Found deployment=(no deployment)");
    }

    @Test
    public void webLogicRequestNoApplicationIsDeployedForIsNotFound() throws Throwable {
        // the request WebLogic's connection handler could not map
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "/nowhere");
        LocalHolder holder = new LocalHolder(new HttpConnectionHandler(request), null);
        Instrumentor.around(new WebLogicBase.WebLogic404Action(), holder, () -> {
            Thread.sleep(30);
            return null;
        });
        String line = line("operation=Not-Found deployment=(no deployment)");
        assertTrue(line, Long.parseLong(ReportCapture.field(line, "duration").replace("ms", "")) >= 30);
    }

    @Test
    public void servlet25RequestReachesItsContextThroughItsSession() throws Exception {
        File war = new File(Files.createTempDirectory("webapps").toFile(), "shop.war");
        war.mkdir();
        ServletContextHandler shop = new ServletContextHandler();
        shop.setResourceBase(war.getPath());
        shop.setInitParameter("currency", "EUR");
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpSession.class }, (proxy, method, args) -> shop.getServletContext());
        // a servlet 2.5 container's request: it has a session, but no getServletContext()
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                if (method.getName().equals("getServletContext")) {
                    throw new AbstractMethodError(method.getName());
                }
                return session;
            });
        Field servlet30 = HttpObjectsAccessor.class.getDeclaredField("isServlet30");
        servlet30.setAccessible(true);
        servlet30.set(null, false);
        try {
            HttpObjectsAccessor accessor = new HttpObjectsAccessor(request, null);
            assertEquals("EUR", accessor.requestGetInitParameter("currency"));
            assertEquals("shop.war", accessor.getDeploymentFileName());
        } finally {
            servlet30.set(null, true);
        }
    }

    @Test
    public void propagationContextLinksTheCallerWhenEnabled() throws Exception {
        String context = "X-ORACLE-APMAAS-AGENT-CONTEXT";
        String responseContext = "X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT";
        boolean enabled = ServletBase.enablePropagation;
        try {
            ServletBase.enablePropagation = false;
            HttpURLConnection off = get(jettyPort, "/shop/off", context, "apm2;c0ffee");
            assertEquals("-", ReportCapture.field(line("operation=/shop/off "), "caller"));
            assertNull(off.getHeaderField(responseContext));

            ServletBase.enablePropagation = true;
            HttpURLConnection on = get(tomcatPort, "/shop/on", context, "apm2;c0ffee");
            String line = line("operation=/shop/on ");
            assertEquals("c0ffee", ReportCapture.field(line, "caller"));
            assertEquals("apmr;" + ReportCapture.field(line, "id"), on.getHeaderField(responseContext));

            // the V1 context wins, and a linked 404 keeps its name
            get(tomcatPort, "/shop/missing", context, "apm2;c0ffee", "X-ORACLE-APMAAS-OUTBOUND-CONTEXT", "apm1;beef");
            assertEquals("beef", ReportCapture.field(line("operation=/shop/missing "), "caller"));
        } finally {
            ServletBase.enablePropagation = enabled;
        }
    }

    @Test
    public void throwingServletEndsWithTheFault() throws Exception {
        assertEquals(500, get(tomcatPort, "/shop/fail").getResponseCode());
        line("operation=/shop/fail ", "fault=javax.servlet.ServletException: out of stock");
    }

    @Test
    public void asyncRequestEndsWhenItsContextCompletes() throws Exception {
        for (String url : new String[] { tomcatPort + "/shop/async", jettyPort + "/shop/later" }) {
            HttpURLConnection async = get(Integer.parseInt(url.substring(0, url.indexOf('/'))), url.substring(url.indexOf('/')));
            assertEquals("later", new String(async.getInputStream().readAllBytes()));
            String line = line("operation=" + url.substring(url.indexOf('/')) + " ");
            assertEquals(ReportCapture.field(line, "id"), async.getHeaderField("X-ORACLE-APMCS-REQUEST-ID"));
            assertTrue(line, Long.parseLong(ReportCapture.field(line, "duration").replace("ms", "")) >= 150);
        }
    }

    @Test
    public void registeredHttpExtractorServesTheServerElseTheGenericOne() throws Exception {
        AgentClassLoader.setExtractor(new GenericHttpExtractor() {
            @Override
            public void extractOperationName(Object request, InvocationInfo info) {
                info.operationName = "server:" + ((HttpServletRequest) request).getMethod();
            }
        });
        try {
            get(jettyPort, "/shop/items");
            line("operation=server:GET deployment=shop");
            AgentClassLoader.setExtractor(new Object());
            get(jettyPort, "/shop/items");
            line("operation=/shop/items deployment=shop");
        } finally {
            AgentClassLoader.setExtractor(null);
        }
    }
}
