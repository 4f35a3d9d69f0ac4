package oracle.apmaas.agent.probe.jaxws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.Oneway;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.xml.sax.EntityResolver;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.pipe.ClientTubeAssemblerContext;
import com.sun.xml.ws.api.pipe.ServerTubeAssemblerContext;
import com.sun.xml.ws.api.pipe.Tube;
import com.sun.xml.ws.api.pipe.TubelineAssembler;
import com.sun.xml.ws.api.pipe.TubelineAssemblerFactory;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.ContainerResolver;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.Invoker;
import com.sun.xml.ws.api.server.WSWebServiceContext;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.assembler.MetroTubelineAssembler;
import com.sun.xml.ws.binding.BindingImpl;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.agent.probe.jaxws.action.GenericJaxwsServerAction;
import oracle.apmaas.agent.probe.jaxws.action.HandlerInsertionAction;
import oracle.apmaas.agent.probe.jaxws.action.chain.JaxWsChainHandler;
import oracle.apmaas.agent.probe.jaxws.system.JaxWsConstants;
import oracle.apmaas.agent.probe.servlet.action.actions.ServletBase;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/** A JAX-WS RI endpoint on 127.0.0.1 called by an RI client, the agent's handlers put in where the RI assembles its tubes. */
public class JaxWsProbeTest {
    static final String NS = "urn:greet";
    static final QName SERVICE = new QName(NS, "GreeterService");

    @Rule
    public ReportCapture reports = new ReportCapture();

    @WebService(name = "Greeter", targetNamespace = NS)
    public interface Greeter {
        String greet(String name);

        @Oneway
        void note(String text);
    }

    @WebService(serviceName = "GreeterService", portName = "GreeterPort", targetNamespace = NS,
        endpointInterface = "oracle.apmaas.agent.probe.jaxws.JaxWsProbeTest$Greeter")
    public static class GreeterImpl implements Greeter {
        public String greet(String name) {
            if (name.isEmpty()) {
                throw new IllegalArgumentException("no name");
            }
            return "hello " + name;
        }

        public void note(String text) {
        }
    }

    /** plays the instrumentor at the RI's tube assembly: the insertion action, then the RI's own assembler */
    static final List<Object> assembled = Collections.synchronizedList(new ArrayList<Object>());
    static final Container INSTRUMENTED = new Container() {
        @Override
        public <S> S getSPI(Class<S> spiType) {
            return spiType == TubelineAssemblerFactory.class ? spiType.cast(new TubelineAssemblerFactory() {
                @Override
                public TubelineAssembler doCreate(BindingID bindingId) {
                    TubelineAssembler ri = new MetroTubelineAssembler(bindingId, MetroTubelineAssembler.JAXWS_TUBES_CONFIG_NAMES);
                    return new TubelineAssembler() {
                        public Tube createClient(ClientTubeAssemblerContext context) {
                            insert(new HandlerInsertionAction.ClientHandler(), context);
                            return ri.createClient(context);
                        }

                        public Tube createServer(ServerTubeAssemblerContext context) {
                            insert(new HandlerInsertionAction.ServerHandler(), context);
                            return ri.createServer(context);
                        }
                    };
                }
            }) : null;
        }
    };

    static void insert(APMStatelessAction action, Object context) {
        assembled.add(context);
        action.process(new LocalHolder(context, Instrumentor.method(context.getClass(), "createHandlerTube")));
    }

    /**
     * The RI's servlet transport. At "/greeter" its endpoint is made in the instrumented container; at "/jboss"
     * it stands for a JBoss server: the servlet action around the servlet and the object call action around the
     * service method, woven where the RI invokes it.
     */
    public static class JaxWsServlet extends HttpServlet {
        private final boolean jboss;
        private WSServletDelegate delegate;

        JaxWsServlet(boolean jboss) {
            this.jboss = jboss;
        }

