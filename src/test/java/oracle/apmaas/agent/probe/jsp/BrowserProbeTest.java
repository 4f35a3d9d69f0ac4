package oracle.apmaas.agent.probe.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;
import org.apache.coyote.AbstractProtocol;
import org.apache.coyote.http11.AbstractHttp11Processor;
import org.apache.tomcat.util.collections.SynchronizedStack;
import org.apache.tomcat.util.net.Nio2Channel;
import org.apache.tomcat.util.net.Nio2Endpoint;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.UndertowOptions;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.metrics.ObservationMetricCollector;
import oracle.apmaas.agent.probe.jsp.action.BaseFilterPopper;
import oracle.apmaas.agent.probe.jsp.action.application.ApplicationCommon;
import oracle.apmaas.agent.probe.jsp.action.application.PSActions;
import oracle.apmaas.agent.probe.jsp.action.jboss.JbossUndertowActions;
import oracle.apmaas.agent.probe.jsp.action.jboss.JbossUndertowJavascriptInjection;
import oracle.apmaas.agent.probe.jsp.action.tomcat.TomcatSendFileActions;
import oracle.apmaas.agent.probe.jsp.action.tomcat8.TomcatSendFileNio2Actions;
import oracle.apmaas.agent.probe.servlet.action.actions.ServletBase;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import weblogic.servlet.internal.FilterManager;
import weblogic.servlet.internal.ServletResponseImpl;
import weblogic.servlet.internal.ServletStubImpl;
import weblogic.servlet.internal.WebAppServletContext;

public class BrowserProbeTest {

    @Rule
    public ReportCapture reports = new ReportCapture();

    static final String HEAD = "<!DOCTYPE html><html><HEAD lang=\"en\"><title>Shop</title><header>items</header></head>";
    static final String PAGE = HEAD + "<body>items</body></html>";
    static final String P = "oracle.apmaas.agent.browser.";
    static final String[] SETTINGS = { "agentId", "shop-agent", "agentVersionKey", "v1", "collectorUrl", "http://127.0.0.1/c",
        "excludedUrls", ".*/private/.*", "excludedHeaders", "X-Test=skip.*" };
    static File docs;
    static Tomcat tomcat;
    static Server jetty;
    static Undertow undertow;
    static int tomcatPort, jettyPort, undertowPort;

