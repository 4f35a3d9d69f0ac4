package oracle.apmaas.agent.probe.oraws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.xml.bind.JAXBContext;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.ibm.wsdl.OperationImpl;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.oraws.action.OraWsClientActions;
import oracle.apmaas.agent.probe.oraws.action.OraWsServerActions;
import oracle.apmaas.agent.probe.oraws.system.OraWsConstants;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.j2ee.ws.common.InternalMessageProperties;
import oracle.j2ee.ws.common.jaxws.AddressingWSDLInfo;
import oracle.j2ee.ws.common.jaxws.OracleDispatch;
import oracle.j2ee.ws.server.mgmt.runtime.model.WebServiceOperationModel;
import oracle.j2ee.ws.server.provider.ProviderPort;
import oracle.j2ee.ws.wsdl.DefinitionImpl;
import oracle.webservices.provider.MessageContext;

/**
 * SAAJ messages sent over HTTP on 127.0.0.1 from the Oracle web services client actions to the server
 * actions, the test playing Oracle's client and server runtimes (stand-ins) where the actions are woven.
 */
public class OraWsProbeTest {
    static final String NS = "urn:greet";
    static final QName SERVICE = new QName(NS, "GreeterService");

    @Rule
    public ReportCapture reports = new ReportCapture();

    /** the deployed service: answers greet, takes note one way, fails on an empty name */
    public static class Greeter {
        public SOAPMessage processMessage(SOAPMessage request, MessageContext context) throws Exception {
            String name = request.getSOAPBody().getTextContent();
            if ("note".equals(request.getSOAPBody().getFirstChild().getLocalName())
                || String.valueOf(context.getProperty("oracle.j2ee.ws.runtime.endpoint-url")).contains("/ess-async/")) {
                return null;
            }
            SOAPMessage response = MessageFactory.newInstance().createMessage();
            SOAPBody body = response.getSOAPBody();
            if (name.isEmpty()) {
                body.addFault(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server"), "no name");
            } else {
                body.addChildElement("greetResponse", "g", NS).addTextNode("hello " + name);
            }
            return response;
        }
    }

