package oracle.apmaas.agent.probe.jaxrs;

import static oracle.apmaas.agent.probe.jaxrs.JaxrsServerProbeTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.message.Exchange;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientRequest;
import org.glassfish.jersey.client.ClientResponse;
import org.glassfish.jersey.client.HttpUrlConnectorProvider;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.spi.AsyncConnectorCallback;
import org.glassfish.jersey.client.spi.Connector;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.internal.ClientInvocation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.jaxrs.action.jboss.Jaxrs2ClientAction;
import oracle.apmaas.agent.probe.jaxrs.action.jboss.JaxrsClientAction;
import oracle.apmaas.agent.probe.jaxrs.action.tomcat.TomcatJaxrsClientAction;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsConstants;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;

/**
 * The JAX-RS client actions around real RESTEasy, CXF and Jersey 2 clients (and Jersey 1's stand-ins) calling a
 * server on 127.0.0.1 that keeps the headers it got and answers with a response context.
 */
public class JaxrsClientProbeTest {

    @Rule
    public ReportCapture reports = new ReportCapture();

    private static Server server;
    private static String base;
    private static final Map<String, Map<String, String>> RECEIVED = new ConcurrentHashMap<String, Map<String, String>>();
    /** the RESTEasy clients' pool of one thread for asynchronous calls */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    public static class EchoServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (String name : Collections.list(req.getHeaderNames())) {
                headers.put(name, req.getHeader(name));
            }
            RECEIVED.put(req.getRequestURI(), headers);
            resp.setStatus(req.getRequestURI().endsWith("fail") ? 500 : 200);
            resp.setHeader("X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT", "apmr;beef");
            resp.getWriter().write("ok");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler(server, "/");
        context.addServlet(EchoServlet.class, "/*");
        server.start();
        base = "http://127.0.0.1:" + server.getURI().getPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** runs the call inside an inbound observation; returns that observation's id */
    static String inbound(Callable<?> call) throws Exception {
        InvocationInfo in = new InvocationInfo(OperationGenre.JAXRS);
        in.processingMode = ProcessingMode.Inbound;
        JaxrsConstants.HANDLER.handleInboundStart(in);
        try {
            call.call();
        } finally {
            JaxrsConstants.HANDLER.handleInboundEnd(in);
        }
        return in.operationId.toString();
    }

    /** the outbound line, linked to the caller (and to the callee when the action reads the response context), and the
     * contexts the server got */
    private String assertCalled(String path, String method, String caller, boolean callee) {
        String line = reports.single("mode=Outbound", "genre=JAXRS", "operation=" + base + path + "_" + method + " ",
            "target=127.0.0.1:" + server.getURI().getPort(), "caller=" + caller);
        assertEquals(callee ? "beef" : null, ReportCapture.field(line, "callee"));
        String id = ReportCapture.field(line, "id");
        // RESTEasy's ClientInvocation action sets the header to a list, which RESTEasy writes in brackets
        String brackets = path.startsWith("/resteasy2") || path.startsWith("/async") ? "[%s]" : "%s";
        assertEquals(String.format(brackets, "apm2;" + id), RECEIVED.get(path).get("X-ORACLE-APMAAS-AGENT-CONTEXT"));
        assertEquals(String.format(brackets, "apm1;" + id), RECEIVED.get(path).get("X-ORACLE-APMAAS-JAXRS-CONTEXT"));
        return line;
    }

    /** RESTEasy: the action around ClientInvocation.invoke() */
    static ClientInvocation resteasyInvocation(String url) {
        Client client = new ResteasyClientBuilder().asyncExecutor(POOL).build();
        return new ClientInvocation((ClientInvocation) client.target(url).request().build("GET")) {
            @Override
            public org.jboss.resteasy.client.jaxrs.internal.ClientResponse invoke() {
                return (org.jboss.resteasy.client.jaxrs.internal.ClientResponse) play(new Jaxrs2ClientAction.ClientHandleAroundAction(),
                    this, Instrumentor.method(ClientInvocation.class, "invoke"), new Object[0], () -> super.invoke());
            }
        };
    }

    /** CXF: the actions around WebClient.doChainedInvocation and doInvokeAsync */
    static WebClient cxfClient(String url) {
        WebClient configured = WebClient.create(url);
        return new WebClient(URI.create(url)) {
            {
                setConfiguration(WebClient.getConfig(configured));
            }

            @Override
            protected Response doChainedInvocation(String httpMethod, javax.ws.rs.core.MultivaluedMap<String, String> headers, Object body,
                    Class<?> requestClass, java.lang.reflect.Type inType, java.lang.annotation.Annotation[] inAnns, Class<?> respClass,
                    java.lang.reflect.Type outType, Exchange exchange, Map<String, Object> invContext) {
                return (Response) play(new TomcatJaxrsClientAction.ClientInvokeAction(), this,
                    Instrumentor.method(WebClient.class, "doChainedInvocation"), new Object[] { httpMethod, headers, body },
                    () -> super.doChainedInvocation(httpMethod, headers, body, requestClass, inType, inAnns, respClass, outType,
                        exchange, invContext));
            }
        };
    }