    /** the application: a page through the writer, in pieces or byte by byte through the stream, or JSON */
    public static class Pages extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getPathInfo();
            resp.setContentType(path.equals("/data") ? "application/json" : path.endsWith(".txt") ? "text/plain" : "text/html;charset=UTF-8");
            byte[] page = (path.equals("/data") ? "{\"html\":\"" + HEAD + "\"}" : PAGE).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/split")) {
                resp.getOutputStream().write(page, 0, HEAD.length() - 4);
                resp.getOutputStream().write(page, HEAD.length() - 4, page.length - HEAD.length() + 4);
            } else if (path.equals("/bytes")) {
                for (byte b : page) {
                    resp.getOutputStream().write(b);
                }
            } else if (path.startsWith("/sendfile")) {
                // the page handed to Tomcat's sendfile, as an application may
                File file = new File(docs, "big.html");
                req.setAttribute("org.apache.tomcat.sendfile.filename", file.getCanonicalPath());
                req.setAttribute("org.apache.tomcat.sendfile.start", 0L);
                req.setAttribute("org.apache.tomcat.sendfile.end", file.length());
                resp.setContentLengthLong(file.length());
            } else if (path.endsWith("/stream") || path.equals("/data")) {
                resp.getOutputStream().write(page);
            } else {
                resp.getWriter().write(PAGE);
            }
        }
    }

    /** on Undertow, the page's flush of the output stream, woven with the browser action */
    public static class UndertowPages extends Pages {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            super.doGet(req, resp);
            ServletOutputStream out = resp.getOutputStream();
            new JbossUndertowActions.ServletOutputStreamFlushAction().process(new LocalHolder(out, Instrumentor.method(out.getClass(), "flush")));
            out.flush();
        }
    }

    /** plays the instrumentor: the servlet action woven around a filter's call */
    public static class Woven implements Filter {
        @Override
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            try {
                Instrumentor.around(new ServletBase.ServletAction(), new LocalHolder(this, Instrumentor.method(Filter.class, "doFilter"), req, resp, chain), () -> {
                    chain.doFilter(req, resp);
                    return null;
                });
            } catch (Throwable t) {
                throw new ServletException(t);
            }
        }
    }

    /** an application's class loader, not seeing the browser classes until the popper puts them in */
    static ClassLoader webappLoader() {
        return new ClassLoader(BrowserProbeTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null && name.startsWith("oracle.apmaas.browser.")) {
                        throw new ClassNotFoundException(name);
                    }
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }
        };
    }

    /** the agent's actions under a new application's loader, as the server's agent loads them */
    static ClassLoader agentLoader() {
        return new URLClassLoader(new URL[] { BaseFilterPopper.class.getProtectionDomain().getCodeSource().getLocation() }, webappLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null && name.startsWith("oracle.apmaas.agent.probe.jsp.action.")) {
                        c = findClass(name);
                    }
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    static <T> T action(ClassLoader agent, String name) throws ReflectiveOperationException {
        return (T) agent.loadClass("oracle.apmaas.agent.probe.jsp.action." + name).getDeclaredConstructor().newInstance();
    }

    /** the channel Tomcat's NIO2 endpoint sends with, its sendfile writes woven with the browser action */
    static class WovenChannel extends Nio2Channel {
        WovenChannel() {
            super(new Nio2Endpoint.NioBufferHandler(8192, 8192, false));
        }

        @Override
        public <A> void write(ByteBuffer src, long timeout, TimeUnit unit, A data, CompletionHandler<Integer, ? super A> handler) {
            if (data instanceof Nio2Endpoint.SendfileData) {
                injecting = true;
                new TomcatSendFileNio2Actions.ProcessNio2SendFileAction().process(
                    new LocalHolder(this, Instrumentor.method(Nio2Channel.class, "write"), src, timeout, unit, data, handler));
                injecting = false;
            }
            super.write(src, timeout, unit, data, handler);
        }

        /** while counting (from 0), the client goes after the first part of the injected head is sent */
        static final AtomicInteger headWrites = new AtomicInteger(-1);
        boolean injecting;

        @Override
        public Future<Integer> write(ByteBuffer src) {
            if (!injecting || headWrites.get() < 0) {
                return super.write(src);
            }
            int limit = src.limit();
            try {
                if (headWrites.incrementAndGet() > 1) {
                    close();
                    throw new IOException("Connection reset by peer");
                }
                src.limit(src.position() + 10);
                return CompletableFuture.completedFuture(super.write(src).get());
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            } finally {
                src.limit(limit);
            }
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.setProperty(P + SETTINGS[i], SETTINGS[i + 1]);
        }
        docs = Files.createTempDirectory("docs").toFile();
        Files.write(new File(docs, "page.html").toPath(), PAGE.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(docs, "big.html").toPath(), PAGE.replace("<body>items", "<body>" + new String(new char[20000]).replace('\0', 'x')).getBytes(StandardCharsets.UTF_8));

        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        Connector connector = new Connector("org.apache.coyote.http11.Http11Nio2Protocol");
        connector.setPort(0);
        connector.setAttribute("address", "127.0.0.1");
        connector.setAttribute("useCaches", "true");
        tomcat.getService().addConnector(connector);
        tomcat.setConnector(connector);
        ClassLoader tomcatAgent = agentLoader();
        APMStatelessAction filterAdd = action(tomcatAgent, "tomcat8.TomcatFilterActions$JspFilterAddAction");
        APMStatelessAction realResponse = action(tomcatAgent, "tomcat8.TomcatFilterActions$RealResponseAction");
        StandardContext context = new StandardContext() {
            @Override
            public boolean filterStart() {
                filterAdd.process(new LocalHolder(this, Instrumentor.method(StandardContext.class, "filterStart")));
                return super.filterStart();
            }
        };
        context.setName("/shop");
        context.setPath("/shop");
        context.setDocBase(docs.getPath());
        context.addLifecycleListener(new Tomcat.FixContextListener());
        context.setParentClassLoader(tomcatAgent.getParent());
        tomcat.getHost().addChild(context);
        context.setClearReferencesObjectStreamClassCaches(false);
        context.addMimeMapping("html", "text/html");
        Tomcat.addServlet(context, "pages", new Pages());
        context.addServletMapping("/app/*", "pages");
        Wrapper files = Tomcat.addServlet(context, "default", new DefaultServlet());
        files.addInitParameter("sendfileSize", "1");
        context.addServletMapping("/", "default");
        context.addServletContainerInitializer((types, app) -> app.addFilter("woven", new Woven()).addMappingForUrlPatterns(null, false, "/*"), null);
        context.getPipeline().addValve(new ValveBase() {
            @Override
            public void invoke(Request request, Response response) throws IOException, ServletException {
                // the request enters the application's valve, woven with the action handing over the server's response
                realResponse.process(new LocalHolder(getNext(), Instrumentor.method(getNext().getClass(), "invoke"), request, response));
                getNext().invoke(request, response);
                // the processor's response preparation, woven with the sendfile action, follows the application
                new TomcatSendFileActions.PrepareSendFileAction().process(new LocalHolder(response.getCoyoteResponse().getHook(),
                    Instrumentor.method(AbstractHttp11Processor.class, "prepareResponse")));
            }
        });
        tomcat.start();
        Object endpoint = field(AbstractProtocol.class, "endpoint").get(connector.getProtocolHandler());
        @SuppressWarnings("unchecked")
        SynchronizedStack<Nio2Channel> channels = (SynchronizedStack<Nio2Channel>) field(Nio2Endpoint.class, "nioChannels").get(endpoint);
        for (int i = 0; i < 20; i++) {
            channels.push(new WovenChannel());
        }
        tomcatPort = connector.getLocalPort();

        jetty = new Server();
        ServerConnector jettyConnector = new ServerConnector(jetty);
        jettyConnector.setHost("127.0.0.1");
        jetty.addConnector(jettyConnector);
        ClassLoader jettyAgent = agentLoader();
        APMStatelessAction jettyFilterAdd = action(jettyAgent, "jetty.JettyFilterActions$JspFilterAddAction");
        ServletContextHandler shop = new ServletContextHandler(ServletContextHandler.SESSIONS) {
            @Override
            protected void startContext() throws Exception {
                jettyFilterAdd.process(new LocalHolder(this, Instrumentor.method(ServletContextHandler.class, "startContext")));
                super.startContext();
            }
        };
        shop.setClassLoader(jettyAgent.getParent());
        shop.setContextPath("/shop");
        shop.setResourceBase(docs.getPath());
        shop.addServlet(Pages.class, "/app/*");
        shop.addServlet(org.eclipse.jetty.servlet.DefaultServlet.class, "/");
        jetty.setHandler(shop);
        jetty.start();
        jettyPort = jettyConnector.getLocalPort();

        DeploymentManager deployment = Servlets.defaultContainer().addDeployment(Servlets.deployment()
            .setClassLoader(BrowserProbeTest.class.getClassLoader()).setContextPath("/shop").setDeploymentName("shop")
            .addServlet(Servlets.servlet("pages", UndertowPages.class).addMapping("/app/*")));
        deployment.deploy();
        // the listener passes the path on undecoded (JBoss's decode-url="false")
        undertow = Undertow.builder().addHttpListener(0, "127.0.0.1").setServerOption(UndertowOptions.DECODE_URL, false).setHandler(Handlers.path().addPrefixPath("/shop", deployment.start())).build();
        undertow.start();
        undertowPort = ((InetSocketAddress) undertow.getListenerInfo().get(0).getAddress()).getPort();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        tomcat.stop();
        jetty.stop();
        undertow.stop();
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.clearProperty(P + SETTINGS[i]);
        }
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static HttpURLConnection get(int port, String path, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    static String body(HttpURLConnection connection) throws IOException {
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** the script put in just after the head end tag, the page being otherwise untouched */
    static String script(String page, String original) {
        int at = original.indexOf("</head>") + 7;
        assertTrue(page, page.startsWith(original.substring(0, at) + "<script>"));
        String rest = original.substring(at);
        assertTrue(page, page.endsWith(rest));
        String script = page.substring(at, page.length() - rest.length());
        assertTrue(script, script.matches("(<script>window\\.apmrum=window\\.apmrum\\|\\|\\{\\};[^<]*</script>){2}"));
        assertTrue(script, script.contains("apmrum.agentId='shop-agent';apmrum.agentVersionKey='v1';apmrum.collectorUrl='http://127.0.0.1/c';"));
        return script;
    }

    /** the correlation cookie the response sets, without its attributes */
    static String cookie(HttpURLConnection connection) {
        for (String cookie : connection.getHeaderFields().getOrDefault("Set-Cookie", java.util.Collections.emptyList())) {
            if (cookie.startsWith("apmCorrPage=")) {
                return cookie.split(";")[0];
            }
        }
        return null;
    }

    static String script(HttpURLConnection connection) throws IOException {
        return script(body(connection), PAGE);
    }

    @Test
    public void tomcatPageGetsTheScriptNamingItsOperation() throws Exception {
        HttpURLConnection page = get(tomcatPort, "/shop/app/page");
        String script = script(page);
        String id = ReportCapture.field(reports.single("operation=/shop/app/page "), "id");
        assertEquals(id, page.getHeaderField("X-ORACLE-APMCS-REQUEST-ID"));
        assertTrue(script, script.contains("apmrum.operationId='" + id + "';apmrum.statusCode=200;"));
        assertTrue(script, script.matches(".*apmrum.sessionId='[0-9A-F]+'.*"));
    }

    @Test
    public void jettyPageAndStaticFileGetTheScript() throws Exception {
        assertTrue(script(get(jettyPort, "/shop/app/page")).contains("apmrum.operationId=null;"));
        HttpURLConnection file = get(jettyPort, "/shop/page.html");
        String body = body(file);
        script(body, PAGE);
        assertEquals(body.getBytes(StandardCharsets.UTF_8).length, file.getContentLengthLong());
    }

    @Test
    public void undertowPageGetsTheScriptWhenItsStreamIsFlushed() throws Exception {
        script(get(undertowPort, "/shop/app/stream"));
        assertEquals("{\"html\":\"" + HEAD + "\"}", body(get(undertowPort, "/shop/app/data")));
        assertEquals(PAGE, body(get(undertowPort, "/shop/app/private/stream")));
    }

    @Test
    public void webLogicApplicationGetsTheFilterAndItsPagesTheScript() throws Throwable {
        ClassLoader agent = agentLoader();
        ClassLoader app = agent.getParent();
        WebAppServletContext context = new WebAppServletContext("shopApp", "shop", "Shop", app);
        Instrumentor.around(action(agent, "WeblogicFilterActions$JspFilterAddAction"), new LocalHolder(context, null), () -> null);
        assertTrue(context.getFilterManager().isFilterRegistered(BaseFilterPopper.JSP_FILTER_NAME));

        String script = script(serve(context, app), PAGE);
        assertTrue(script, script.contains("apmrum.sessionId='s1';apmrum.operationId=null;apmrum.statusCode=200;"));

        // a filter of the application registered later, then the jsp filter placed last again
        FilterManager filters = context.getFilterManager();
        Method register = FilterManager.class.getDeclaredMethod("registerFilter", String.class, String.class, String[].class,
            String[].class, Map.class, String[].class);
        register.setAccessible(true);
        register.invoke(filters, "own", OwnPage.class.getName(), null, new String[] { "*" }, null, null);
        script(serve(context, app), PAGE);
        BrowserProbeTest.<APMStatelessAction>action(agent, "WeblogicFilterActions$JspFilterArrangeAction").process(new LocalHolder(filters, null));
        assertEquals(PAGE, serve(context, app));
    }

    /** an application's filter answering with its own page */
    public static class OwnPage implements Filter {
        @Override
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException {
            resp.setContentType("text/html");
            resp.getWriter().write(PAGE);
        }
    }

    /** the body WebLogic sends for a request to the page */
    static String serve(WebAppServletContext context, ClassLoader app) throws Exception {
        return serve(context, app, "/shop/app/page");
    }

    static String serve(WebAppServletContext context, ClassLoader app, String uri) throws Exception {
        HttpServletRequest request = request(app, uri);
        ByteArrayOutputStream connection = new ByteArrayOutputStream();
        ServletResponseImpl response = new ServletResponseImpl(connection);
        context.getFilterManager().getFilterChain(new ServletStubImpl(Pages.class.getName(), new Pages()), "/app/page", "pages", response)
            .doFilter(request, response);
        response.flushBuffer();
        String sent = connection.toString("UTF-8");
        return sent.substring(sent.indexOf("\r\n\r\n") + 4);
    }

    /** a request of the shop's page at this URI */
    static HttpServletRequest request(ClassLoader app, String uri) {
        return (HttpServletRequest) Proxy.newProxyInstance(app, new Class<?>[] { HttpServletRequest.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                case "getRequestURI":
                    return uri;
                case "getContextPath":
                    return "/shop";
                case "getPathInfo":
                    return "/page";
                case "getMethod":
                    return "GET";
                case "getSession":
                    return Proxy.newProxyInstance(app, new Class<?>[] { HttpSession.class }, (p, m, a) -> "s1");
                default:
                    return null;
                }
            });
    }

    @Test
    public void nonHtmlExcludedUrlAndExcludedRequestPassUntouched() throws Exception {
        assertEquals("{\"html\":\"" + HEAD + "\"}", body(get(jettyPort, "/shop/app/data")));
        assertEquals("{\"html\":\"" + HEAD + "\"}", body(get(tomcatPort, "/shop/app/data")));
        assertEquals(PAGE, body(get(tomcatPort, "/shop/app/private/page")));
        assertEquals(PAGE, body(get(jettyPort, "/shop/app/page", "X-Test", "skip me")));
        script(get(jettyPort, "/shop/app/page", "X-Test", "keep me"));
        System.setProperty(P + "enabled", "false");
        try {
            assertEquals(PAGE, body(get(tomcatPort, "/shop/app/page")));
        } finally {
            System.clearProperty(P + "enabled");
        }
    }

    @Test
    public void headTagSplitAcrossWritesOrWrittenByteByByteIsFound() throws Exception {
        script(get(tomcatPort, "/shop/app/split"));
        script(get(jettyPort, "/shop/app/split"));
        script(get(tomcatPort, "/shop/app/bytes"));
    }

    @Test
    public void correlationCookieNamesTheOperationWhenAsked() throws Exception {
        assertNull(cookie(get(tomcatPort, "/shop/app/page", "Accept", "text/html")));
        System.setProperty(P + "injectionType", "correlation");
        try {
            HttpURLConnection page = get(tomcatPort, "/shop/app/page", "Accept", "text/html,*/*;q=0.8");
            String id = ReportCapture.field(reports.single("operation=/shop/app/page ", "id=" + page.getHeaderField("X-ORACLE-APMCS-REQUEST-ID")), "id");
            assertEquals("apmCorrPage=" + id + "|shop-agent|v1", cookie(page));
            assertTrue(script(page).contains("apmrum.operationId='" + id + "'"));
            assertNull(cookie(get(tomcatPort, "/shop/app/page", "Accept", "application/json")));
        } finally {
            System.clearProperty(P + "injectionType");
        }
    }

    @Test
    public void tomcatStaticFileSentWithNio2SendfileGetsTheScriptOnce() throws Exception {
        String original = new String(Files.readAllBytes(new File(docs, "big.html").toPath()), StandardCharsets.UTF_8);
        HttpURLConnection file = get(tomcatPort, "/shop/big.html");
        String body = body(file);
        assertEquals(body.length(), file.getContentLengthLong());
        script(body, original);
    }

    @Test
    public void applicationSendfileGetsTheScriptOnlyInHtmlAndGivesUpWhenTheClientGoes() throws Exception {
        String original = new String(Files.readAllBytes(new File(docs, "big.html").toPath()), StandardCharsets.UTF_8);
        script(body(get(tomcatPort, "/shop/app/sendfile")), original);
        assertEquals(original, body(get(tomcatPort, "/shop/app/sendfile.txt")));
        long injected = ObservationMetricCollector.browserInjectedCount.get();
        WovenChannel.headWrites.set(0);
        try {
            HttpURLConnection file = get(tomcatPort, "/shop/app/sendfile");
            try {
                body(file);
            } catch (IOException gone) {
                // the client sees the connection end
            }
            Thread.sleep(500);
            assertEquals(2, WovenChannel.headWrites.get());
            assertEquals(injected, ObservationMetricCollector.browserInjectedCount.get());
        } finally {
            WovenChannel.headWrites.set(-1);
        }
    }

    @Test
    public void pathWithAStrayPercentIsNotExcludedAndGetsTheScript() throws Throwable {
        script(get(undertowPort, "/shop/app/100%/stream"));
        ClassLoader agent = agentLoader();
        WebAppServletContext context = new WebAppServletContext("shopApp", "shop", "Shop", agent.getParent());
        Instrumentor.around(action(agent, "WeblogicFilterActions$JspFilterAddAction"), new LocalHolder(context, null), () -> null);
        script(serve(context, agent.getParent(), "/shop/app/100%"), PAGE);
        HttpServletRequest request = request(getClass().getClassLoader(), "/shop/app/100%");
        assertFalse(JbossUndertowJavascriptInjection.isRequestUrlExcluded(request));
        assertFalse(ApplicationCommon.isRequestUrlExcluded(request));
    }

    @Test
    public void peopleSoftInjectionOnAThreadWithNoCaptureLeavesThePageAlone() throws Exception {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        Runnable inject = () -> new PSActions.DoInjectionAction().process(new LocalHolder(page, Instrumentor.method(ByteArrayOutputStream.class, "close")));
        inject.run();
        CompletableFuture.runAsync(inject).get();
        assertEquals(0, page.size());
    }

    @Test(expected = ClosedChannelException.class)
    public void nioSendfileTransferThatFailsKeepsItsFault() throws Throwable {
        try (FileChannel file = FileChannel.open(new File(docs, "page.html").toPath())) {
            WritableByteChannel gone = Channels.newChannel(new ByteArrayOutputStream());
            gone.close();
            Instrumentor.around(new TomcatSendFileActions.ProcessNioSendFileAction(),
                new LocalHolder(file, Instrumentor.method(FileChannel.class, "transferTo"), 0L, 10L, gone), () -> file.transferTo(0, 10, gone));
        }
    }
}