    /** Oracle's server runtime in a servlet: the request as a SOAP message with its context, the server action around the service */
    public static class OracleServer extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                MimeHeaders headers = new MimeHeaders();
                for (String name : Collections.list(req.getHeaderNames())) {
                    headers.addHeader(name, req.getHeader(name));
                }
                SOAPMessage request = MessageFactory.newInstance().createMessage(headers, req.getInputStream());
                DefinitionImpl wsdl = new DefinitionImpl();
                wsdl.setQName(SERVICE);
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("oracle.j2ee.ws.runtime.WSDL", wsdl);
                properties.put("oracle.integration.platform.web.service.endpoint", new ProviderPort(SERVICE,
                    new WebServiceOperationModel(new QName(NS, "greet"), new QName(NS, "greet")),
                    new WebServiceOperationModel(new QName(NS, "note"), new QName(NS, "note"))));
                properties.put("oracle.j2ee.ws.runtime.endpoint-url", req.getRequestURL().toString());
                properties.put("transport.http.servletRequest", req);
                MessageContext context = properties::get;
                SOAPMessage response = (SOAPMessage) Instrumentor.around(new OraWsServerActions.ProcessMessage(),
                    new Greeter(), "processMessage", request, context);
                if (response == null) {
                    resp.setStatus(202);
                    return;
                }
                resp.setStatus(response.getSOAPBody().hasFault() ? 500 : 200);
                resp.setContentType("text/xml; charset=utf-8");
                response.writeTo(resp.getOutputStream());
            } catch (Throwable t) {
                throw new IOException(t);
            }
        }
    }

    /** the message context Oracle's client gives its handlers: the message and the call's properties */
    static class CallContext extends HashMap<String, Object> implements SOAPMessageContext {
        private static final long serialVersionUID = 1L;
        SOAPMessage message;

        public SOAPMessage getMessage() {
            return message;
        }

        public void setMessage(SOAPMessage message) {
            this.message = message;
        }

        public Object[] getHeaders(QName header, JAXBContext context, boolean allRoles) {
            return new Object[0];
        }

        public Set<String> getRoles() {
            return Collections.emptySet();
        }

        public void setScope(String name, Scope scope) {
        }

        public Scope getScope(String name) {
            return Scope.HANDLER;
        }
    }

    Server server;
    String base;

    @Before
    public void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler app = new ServletContextHandler();
        app.setContextPath("/shop");
        app.addServlet(new ServletHolder(new OracleServer()), "/*");
        server.setHandler(app);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/shop/";
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    static SOAPMessage message(String operation, String text) throws Exception {
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        message.getSOAPBody().addChildElement(operation, "g", NS).addTextNode(text);
        message.getMimeHeaders().setHeader("SOAPAction", "\"" + operation + "\"");
        return message;
    }

    static SOAPMessage send(SOAPMessage message, String address) throws Exception {
        SOAPMessage response = SOAPConnectionFactory.newInstance().createConnection().call(message, address);
        if (response != null && response.getSOAPBody().hasFault()) {
            throw new SOAPFaultException(response.getSOAPBody().getFault());
        }
        return response;
    }

    /**
     * Oracle's client sending a message inside an observation: the outer invoke around the call, the
     * handler chain's request action (with the one-way flag as second argument when given), the runtime's
     * own nested pass through the handler chain under exclusion, then the message over HTTP.
     */
    CallContext call(String path, String operation, String text, Operation wsdlOperation, Object... oneWayFlag) throws Throwable {
        CallContext context = new CallContext();
        context.setMessage(message(operation, text));
        context.put(InternalMessageProperties.DISPATCH, new OracleDispatch(base + path, SERVICE,
            new AddressingWSDLInfo(Collections.singletonList(wsdlOperation))));
        Object[] args = oneWayFlag.length == 0 ? new Object[] { context } : new Object[] { context, oneWayFlag[0] };
        LocalHolder handleRequest = new LocalHolder(context, Instrumentor.method(CallContext.class, "getMessage"), args);
        LocalHolder invoke = new LocalHolder(context, Instrumentor.method(OraWsProbeTest.class, "send"), context);
        InvocationInfo root = new InvocationInfo("TEST");
        OraWsConstants.HANDLER.handleInboundStart(root);
        try {
            Instrumentor.around(new OraWsClientActions.OuterInvoke(), invoke, () -> {
                new OraWsClientActions.HandleRequest().process(handleRequest);
                APMActionState nested = new APMActionState();
                OraWsClientActions.HandleExclusion exclusion = new OraWsClientActions.HandleExclusion();
                exclusion.preProcess(handleRequest, nested);
                new OraWsClientActions.HandleRequest().process(handleRequest);
                exclusion.postProcess(handleRequest, nested, null);
                return send(context.getMessage(), base + path);
            });
        } finally {
            OraWsConstants.HANDLER.handleInboundEnd(root);
        }
        context.put("root", root.operationId);
        return context;
    }

    static Operation operation(String name, OperationType style) {
        Operation operation = new OperationImpl();
        operation.setName(name);
        operation.setStyle(style);
        return operation;
    }

    @Test
    public void clientCallIsOutboundAndPutsTheContextIntoTheMessage() throws Throwable {
        CallContext context = call("GreeterService", "greet", "ann", operation("greet", OperationType.REQUEST_RESPONSE));

        String outbound = reports.single("mode=Outbound", "genre=ORAWS", "operation=GreeterService.greet",
            "target=127.0.0.1:" + server.getURI().getPort(), "caller=" + context.get("root"));
        assertTrue(outbound, !outbound.contains("async") && !outbound.contains("fault"));
        String id = ReportCapture.field(outbound, "id");
        MimeHeaders sent = context.getMessage().getMimeHeaders();
        assertArrayEquals(new String[] { "apm2;" + id }, sent.getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT"));
        assertArrayEquals(new String[] { "apm1;" + id }, sent.getHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT"));
        reports.single("mode=Inbound", "genre=ORAWS", "operation=GreeterService.greet", "caller=" + id);
        // the nested pass through the handler chain is not counted
        assertEquals(reports.lines().toString(), 3, reports.lines().size());
    }

    @Test
    public void serverCallIsInboundNamedFromThePortAndLinkedToTheCaller() throws Throwable {
        SOAPMessage request = message("greet", "bo");
        request.getMimeHeaders().setHeader("X-ORACLE-APMAAS-AGENT-CONTEXT", "apm2;c0ffee");
        assertEquals("hello bo", send(request, base + "GreeterService").getSOAPBody().getTextContent());

        reports.single("mode=Inbound", "genre=ORAWS", "operation=GreeterService.greet", "deployment=shop",
            "info=/shop", "caller=c0ffee");
        assertEquals(1, reports.lines().size());
    }

    @Test
    public void oneWayOperationsAreMarked() throws Throwable {
        call("GreeterService", "note", "from the WSDL", operation("note", OperationType.ONE_WAY));
        call("GreeterService", "greet", "from the one-way send", operation("greet", OperationType.REQUEST_RESPONSE), true);

        reports.single("mode=Outbound", "operation=GreeterService.note", "async=true");
        reports.single("mode=Inbound", "operation=GreeterService.note");
        reports.single("mode=Outbound", "operation=GreeterService.greet", "async=true");
    }

    @Test
    public void soapFaultEndsBothObservationsWithTheFault() throws Throwable {
        try {
            call("GreeterService", "greet", "", operation("greet", OperationType.REQUEST_RESPONSE));
            fail();
        } catch (SOAPFaultException expected) {
        }
        reports.single("mode=Inbound", "operation=GreeterService.greet", "fault=", "Server]: no name");
        reports.single("mode=Outbound", "operation=GreeterService.greet", "fault=javax.xml.ws.soap.SOAPFaultException: no name");
    }

    @Test
    public void essCallbacksAreNamedAsTheCallbackService() throws Throwable {
        CallContext context = call("ess-async/essasynccallback", "jobDone", "42", operation("jobDone", OperationType.REQUEST_RESPONSE));

        String outbound = reports.single("mode=Outbound", "operation=EssAsyncCallbackService.invoke", "async=true",
            "caller=" + context.get("root"));
        reports.single("mode=Inbound", "operation=EssAsyncCallbackService.invoke", "caller=" + ReportCapture.field(outbound, "id"));
    }
}
