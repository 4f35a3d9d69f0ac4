package oracle.apmaas.agent.probe.osb11g;

import static oracle.apmaas.agent.testing.ReportCapture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.bea.alsb.flow.messaging.dispatcher.servicebus.DispatchContextImpl;
import com.bea.alsb.flow.messaging.security.FlowSecurityContext;
import com.bea.bpel.BPELConstants;
import com.bea.bpel.ProcessReference;
import com.bea.bpel.messaging.InboundCallbackListener;
import com.bea.bpel.messaging.InboundDispatcher;
import com.bea.bpel.state.messaging.Fault;
import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.service.ServiceCache;
import com.bea.wli.sb.sources.Source;
import com.bea.wli.sb.transports.InboundTransportMessageContext;
import com.bea.wli.sb.transports.OutboundTransportMessageContext;
import com.bea.wli.sb.transports.RequestHeaders;
import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.ResponseMetaData;
import com.bea.wli.sb.transports.ServiceTransportSender;
import com.bea.wli.sb.transports.TransportEndPoint;
import com.bea.wli.sb.transports.TransportOptions;
import com.bea.wli.sb.transports.TransportSendListener;
import com.bea.wli.sb.transports.http.HttpOutboundMessageContext;
import com.bea.wli.sb.transports.jca.JCAInboundMessageContext;
import com.bea.wli.sb.transports.jca.JCAOutboundMessageContext;
import com.bea.wli.sb.transports.jca.JCATransportEndpoint;

import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.osb11g.action.BusinessServiceClientRequest;
import oracle.apmaas.agent.probe.osb11g.action.BusinessServiceRequest;
import oracle.apmaas.agent.probe.osb11g.action.BusinessServiceResponse;
import oracle.apmaas.agent.probe.osb11g.action.JCAInboundServiceRequest;
import oracle.apmaas.agent.probe.osb11g.action.JCAInboundServiceResponse;
import oracle.apmaas.agent.probe.osb11g.action.JCAOutboundServiceRequest;
import oracle.apmaas.agent.probe.osb11g.action.JCAOutboundServiceResponse;
import oracle.apmaas.agent.probe.osb11g.action.ProxyServiceRequest;
import oracle.apmaas.agent.probe.osb11g.action.ProxyServiceResponse;
import oracle.apmaas.agent.probe.osb11g.action.SplitJoinRequest;
import oracle.apmaas.agent.probe.osb11g.action.SplitJoinResponse;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * Plays Service Bus 11g on its stand-ins: a message through a proxy service, routed to business services,
 * with the actions run where the instrumentor weaves them.
 */
public class Osb11gProbeTest {

    static final Ref PROXY = ref("ProxyService", "Orders/proxy/OrderPS", true, "http");
    static final Ref BUSINESS = ref("BusinessService", "Orders/business/InventoryBS", false, "http");
    static final Ref JCA_PROXY = ref("ProxyService", "Orders/proxy/OrderFilePS", true, "jca");
    static final Ref JCA_BUSINESS = ref("BusinessService", "Orders/business/LedgerDbBS", false, "jca");
    static final URI INVENTORY = URI.create("http://127.0.0.1:8081/inventory");

    @Rule
    public ReportCapture reports = new ReportCapture();

    /** a deployed service: its reference in the service cache */
    public static Ref ref(String type, String path, boolean proxy, String transport) {
        Ref ref = Ref.makeRef(type, Ref.getNames(path));
        ServiceCache.getInstance().put(ref, new Service(proxy, transport));
        return ref;
    }

    /** a send's listener as Service Bus wraps it: the outer one keeps the options and endpoint */
    public static class LoadBalanceFailoverListener implements TransportSendListener {
        final TransportOptions _options;
        final TransportEndPoint _tep;
        final TransportSendListener delegate;

        LoadBalanceFailoverListener(TransportOptions options, TransportEndPoint endPoint, TransportSendListener delegate) {
            this._options = options;
            this._tep = endPoint;
            this.delegate = delegate;
        }

        public void onReceiveResponse(OutboundTransportMessageContext context) {
            delegate.onReceiveResponse(context);
        }