    /** Jersey 2: the action around the connector's apply(ClientRequest) */
    static Client jersey2Client() {
        return JerseyClientBuilder.createClient(new ClientConfig().connectorProvider((client, config) -> {
            Connector real = new HttpUrlConnectorProvider().getConnector(client, config);
            return new Connector() {
                @Override
                public ClientResponse apply(ClientRequest request) {
                    return (ClientResponse) play(new oracle.apmaas.agent.probe.jaxrs.action.weblogic.Jaxrs2ClientAction.ClientHandleAroundAction(),
                        real, Instrumentor.method(Connector.class, "apply"), new Object[] { request }, () -> real.apply(request));
                }

                @Override
                public Future<?> apply(ClientRequest request, AsyncConnectorCallback callback) {
                    return real.apply(request, callback);
                }

                @Override
                public String getName() {
                    return real.getName();
                }

                @Override
                public void close() {
                    real.close();
                }
            };
        }));
    }

    /** Jersey 1 on the stand-ins: the action around the client handler's handle(ClientRequest), which sends it */
    static com.sun.jersey.api.client.ClientResponse jersey1Call(com.sun.jersey.api.client.ClientRequest request) {
        return (com.sun.jersey.api.client.ClientResponse) play(new oracle.apmaas.agent.probe.jaxrs.action.weblogic.JaxrsClientAction.ClientHandleAroundAction(),
            null, Instrumentor.method(JaxrsClientProbeTest.class, "jersey1Call"), new Object[] { request }, () -> {
                HttpURLConnection c = (HttpURLConnection) request.getURI().toURL().openConnection();
                c.setRequestMethod(request.getMethod());
                for (Map.Entry<String, List<Object>> h : request.getHeaders().entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue().get(0).toString());
                }
                com.sun.jersey.api.client.ClientResponse response = new com.sun.jersey.api.client.ClientResponse(c.getResponseCode());
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    if (h.getKey() != null) {
                        response.getHeaders().put(h.getKey(), h.getValue());
                    }
                }
                return response;
            });
    }

    @Test
    public void resteasyClientInvocation() throws Exception {
        String caller = inbound(() -> resteasyInvocation(base + "/resteasy2").invoke());
        assertCalled("/resteasy2", "GET", caller, true);
    }

    @Test
    public void resteasyLegacyClientRequest() throws Exception {
        String caller = inbound(() -> new org.jboss.resteasy.client.ClientRequest(base + "/resteasy1") {
            @Override
            public org.jboss.resteasy.client.ClientResponse execute() throws Exception {
                return (org.jboss.resteasy.client.ClientResponse) play(new JaxrsClientAction.ClientHandleAroundAction(), this,
                    Instrumentor.method(org.jboss.resteasy.client.ClientRequest.class, "execute"), new Object[0], () -> super.execute());
            }
        }.get());
        assertCalled("/resteasy1", "GET", caller, true);
    }

    @Test
    public void cxfWebClient() throws Exception {
        String caller = inbound(() -> cxfClient(base + "/cxf").get());
        assertCalled("/cxf", "GET", caller, true);
    }

    @Test
    public void jersey2ClientCall() throws Exception {
        String caller = inbound(() -> jersey2Client().target(base + "/jersey2").request().get());
        // the Jersey 2 action keeps no response, so it reads no response context
        assertCalled("/jersey2", "GET", caller, false);
    }

    @Test
    public void jersey1ClientCall() throws Exception {
        String caller = inbound(() -> jersey1Call(new com.sun.jersey.api.client.ClientRequest(URI.create(base + "/jersey1"), "GET")));
        assertCalled("/jersey1", "GET", caller, true);
    }

    @Test
    public void asyncCallEndsOnItsThreadWithCallersFlowContext() throws Exception {
        Future<?>[] future = new Future<?>[1];
        String caller = inbound(() -> {
            ClientInvocation invocation = resteasyInvocation(base + "/async");
            // as AsynchronousInvoke sets the method before it submits the invocation
            play(new Jaxrs2ClientAction.AsyncClientHandleAroundAction(), invocation, Instrumentor.method(ClientInvocation.class, "setMethod"),
                new Object[] { "GET" }, () -> {
                    invocation.setMethod("GET");
                    return null;
                });
            return future[0] = invocation.submit();
        });
        future[0].get(10, TimeUnit.SECONDS);
        assertEquals("true", ReportCapture.field(assertCalled("/async", "GET", caller, true), "async"));
        assertNull(RECEIVED.get("/async").get("JAXRS_CLIENT_ASYNC_KEY"));
        assertNull(RECEIVED.get("/async").get("JAXRS_CLIENT_FLOW_CONTEXT_KEY"));
        // the caller's flow context lasted while the asynchronous call ran
        POOL.submit(() -> resteasyInvocation(base + "/async2").invoke()).get();
        assertCalled("/async2", "GET", "-", true);
    }

    @Test
    public void failedCallsEndWithFault() throws Exception {
        inbound(() -> cxfClient(base + "/cxf/fail").get());
        reports.single("mode=Outbound", "operation=" + base + "/cxf/fail_GET ", "fault=fault [HTTP 500]");
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closed + "/down";
        inbound(() -> {
            try {
                return jersey2Client().target(url).request().get();
            } catch (javax.ws.rs.ProcessingException expected) {
                return null;
            }
        });
        reports.single("mode=Outbound", "operation=" + url + "_GET ", "fault=javax.ws.rs.ProcessingException");
    }
}
