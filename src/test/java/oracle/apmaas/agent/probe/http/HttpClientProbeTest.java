package oracle.apmaas.agent.probe.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.http.action.ApacheHttpClientAction;
import oracle.apmaas.agent.probe.http.action.HttpClientAction;
import oracle.apmaas.agent.probe.http.system.HttpConstants;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class HttpClientProbeTest {

    @Rule
    public ReportCapture reports = new ReportCapture();

    private static HttpServer server;
    private static String base;
    /** the headers of each request the server received, by path */
    private static final Map<String, Headers> received = new ConcurrentHashMap<String, Headers>();

    @BeforeClass
    public static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            received.put(path, exchange.getRequestHeaders());
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT", "apmr;beef");
            byte[] body = path.getBytes();
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    interface Call {
        void run() throws Throwable;
    }

    /** runs the calls inside an inbound observation; returns its id */
    private static String inInbound(Call calls) throws Throwable {
        InvocationInfo inbound = new InvocationInfo("TEST");
        inbound.processingMode = ProcessingMode.Inbound;
        HttpConstants.HANDLER.handleInboundStart(inbound);
        try {
            calls.run();
        } finally {
            HttpConstants.HANDLER.handleInboundEnd(inbound);
        }
        return inbound.operationId.toString();
    }

    /** a method of the connection, with the action around it */
    private static Object call(APMAroundAction action, HttpURLConnection conn, String method) throws Throwable {
        return Instrumentor.around(action, conn, HttpURLConnection.class.getMethod(method));
    }

    private static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    /** Apache HttpClient whose request executor has the action woven around execute */
    private static CloseableHttpClient apacheClient() {
        return HttpClients.custom().setRequestExecutor(new HttpRequestExecutor() {
            @Override
            public HttpResponse execute(HttpRequest request, HttpClientConnection conn, HttpContext context) throws IOException, HttpException {
                LocalHolder holder = new LocalHolder(this, null, request, conn, context);
                try {
                    return (HttpResponse) Instrumentor.around(new ApacheHttpClientAction.ClientExecuteAction(), holder,
                        () -> super.execute(request, conn, context));
                } catch (IOException | HttpException | RuntimeException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new IllegalStateException(t);
                }
            }
        }).build();
    }

    private static String apacheGet(String path) throws IOException {
        try (CloseableHttpClient client = apacheClient()) {
            return EntityUtils.toString(client.execute(new HttpGet(base + path)).getEntity());
        }
    }

    private static void assertPropagated(Headers headers, String id, String... v1Names) {
        assertEquals("apm2;" + id, headers.getFirst("X-ORACLE-APMAAS-AGENT-CONTEXT"));
        for (String name : v1Names) {
            assertEquals("apm1;" + id, headers.getFirst(name));
        }
    }

    @Test
    public void urlConnectionCallIsOutboundWithPropagationHeaders() throws Throwable {
        String caller = inInbound(() -> {
            HttpURLConnection conn = open("/items/42");
            call(new HttpClientAction.ClientConnectAction(), conn, "connect");
            try (InputStream in = (InputStream) call(new HttpClientAction.ClientInputStreamAction(), conn, "getInputStream")) {
                assertEquals("/items/42", new String(in.readAllBytes()));
            }
        });
        String line = reports.single("mode=Outbound", "genre=HTTP", "operation=" + base + "/items/num (GET)");
        assertEquals("127.0.0.1:" + server.getAddress().getPort(), ReportCapture.field(line, "target"));
        assertEquals(caller, ReportCapture.field(line, "caller"));
        assertEquals("beef", ReportCapture.field(line, "callee"));
        assertTrue(line, line.contains(" async=true") && !line.contains("fault="));
        assertPropagated(received.get("/items/42"), ReportCapture.field(line, "id"),
            "X-ORACLE-APMAAS-OUTBOUND-CONTEXT", "X-ORACLE-APMAAS-JAXRS-CONTEXT");
    }

    @Test
    public void apacheClientCallIsOutboundWithPropagationHeaders() throws Throwable {
        String caller = inInbound(() -> assertEquals("/orders/7", apacheGet("/orders/7?full=1")));
        String line = reports.single("mode=Outbound", "genre=HTTP", "operation=" + base + "/orders/num (GET)");
        assertEquals("127.0.0.1:" + server.getAddress().getPort(), ReportCapture.field(line, "target"));
        assertEquals(caller, ReportCapture.field(line, "caller"));
        assertEquals("beef", ReportCapture.field(line, "callee"));
        assertPropagated(received.get("/orders/7"), ReportCapture.field(line, "id"),
            "X-ORACLE-APMAAS-OUTBOUND-CONTEXT", "X-ORACLE-APMAAS-JAXRS-CONTEXT");
    }

    @Test
    public void oneObservationPerConnectionWhateverMethodsAreCalled() throws Throwable {
        inInbound(() -> {
            HttpURLConnection conn = open("/notes");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            call(new HttpClientAction.ClientConnectAction(), conn, "connect");
            try (OutputStream out = (OutputStream) call(new HttpClientAction.ClientConnectAction(), conn, "getOutputStream")) {
                out.write("note".getBytes());
            }
            call(new HttpClientAction.ClientInputStreamAction(), conn, "getInputStream");
            assertEquals(200, call(new HttpClientAction.ClientInputStreamAction(), conn, "getResponseCode"));
            call(new HttpClientAction.ClientInputStreamAction(), conn, "getInputStream");
        });
        String line = reports.single("mode=Outbound", "operation=" + base + "/notes (POST)");
        assertEquals(1, reports.matching("mode=Outbound").size());
        assertPropagated(received.get("/notes"), ReportCapture.field(line, "id"));
    }

    @Test
    public void noObservationWithoutInboundOrWhileAnotherOutboundIsOpen() throws Throwable {
        call(new HttpClientAction.ClientInputStreamAction(), open("/alone"), "getResponseCode");
        apacheGet("/alone-apache");
        inInbound(() -> {
            InvocationInfo open = new InvocationInfo("TEST");
            open.processingMode = ProcessingMode.Outbound;
            HttpConstants.HANDLER.handleOutboundStart(open);
            call(new HttpClientAction.ClientInputStreamAction(), open("/nested"), "getResponseCode");
            apacheGet("/nested-apache");
            HttpConstants.HANDLER.handleOutboundEnd(open);
        });
        assertTrue(reports.lines().toString(), reports.matching("genre=HTTP").isEmpty());
        assertEquals(null, received.get("/nested").getFirst("X-ORACLE-APMAAS-AGENT-CONTEXT"));
        assertEquals(null, received.get("/alone-apache").getFirst("X-ORACLE-APMAAS-AGENT-CONTEXT"));
    }

    @Test
    public void errorStatusEndsWithFault() throws Throwable {
        inInbound(() -> {
            try {
                call(new HttpClientAction.ClientInputStreamAction(), open("/missing/1"), "getInputStream");
                fail();
            } catch (java.io.FileNotFoundException expected) {
            }
            apacheGet("/missing/2");
        });
        reports.single("operation=" + base + "/missing/num (GET)", "fault=java.io.FileNotFoundException");
        reports.single("operation=" + base + "/missing/num (GET)", "fault=fault [HTTP 404]");
    }

    @Test
    public void refusedConnectionEndsWithFaultOnce() throws Throwable {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/down";
        inInbound(() -> {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            for (String method : new String[] { "connect", "getResponseCode" }) {
                APMAroundAction action = method.equals("connect") ? new HttpClientAction.ClientConnectAction() : new HttpClientAction.ClientInputStreamAction();
                try {
                    call(action, conn, method);
                    fail();
                } catch (ConnectException expected) {
                }
            }
        });
        List<String> lines = reports.matching("mode=Outbound");
        assertEquals(lines.toString(), 1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("operation=" + url + " (GET)") && lines.get(0).contains("fault=java.net.ConnectException"));
    }
}
