package oracle.apmaas.agent.probe.akka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import com.typesafe.config.ConfigFactory;

import akka.actor.ActorSystem;
import akka.http.javadsl.Http;
import akka.http.javadsl.model.StatusCodes;
import akka.http.javadsl.model.headers.RawHeader;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpRequest$;
import akka.http.scaladsl.model.HttpResponse;
import akka.http.scaladsl.model.HttpResponse$;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.probe.akka.action.AkkaHttpServerAction;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class AkkaHttpProbeTest {

    @Rule
    public ReportCapture reports = new ReportCapture();

    private static ActorSystem system;
    private static String base;
    private static final Method REQUEST_APPLY = Instrumentor.method(HttpRequest$.class, "apply");
    private static final Method RESPONSE_APPLY = Instrumentor.method(HttpResponse$.class, "apply");

    @BeforeClass
    public static void startServer() throws Exception {
        system = ActorSystem.create("probe", ConfigFactory.parseString("akka.loglevel = ERROR\nakka.stdout-loglevel = ERROR"));
        int port = Http.get(system).newServerAt("127.0.0.1", 0).bindSync(r -> serve((HttpRequest) r))
            .toCompletableFuture().get(10, TimeUnit.SECONDS).localAddress().getPort();
        base = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        system.terminate();
        system.getWhenTerminated().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    /**
     * The server with the instrumentor's part: the request action around the building of the request the
     * server parsed, the response action around the building of each response, the exception action around
     * the handling of an exception the route threw (making the error response).
     */
    private static HttpResponse serve(HttpRequest parsed) throws Exception {
        HttpRequest request = (HttpRequest) around(new AkkaHttpServerAction.ServerRequestInboundAction(),
            HttpRequest$.MODULE$, REQUEST_APPLY, parsed.method(), parsed.uri(), parsed.headers(), parsed.entity(), parsed.protocol());
        try {
            return route(request);
        } catch (RuntimeException e) {
            return (HttpResponse) around(new AkkaHttpServerAction.ServerExceptionAction(), null, null, e);
        }
    }

    /** the action around the method on the target; without a method, around the exception handler making the error response */
    private static Object around(APMAroundAction action, Object target, Method method, Object... args) throws Exception {
        Callable<Object> body = method != null ? () -> method.invoke(target, args) : () -> respond(500, "failed");
        try {
            return Instrumentor.around(action, new LocalHolder(target, method, args), body);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    private static HttpResponse route(HttpRequest request) throws Exception {
        String path = request.uri().path().toString();
        if (path.equals("/fail")) {
            throw new IllegalStateException("boom");
        }
        return path.startsWith("/items") ? respond(200, "items " + request.uri().rawQueryString().get()) : respond(404, "none");
    }

    private static HttpResponse respond(int status, String body) throws Exception {
        HttpResponse r = (HttpResponse) akka.http.javadsl.model.HttpResponse.create().withEntity(body);
        return (HttpResponse) around(new AkkaHttpServerAction.ServerResponseOutboundAction(),
            HttpResponse$.MODULE$, RESPONSE_APPLY, StatusCodes.get(status), r.headers(), r.entity(), r.protocol());
    }

    /** a real client call; the connection is left open for reading the response */
    private static HttpURLConnection get(String path, String context) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        if (context != null) {
            conn.setRequestProperty("X-ORACLE-APMAAS-AGENT-CONTEXT", context);
        }
        conn.getResponseCode();
        InputStream in = conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream();
        in.readAllBytes();
        in.close();
        return conn;
    }

    /** the lines of one request are reported on the server's thread after the response is built */
    private String awaitLine(String... parts) throws InterruptedException {
        for (int i = 0; i < 100 && reports.matching(parts).isEmpty(); i++) {
            Thread.sleep(20);
        }
        return reports.single(parts);
    }

    @Test
    public void requestIsInboundLinkedToCallerWithServerContextOnResponse() throws Exception {
        HttpURLConnection conn = get("/items?color=red&size=2", "apm2;cafe");
        assertEquals(200, conn.getResponseCode());
        String inbound = awaitLine("mode=Inbound", "genre=AKKA_HTTP", "operation=/items ");
        assertEquals("cafe", ReportCapture.field(inbound, "caller"));
        assertEquals(HttpRequest$.class.getName(), ReportCapture.field(inbound, "deployment"));
        assertTrue(inbound, !inbound.contains("fault="));
        String response = awaitLine("mode=Outbound", "operation=AkkaServerResponse_/items ");
        assertEquals(ReportCapture.field(inbound, "id"), ReportCapture.field(response, "caller"));
        String id = ReportCapture.field(response, "id");
        assertEquals("apm2;" + id, conn.getHeaderField("X-ORACLE-APMAAS-AGENT-CONTEXT"));
        assertEquals("apm1;" + id, conn.getHeaderField("X-ORACLE-APMAAS-OUTBOUND-CONTEXT"));
        assertEquals(URLEncoder.encode(base + "/items (GET)", "UTF-8"), conn.getHeaderField("X-ORACLE-APMAAS-AKKA-SERVER-CONTEXT"));
    }

    @Test
    public void failingRouteEndsRequestOnceWithFault() throws Exception {
        assertEquals(500, get("/fail", null).getResponseCode());
        String inbound = awaitLine("mode=Inbound", "operation=/fail ");
        assertTrue(inbound, inbound.contains("fault=java.lang.IllegalStateException [HTTP 500]: boom"));
        assertEquals("-", ReportCapture.field(inbound, "caller"));
        awaitLine("mode=Outbound", "operation=AkkaServerResponse_/fail ");
    }

    @Test
    public void flagParameterIsMonitoredLikeOthers() throws Exception {
        assertEquals(200, get("/items?flag&color=red", null).getResponseCode());
        awaitLine("mode=Inbound", "operation=/items ");
        awaitLine("mode=Outbound", "operation=AkkaServerResponse_/items ");
    }

    @Test
    public void responseThatCannotBeMadeEndsRequestWithItsFault() throws Exception {
        HttpRequest r = (HttpRequest) akka.http.javadsl.model.HttpRequest.create(base + "/items?a=1").addHeader(RawHeader.create("Accept", "*/*"));
        around(new AkkaHttpServerAction.ServerRequestInboundAction(), HttpRequest$.MODULE$, REQUEST_APPLY, r.method(), r.uri(), r.headers(), r.entity(), r.protocol());
        try {
            respond(204, "no content may have a body");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        String inbound = reports.single("mode=Inbound", "operation=/items ", "fault=java.lang.IllegalArgumentException");
        String response = reports.single("operation=AkkaServerResponse_/items ", "fault=java.lang.IllegalArgumentException");
        assertEquals(ReportCapture.field(inbound, "id"), ReportCapture.field(response, "caller"));
        respond(200, "made later on the same thread");
        assertEquals(reports.lines().toString(), 2, reports.lines().size());
    }

    @Test
    public void notFoundIsBucketedWithoutResponseObservation() throws Exception {
        HttpURLConnection conn = get("/nothing", null);
        assertEquals(404, conn.getResponseCode());
        String inbound = awaitLine("mode=Inbound", "operation=Not-Found ");
        assertTrue(inbound, inbound.contains("fault=fault [HTTP 404]"));
        assertTrue(reports.lines().toString(), reports.matching("AkkaServerResponse_").isEmpty());
        assertEquals(null, conn.getHeaderField("X-ORACLE-APMAAS-AKKA-SERVER-CONTEXT"));
    }

    @Test
    public void requestIsEndedByItsResponseOnly() throws Exception {
        serve((HttpRequest) akka.http.javadsl.model.HttpRequest.create(base + "/items?a=1").addHeader(RawHeader.create("Accept", "*/*")));
        respond(200, "made later on the same thread");
        assertEquals(reports.lines().toString(), 1, reports.matching("mode=Inbound", "operation=/items ").size());
    }
}