        @Override
        public void init() {
            GreeterImpl service = new GreeterImpl();
            Invoker ri = InstanceResolver.createSingleton(service).createInvoker();
            Invoker woven = new Invoker() {
                @Override
                public void start(WSWebServiceContext context, @SuppressWarnings("rawtypes") WSEndpoint endpoint) {
                    ri.start(context, endpoint);
                }

                @Override
                public Object invoke(Packet p, Method m, Object... args) throws InvocationTargetException {
                    try {
                        return Instrumentor.around(new GenericJaxwsServerAction.JaxwsObjectCallAction(), service, m, args);
                    } catch (Throwable t) {
                        throw new InvocationTargetException(t);
                    }
                }
            };
            ServletAdapterList adapters = new ServletAdapterList(getServletContext());
            adapters.createAdapter("greeter", jboss ? "/jboss" : "/greeter", WSEndpoint.create(GreeterImpl.class, true,
                jboss ? woven : ri, null, null, jboss ? null : INSTRUMENTED,
                BindingImpl.create(BindingID.SOAP11_HTTP), null, null, (EntityResolver) null, true));
            delegate = new WSServletDelegate(adapters, getServletContext());
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            if (!jboss) {
                super.service(req, resp);
                return;
            }
            try {
                Instrumentor.around(new ServletBase.ServletAction(), new LocalHolder(this,
                    Instrumentor.method(HttpServlet.class, "service"), req, resp), () -> {
                        super.service(req, resp);
                        return null;
                    });
            } catch (Throwable t) {
                throw new ServletException(t);
            }
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
            delegate.doGet(req, resp, getServletContext());
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
            delegate.doPost(req, resp, getServletContext());
        }
    }

    Server server;
    int port;
    String address;

    @Before
    public void publish() throws Exception {
        assembled.clear();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler app = new ServletContextHandler();
        app.setContextPath("/shop");
        for (String path : new String[] { "/greeter", "/jboss" }) {
            ServletHolder holder = new ServletHolder(new JaxWsServlet(path.equals("/jboss")));
            holder.setInitOrder(0);
            app.addServlet(holder, path);
        }
        server.setHandler(app);
        server.start();
        port = connector.getLocalPort();
        address = "http://127.0.0.1:" + port + "/shop/greeter";
    }

    @After
    public void stop() throws Exception {
        server.stop();
        System.clearProperty("oracle.apmaas.agent.jaxws.enabled");
    }

    Greeter client(boolean instrumented) throws Exception {
        Container old = instrumented ? ContainerResolver.getDefault().enterContainer(INSTRUMENTED) : null;
        try {
            return Service.create(new URL(address + "?wsdl"), SERVICE).getPort(Greeter.class);
        } finally {
            if (instrumented) {
                ContainerResolver.getDefault().exitContainer(old);
            }
        }
    }

    /** runs the call inside an observation of the current thread, as an instrumented application would */
    static InvocationInfo observed(Runnable call) {
        InvocationInfo root = new InvocationInfo("TEST");
        JaxWsConstants.HANDLER.handleInboundStart(root);
        try {
            call.run();
        } finally {
            JaxWsConstants.HANDLER.handleInboundEnd(root);
        }
        return root;
    }

    String awaitLine(String... parts) throws InterruptedException {
        for (int i = 0; i < 100 && reports.matching(parts).isEmpty(); i++) {
            Thread.sleep(50);
        }
        return reports.single(parts);
    }

    @Test
    public void serverCallIsInboundLinkedToCallerAndAnswersWithResponseContext() throws Exception {
        Greeter greeter = client(false);
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        headers.put("X-ORACLE-APMAAS-AGENT-CONTEXT", Collections.singletonList("apm2;c0ffee"));
        ((BindingProvider) greeter).getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS, headers);

        assertEquals("hello ann", greeter.greet("ann"));