        public void onError(OutboundTransportMessageContext context, String errorCode, String errorMessage) {
            delegate.onError(context, errorCode, errorMessage);
        }
    }

    /** the pipeline's listener, around whose methods the response action is woven too */
    static class PipelineListener implements TransportSendListener {
        final APMAroundAction action;

        PipelineListener(APMAroundAction action) {
            this.action = action;
        }

        public void onReceiveResponse(OutboundTransportMessageContext context) {
            try {
                Instrumentor.around(action, new LocalHolder(this, null, context), () -> null);
            } catch (Throwable t) {
                throw new AssertionError(t);
            }
        }

        public void onError(OutboundTransportMessageContext context, String errorCode, String errorMessage) {
            try {
                Instrumentor.around(action, new LocalHolder(this, null, context, errorCode, errorMessage), () -> null);
            } catch (Throwable t) {
                throw new AssertionError(t);
            }
        }
    }

    public static class FlowDebuggerCallbackListener implements InboundCallbackListener {
        final InboundDispatcher.InboundContext context;

        FlowDebuggerCallbackListener(InboundDispatcher.InboundContext context) {
            this.context = context;
        }
    }

    /** the action around the call the body stands for, on the target with the arguments */
    public static Object around(APMAroundAction action, Object target, Callable<Object> body, Object... args) throws Exception {
        try {
            return Instrumentor.around(action, new LocalHolder(target, null, args), body);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
    }

    static TransportEndPoint endPoint(Ref ref, URI uri) {
        return new TransportEndPoint() {
            public URI[] getURI() {
                return new URI[] { uri };
            }

            public Ref getServiceRef() {
                return ref;
            }
        };
    }

    static class Sender implements ServiceTransportSender {
        final TransportEndPoint endPoint;
        final RequestMetaData metaData = new RequestMetaData(new RequestHeaders());

        Sender(TransportEndPoint endPoint) {
            this.endPoint = endPoint;
        }

        public TransportEndPoint getEndPoint() {
            return endPoint;
        }

        public RequestMetaData getMetaData() {
            return metaData;
        }
    }

    static RouterContext router(Ref proxy, RequestHeaders headers) {
        InboundTransportMessageContext inbound = new InboundTransportMessageContext() {
            public RequestMetaData getRequestMetaData() {
                return new RequestMetaData(headers);
            }

            public TransportEndPoint getEndPoint() {
                return endPoint(proxy, URI.create("/orders"));
            }

            public Source getRequestPayload() {
                return new Source() {
                };
            }
        };
        return new RouterContext(proxy, new MessageContext(), inbound, null, null);
    }

    static TransportOptions options(URI uri, String operation) {
        TransportOptions options = new TransportOptions();
        options.setURI(uri);
        options.setOperationName(operation);
        return options;
    }

    /** the pipeline routes the message to the business service: the business and client actions around the send */
    static ServiceTransportSender route(TransportEndPoint endPoint, TransportOptions options) throws Exception {
        ServiceTransportSender sender = new Sender(endPoint);
        Object[] send = { sender, null, options };
        around(new BusinessServiceRequest.LogBusinessInvocation(), null,
            () -> around(new BusinessServiceClientRequest.LogBusinessRequestInvocation(), null, () -> null, send), send);
        return sender;
    }

    @Before
    @After
    public void weblogic10() {
        System.clearProperty("oracle.apmaas.agent.containerVersion");
    }

    @Test
    public void proxyRequestRoutedToBusinessService() throws Exception {
        RequestHeaders incoming = new RequestHeaders();
        incoming.setHeader("X-ORACLE-APMAAS-AGENT-CONTEXT", "apm2;c0ffee");
        RouterContext router = router(PROXY, incoming);
        TransportOptions options = options(INVENTORY, "reserve");
        TransportEndPoint endPoint = endPoint(BUSINESS, INVENTORY);
        ServiceTransportSender[] sent = new ServiceTransportSender[1];
        around(new ProxyServiceRequest.LogProxyInvocation(), null, () -> {
            // an earlier call, not answered yet: what its transport left of the context links nothing
            route(endPoint, options(INVENTORY, "hold"));
            return sent[0] = route(endPoint, options);
        }, router);
        assertNull("taken from the request", incoming.getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT"));

        // the business service answers, through the listeners of the send, then the proxy responds
        ResponseMetaData response = new ResponseMetaData();
        response.getHeaders().setHeader("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT", "apmr;beef");
        HttpOutboundMessageContext outbound = new HttpOutboundMessageContext(response);
        APMAroundAction onResponse = new BusinessServiceResponse.LogBusinessInvocation();
        LoadBalanceFailoverListener listener = new LoadBalanceFailoverListener(options, endPoint, new PipelineListener(onResponse));
        around(onResponse, listener, () -> {
            listener.onReceiveResponse(outbound);
            return null;
        }, outbound);
        around(new ProxyServiceResponse.LogProxyInvocation(), null, () -> null, router, outbound);

        String proxy = reports.single("mode=Inbound", "genre=OSB_PROXY", "operation=Orders/proxy/OrderPS",
            "deployment=Orders", "info=ProxyService", "caller=c0ffee");
        String business = reports.single("mode=Wire", "genre=OSB_BUSINESS", "operation=Orders/business/InventoryBS.reserve",
            "caller=" + field(proxy, "id"));
        String client = reports.single("mode=Outbound", "genre=UNKNOWN", "operation=" + INVENTORY + "_reserve",
            "target=127.0.0.1:8081", "caller=" + field(business, "id"), "callee=beef", "async=true");
        RequestHeaders headers = sent[0].getMetaData().getHeaders();
        assertEquals("apm2;" + field(client, "id"), headers.getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT"));
        assertEquals("apm1;" + field(client, "id"), headers.getHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT"));
        assertEquals(3, reports.lines().size());
    }

    @Test
    public void businessServiceErrorAndPipelineFault() throws Exception {
        RouterContext router = router(PROXY, new RequestHeaders());
        TransportOptions options = options(INVENTORY, null);
        TransportEndPoint endPoint = endPoint(BUSINESS, INVENTORY);
        try {
            around(new ProxyServiceRequest.LogProxyInvocation(), null, () -> {
                route(endPoint, options);
                APMAroundAction onError = new BusinessServiceResponse.LogFaultInvocation();
                LoadBalanceFailoverListener listener = new LoadBalanceFailoverListener(options, endPoint, new PipelineListener(onError));
                HttpOutboundMessageContext outbound = new HttpOutboundMessageContext(new ResponseMetaData());
                around(onError, listener, () -> {
                    listener.onError(outbound, "BEA-380002", "Connection refused");
                    return null;
                }, outbound, "BEA-380002", "Connection refused");
                throw new IllegalStateException("routing failed");
            }, router);
            fail();
        } catch (IllegalStateException expected) {
        }
        reports.single("mode=Wire", "genre=OSB_BUSINESS", "operation=Orders/business/InventoryBS ",
            "fault=" + Service.class.getName() + " [BEA-380002]: Connection refused");
        // without the operation the client observation is named by the URI alone
        reports.single("mode=Outbound", "operation=" + INVENTORY + " ",
            "fault=" + Service.class.getName() + " [BEA-380002]: Connection refused");
        reports.single("mode=Inbound", "genre=OSB_PROXY", "fault=java.lang.IllegalStateException: routing failed");
    }

    @Test
    public void requestThatThrowsOnWeblogic12IsLeftToThe12cActions() throws Exception {
        System.setProperty("oracle.apmaas.agent.containerVersion", "12.2.1.4");
        Object[] send = { new Sender(endPoint(BUSINESS, INVENTORY)), null, new TransportOptions() };
        for (APMAroundAction action : new APMAroundAction[] { new JCAInboundServiceRequest.LogJCAInboundInvocation(),
            new BusinessServiceRequest.LogBusinessInvocation(), new BusinessServiceClientRequest.LogBusinessRequestInvocation(),
            new SplitJoinRequest.LogSplitJoinInvocation(), new SplitJoinRequest.LogSplitJoinInvocationV1() }) {
            try {
                around(action, null, () -> {
                    throw new IllegalStateException("adapter failed");
                }, send);
                fail();
            } catch (IllegalStateException expected) {
                assertEquals("adapter failed", expected.getMessage());
            }
        }
        assertEquals(0, reports.lines().size());
    }

    @Test
    public void jcaInboundToProxyCallingJcaBusinessService() throws Exception {
        Ref adapter = Ref.makeRef("JCA", Ref.getNames("Orders/adapters/OrderFile"));
        TransportOptions options = new TransportOptions();
        Map<String, Object> opaque = new HashMap<String, Object>();
        opaque.put("X-ORACLE-APMAAS-AGENT-CONTEXT", "apm2;aa");
        options.setOpaqueData(opaque);
        JCAInboundMessageContext message = new JCAInboundMessageContext(new JCATransportEndpoint(JCA_PROXY, adapter), null);
        RouterContext router = router(JCA_PROXY, new RequestHeaders());
        around(new JCAInboundServiceRequest.LogJCAInboundInvocation(), null, () -> {
            // the message's opaque data comes to the proxy's router
            router.getRouterOptions().setOpaqueData(options.getOpaqueData());
            around(new ProxyServiceRequest.LogProxyInvocation(), null, () -> {
                TransportOptions call = new TransportOptions();
                Ref table = Ref.makeRef("JCA", Ref.getNames("Orders/adapters/LedgerTable"));
                around(new JCAOutboundServiceRequest.LogJCAOutboundInvocation(), new JCATransportEndpoint(JCA_BUSINESS, table),
                    () -> null, new JCAOutboundMessageContext(call));
                return around(new JCAOutboundServiceResponse.LogJCAOutboundInvocation(),
                    new LoadBalanceFailoverListener(call, null, null), () -> null);
            }, router);
            return around(new ProxyServiceResponse.LogProxyInvocation(), null, () -> null, router, null);
        }, message, options);
        around(new JCAInboundServiceResponse.LogJCAInboundInvocation(), null, () -> null);

        String jca = reports.single("mode=Inbound", "genre=OSB_JCA", "operation=Orders/adapters/OrderFile ", "caller=aa");
        String proxy = reports.single("mode=Wire", "genre=OSB_PROXY", "operation=Orders/proxy/OrderFilePS", "caller=" + field(jca, "id"));
        reports.single("mode=Wire", "genre=OSB_JCA", "operation=Orders/adapters/LedgerTable", "caller=" + field(proxy, "id"));
        assertEquals(3, reports.lines().size());
    }

    @Test
    public void splitJoinPassesItsFlowContextAndEndsWithTimeoutFault() throws Exception {
        FlowSecurityContext security = new FlowSecurityContext();
        ProcessReference process = new ProcessReference("Orders/flows/Fanout");
        InboundDispatcher.InboundContext inbound = new InboundDispatcher.InboundContext("fanout", process, security);
        FlowDebuggerCallbackListener listener = new FlowDebuggerCallbackListener(inbound);
        TransportOptions call = new TransportOptions();
        around(new SplitJoinRequest.LogSplitJoinInvocation(), null, () -> {
            // the flow calls a service: the flow context goes with the call
            return around(new SplitJoinRequest.SetFlowContext(), null, () -> null,
                null, null, null, call, new DispatchContextImpl(process, security));
        }, null, inbound, listener);
        around(new SplitJoinResponse.LogSplitJoinFaultInvocation(), listener, () -> null,
            new Fault(BPELConstants.SYSTEM_REQUEST_TIMEOUT, "no reply in 30s"));

        String flow = reports.single("mode=Wire", "genre=OSB_SPLITJOIN", "operation=Orders/flows/Fanout.fanout",
            "deployment=Orders", "info=FLOW", "fault=" + Fault.class.getName() + " [BEA-380000]: no reply in 30s");
        assertEquals(field(flow, "id"), ((InvocationInfo) call.getOpaqueData().get("FLOW_CONTEXT")).operationId);
        assertNull("options handed back", security.getOpaqueOptions().get("TransportOptions"));
    }
}