        String line = reports.single("mode=Inbound", "genre=JAXWS", "operation=GreeterService.greet", "caller=c0ffee");
        assertTrue(line, line.contains("deployment=shop file=shop info=/shop") && !line.contains("fault=") && !line.contains("async"));
        @SuppressWarnings("unchecked")
        Map<String, List<String>> response = (Map<String, List<String>>) ((BindingProvider) greeter).getResponseContext()
            .get(MessageContext.HTTP_RESPONSE_HEADERS);
        assertEquals(Collections.singletonList("apmr;" + ReportCapture.field(line, "id")), response.entrySet().stream()
            .filter(e -> "X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT".equalsIgnoreCase(e.getKey())).findFirst().get().getValue());
    }

    @Test
    public void clientCallIsOutboundAndCarriesTheContextToTheServer() throws Exception {
        Greeter greeter = client(true);
        InvocationInfo root = observed(() -> assertEquals("hello bo", greeter.greet("bo")));

        String outbound = reports.single("mode=Outbound", "genre=JAXWS", "operation=GreeterService.greet",
            "target=127.0.0.1:" + port, "caller=" + root.operationId);
        String inbound = reports.single("mode=Inbound", "genre=JAXWS", "operation=GreeterService.greet",
            "caller=" + ReportCapture.field(outbound, "id"));
        // the server's response context came back to the client
        assertEquals(ReportCapture.field(inbound, "id"), ReportCapture.field(outbound, "callee"));
        assertEquals(3, reports.lines().size());
    }

    @Test
    public void oneWayCallsAreMarkedOnBothSides() throws Exception {
        Greeter greeter = client(true);
        InvocationInfo root = observed(() -> greeter.note("hi"));

        String outbound = reports.single("operation=GreeterService.note", "caller=" + root.operationId, "async=true");
        awaitLine("operation=GreeterService.note", "caller=" + ReportCapture.field(outbound, "id"), "async=true");
    }

    @Test
    public void soapFaultEndsBothObservationsWithTheFault() throws Exception {
        Greeter greeter = client(true);
        observed(() -> {
            try {
                greeter.greet("");
                fail();
            } catch (SOAPFaultException expected) {
            }
        });
        List<String> faulted = reports.matching("operation=GreeterService.greet", "fault=", "no name");
        assertEquals(reports.lines().toString(), 2, faulted.size());
    }

    @Test
    public void handlerIsInsertedOnce() throws Exception {
        Greeter greeter = client(true);
        for (Object context : new ArrayList<Object>(assembled)) {
            // a second assembly of the same endpoint or client
            insert(context instanceof ServerTubeAssemblerContext ? new HandlerInsertionAction.ServerHandler()
                : new HandlerInsertionAction.ClientHandler(), context);
        }
        assertEquals(1, agentHandlers(((ServerTubeAssemblerContext) assembled.get(0)).getEndpoint().getBinding().getHandlerChain()));
        assertEquals(1, agentHandlers(((BindingProvider) greeter).getBinding().getHandlerChain()));
        JaxWsChainHandler clientHandler = (JaxWsChainHandler) ((BindingProvider) greeter).getBinding().getHandlerChain().get(0);
        assertEquals(SERVICE, clientHandler.getServiceName());
    }

    @Test
    public void jbossServiceCallIsNamedFromTheServiceAnnotationsAndAnswersWithResponseContext() throws Exception {
        address = address.replace("/greeter", "/jboss");
        Greeter greeter = client(false);
        ((BindingProvider) greeter).getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS,
            Collections.singletonMap("X-ORACLE-APMAAS-AGENT-CONTEXT", Collections.singletonList("apm2;c0ffee")));
        PropertiesUtil.isJboss = true;
        try {
            assertEquals("hello di", greeter.greet("di"));
        } finally {
            PropertiesUtil.isJboss = false;
        }
        String line = reports.single("mode=Inbound", "genre=JAXWS", "operation=GreeterService.greet", "caller=c0ffee");
        @SuppressWarnings("unchecked")
        Map<String, List<String>> response = (Map<String, List<String>>) ((BindingProvider) greeter).getResponseContext()
            .get(MessageContext.HTTP_RESPONSE_HEADERS);
        assertTrue(response.toString(), response.values().contains(Arrays.asList("apmr;" + ReportCapture.field(line, "id"))));
    }

    @SuppressWarnings("rawtypes")
    static long agentHandlers(List<Handler> chain) {
        return chain.stream().filter(h -> h instanceof JaxWsChainHandler).count();
    }

    @Test
    public void disabledEntryPointRecordsNothing() throws Exception {
        System.setProperty("oracle.apmaas.agent.jaxws.enabled", "false");
        Greeter greeter = client(true);
        observed(() -> assertEquals("hello cy", greeter.greet("cy")));
        assertEquals(reports.lines().toString(), 1, reports.lines().size());
        assertTrue(reports.matching("JAXWS").isEmpty());
    }
}
