package oracle.apmaas.agent.probe.osb12c;

import static oracle.apmaas.agent.probe.osb11g.Osb11gProbeTest.around;
import static oracle.apmaas.agent.probe.osb11g.Osb11gProbeTest.ref;
import static oracle.apmaas.agent.testing.ReportCapture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.bea.alsb.flow.messaging.dispatcher.inbound.FlowDispatcher;
import com.bea.bpel.interpreter.execution.ExecutionContext;
import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.FaultType;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineContextImpl;
import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.service.handlerchain.handlers.OutboundMessageContentHandler;
import com.bea.wli.sb.service.handlerchain.handlers.ServiceInvoker;
import com.bea.wli.sb.service.handlerchain.handlers.UpdateOutboundStatistics;
import com.bea.wli.sb.services.dispatcher.DispatchContext;
import com.bea.wli.sb.services.dispatcher.DispatchException;
import com.bea.wli.sb.services.dispatcher.callback.CallbackContext;
import com.bea.wli.sb.services.dispatcher.callback.CallbackOptions;
import com.bea.wli.sb.services.dispatcher.message.FaultMessage;
import com.bea.wli.sb.services.dispatcher.message.ResponseMessage;
import com.bea.wli.sb.transports.RequestHeaders;
import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.ResponseMetaData;
import com.bea.wli.sb.transports.TransportSender;
import com.bea.wli.sb.transports.client.SOAMessage;
import com.bea.wli.sb.transports.client.impl.SBMessageContextImpl;

import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.probe.osb12c.action.BusinessServiceRequest;
import oracle.apmaas.agent.probe.osb12c.action.BusinessServiceResponse;
import oracle.apmaas.agent.probe.osb12c.action.PipelineRequest;
import oracle.apmaas.agent.probe.osb12c.action.PipelineResponse;
import oracle.apmaas.agent.probe.osb12c.action.SoaContextPropagationAction;
import oracle.apmaas.agent.probe.osb12c.action.ProxyServiceRequest;
import oracle.apmaas.agent.probe.osb12c.action.ProxyServiceResponse;
import oracle.apmaas.agent.probe.osb12c.action.SplitJoinRequest;
import oracle.apmaas.agent.probe.osb12c.action.SplitJoinResponse;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonInfo;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.soa.api.message.Message;

/**
 * Plays Service Bus 12c's dispatcher on its stand-ins: a proxy request through its pipeline to business
 * services and split-joins, with the actions run where the instrumentor weaves them.
 */
public class Osb12cProbeTest {

    static final Ref PROXY = ref("ProxyService", "Billing/proxy/InvoicePS", true, "http");
    static final Ref PIPELINE = Ref.makeRef("Pipeline", Ref.getNames("Billing/pipeline/InvoicePP"));
    static final Ref BUSINESS = ref("BusinessService", "Billing/business/LedgerBS", false, "http");
    static final Ref FLOW = Ref.makeRef("FLOW", Ref.getNames("Billing/flows/Settle"));

    @Rule
    public ReportCapture reports = new ReportCapture();

    static class Fault implements ResponseMessage, FaultMessage {
        public Object getMetaData() {
            return new ResponseMetaData();
        }

        public String getErrorCode() {
            return "BEA-382500";
        }

        public String getErrorMessage() {
            return "service callout failed";
        }
    }

    /** a split-join process instance: the opaque data it was started with */
    static class ProcessInstance {
        final Map<String, Object> opaque = new HashMap<String, Object>();

        Map<String, Object> getOpaqueData() {
            return opaque;
        }
    }

    static void process(APMStatelessAction action, Object target, Object... args) {
        action.process(new LocalHolder(target, null, args));
    }

    static DispatchContext dispatch(Ref source, RequestHeaders headers) {
        RequestMetaData metaData = new RequestMetaData(headers);
        return new DispatchContext(source, () -> metaData);
    }

    static RequestHeaders headers(DispatchContext context) throws Exception {
        return ((RequestMetaData) context.getRequest().getMetaData()).getHeaders();
    }

    /** the proxy's pipeline runs (throwing or not), then its response side */
    static void pipeline(DispatchContext proxy, MessageContext message, Callable<Object> body) throws Exception {
        PipelineContextImpl pipeline = new PipelineContextImpl(PIPELINE, proxy, true, false);
        try {
            around(new PipelineRequest.LogInvocation(), null, body, message, pipeline);
        } finally {
            around(new PipelineResponse.LogInvocation(), null, () -> null, new RouterContext(PIPELINE, message, null, pipeline, proxy));
        }
    }

    /** the pipeline calls the business service, whose response comes back through its callback */
    static DispatchContext callBusiness(ResponseMessage response) throws Exception {
        DispatchContext business = dispatch(PROXY, new RequestHeaders());
        business.getOptions().setURI(URI.create("http://127.0.0.1:9090/ledger"));
        UpdateOutboundStatistics statistics = new UpdateOutboundStatistics(BUSINESS);
        around(new BusinessServiceRequest.LogBusinessInvocation(), statistics, () -> null, business);
        CallbackContext<ResponseMessage> callback = new CallbackContext<ResponseMessage>(new CallbackOptions(), response);
        process(new BusinessServiceResponse.LogResponseFlag(), statistics, business, callback);
        // the response arrives on another thread
        FutureTask<Object> onResponse = new FutureTask<Object>(
            () -> around(new BusinessServiceResponse.LogBusinessInvocation(), new OutboundMessageContentHandler(BUSINESS), () -> null, business));
        new Thread(onResponse).start();
        onResponse.get();
        return business;
    }

    @Before
    public void weblogic12() {
        System.setProperty("oracle.apmaas.agent.containerVersion", "12.2.1.4");
    }

    @After
    public void clear() {
        System.clearProperty("oracle.apmaas.agent.containerVersion");
    }

    @Test
    public void proxyThroughPipelineToBusinessService() throws Exception {
        RequestHeaders incoming = new RequestHeaders();
        incoming.setHeader("X-ORACLE-APMAAS-AGENT-CONTEXT", "apm2;d00d");
        DispatchContext proxy = dispatch(PROXY, incoming);
        ServiceInvoker invoker = new ServiceInvoker(PROXY);
        DispatchContext[] business = new DispatchContext[1];
        around(new ProxyServiceRequest.LogProxyInvocation(), invoker,
            () -> {
                pipeline(proxy, new MessageContext(), () -> business[0] = callBusiness(() -> new ResponseMetaData()));
                return null;
            }, proxy);
        ResponseMetaData response = new ResponseMetaData();
        process(new ProxyServiceResponse.LogProxyInvocation(), invoker, proxy, new CallbackContext<ResponseMessage>(null, () -> response));
        assertNull("taken from the request", incoming.getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT"));

        String inbound = reports.single("mode=Inbound", "genre=OSB_PROXY", "operation=Billing/proxy/InvoicePS ",
            "deployment=Billing", "caller=d00d");
        String pipeline = reports.single("mode=Wire", "genre=OSB_PIPELINE", "operation=Billing/pipeline/InvoicePP ",
            "caller=" + field(inbound, "id"));
        String wire = reports.single("mode=Wire", "genre=OSB_BUSINESS", "operation=Billing/business/LedgerBS ",
            "caller=" + field(pipeline, "id"));
        String client = reports.single("mode=Outbound", "genre=UNKNOWN", "operation=http://127.0.0.1:9090/ledger ",
            "target=127.0.0.1:9090", "caller=" + field(wire, "id"), "async=true");
        RequestHeaders outgoing = headers(business[0]);
        assertEquals("apm2;" + field(client, "id"), outgoing.getHeader("X-ORACLE-APMAAS-AGENT-CONTEXT"));
        assertEquals("apm1;" + field(client, "id"), outgoing.getHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT"));
        assertEquals(field(inbound, "id"), response.getHeaders().getHeader("X-ORACLE-APMCS-REQUEST-ID"));
        assertEquals(4, reports.lines().size());
        assertNull("ended, on the other thread", OsbCommonInfo.BUSINESS_SERVICE_HANDLER_2.getCurrentOperationId(null));
    }

    @Test
    public void proxyRequestWithoutHeadersTakesTheServletRequestsContext() throws Exception {
        Map<String, String> sent = new HashMap<String, String>();
        sent.put("X-ORACLE-APMAAS-AGENT-CONTEXT", "apm2;d00d");
        sent.put("X-ORACLE-APMAAS-OUTBOUND-CONTEXT", "apm1;d00d");
        DispatchContext proxy = dispatch(PROXY, null);
        proxy.getOptions().getOptions().put("javax.servlet.http.request", Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> Collections.enumeration(Collections.singleton(sent.get(a[0])))));
        ServiceInvoker invoker = new ServiceInvoker(PROXY);
        around(new ProxyServiceRequest.LogProxyInvocation(), invoker, () -> null, proxy);
        process(new ProxyServiceResponse.LogProxyInvocation(), invoker, proxy, new CallbackContext<ResponseMessage>(null, () -> new ResponseMetaData()));
        reports.single("mode=Inbound", "genre=OSB_PROXY", "caller=d00d");
    }

    @Test
    public void requestThatThrowsWithoutAnObservationIsLeftAlone() throws Exception {
        System.clearProperty("oracle.apmaas.agent.containerVersion");
        Object[][] calls = { { new ProxyServiceRequest.LogProxyInvocation(), new ServiceInvoker(PROXY) },
            { new PipelineRequest.LogInvocation(), null }, { new SplitJoinRequest.LogSplitJoinInvocation(), new FlowDispatcher(FLOW, true, true) },
            { new BusinessServiceRequest.LogBusinessInvocation(), new UpdateOutboundStatistics(BUSINESS) } };
        for (Object[] call : calls) {
            try {
                around((APMAroundAction) call[0], call[1], () -> {
                    throw new DispatchException("no route");
                }, dispatch(PROXY, new RequestHeaders()));
                fail();
            } catch (DispatchException expected) {
                assertEquals("no route", expected.getMessage());
            }
        }
        assertEquals(0, reports.lines().size());
    }

    @Test
    public void pipelineFaultsEndOnceAndProxyRespondsWithFault() throws Exception {
        DispatchContext proxy = dispatch(PROXY, new RequestHeaders());
        ServiceInvoker invoker = new ServiceInvoker(PROXY);
        MessageContext message = new MessageContext();
        around(new ProxyServiceRequest.LogProxyInvocation(), invoker, () -> {
            try {
                pipeline(proxy, message, () -> {
                    callBusiness(new Fault());
                    // the error handler records the fault, then the pipeline gives up
                    message.setFault(new FaultType() {
                        public String getErrorCode() {
                            return "BEA-382500";
                        }

                        public String getReason() {
                            return "handled";
                        }
                    });
                    throw new IllegalStateException("stage failed");
                });
            } catch (IllegalStateException e) {
                // the dispatcher answers with a fault message
            }
            return null;
        }, proxy);
        process(new ProxyServiceResponse.LogFaultInvocation(), invoker, proxy, new CallbackContext<ResponseMessage>(null, new Fault()));

        String fault = Fault.class.getName().replace('$', '.') + " [BEA-382500]: service callout failed";
        reports.single("mode=Wire", "genre=OSB_BUSINESS", "fault=" + fault);
        reports.single("mode=Outbound", "genre=UNKNOWN", "fault=" + fault);
        reports.single("mode=Wire", "genre=OSB_PIPELINE", "fault=java.lang.IllegalStateException: stage failed");
        reports.single("mode=Inbound", "genre=OSB_PROXY", "fault=" + fault);
        assertEquals(4, reports.lines().size());
    }

    @Test
    public void splitJoinRunsInItsFlowContext() throws Exception {
        DispatchContext flow = dispatch(PROXY, new RequestHeaders());
        CallbackOptions options = new CallbackOptions();
        around(new SplitJoinRequest.LogSplitJoinInvocation(), new FlowDispatcher(FLOW, true, false),
            () -> around(new SplitJoinRequest.TraceSplitJoinToProcess(), null, () -> options), flow);

        // the split-join engine runs the process on its own thread, with the flow context it was given
        ProcessInstance instance = new ProcessInstance();
        instance.opaque.put("FLOW_CONTEXT", flow.getOptions().getOptions().get("FLOW_CONTEXT"));
        String[] current = new String[2];
        Thread engine = new Thread(() -> {
            try {
                around(new SplitJoinRequest.SetFlowContextInThreadLocal(), null,
                    () -> current[0] = OsbCommonInfo.SPLIT_JOIN_HANDLER_2.getCurrentOperationId(null), new ExecutionContext(instance));
                current[1] = OsbCommonInfo.SPLIT_JOIN_HANDLER_2.getCurrentOperationId(null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        engine.start();
        engine.join();
        process(new SplitJoinResponse.LogSplitJoinInvocation(), null, new CallbackContext<ResponseMessage>(options, null));

        String line = reports.single("mode=Wire", "genre=OSB_SPLITJOIN", "operation=Billing/flows/Settle ", "info=FLOW");
        assertEquals(field(line, "id"), current[0]);
        assertNull("cleared after the run", current[1]);
        assertNull(flow.getOptions().getOptions().get("ServiceRef"));
        assertEquals(1, reports.lines().size());
    }

    /** a split-join dispatch that throws, on the request side, with errors thrown or not */
    static void dispatchThrows(DispatchContext flow, boolean throwOnError, Callable<Object> beforeThrow) throws Exception {
        try {
            around(new SplitJoinRequest.LogSplitJoinInvocation(), new FlowDispatcher(FLOW, true, throwOnError), () -> {
                beforeThrow.call();
                throw new DispatchException("no split-join instance");
            }, flow);
            fail("the dispatch threw");
        } catch (DispatchException e) {
            assertEquals("no split-join instance", e.getMessage());
        }
    }

    @Test
    public void splitJoinDispatchThatThrowsEndsThereOnlyWhenErrorsAreThrown() throws Exception {
        dispatchThrows(dispatch(PROXY, new RequestHeaders()), true, () -> null);
        reports.single("mode=Wire", "genre=OSB_SPLITJOIN", "fault=com.bea.wli.sb.services.dispatcher.DispatchException: no split-join instance");
        assertNull("ended", OsbCommonInfo.SPLIT_JOIN_HANDLER_2.getCurrentOperationId(null));

        // without throw-on-error the fault callback ends it
        CallbackOptions options = new CallbackOptions();
        dispatchThrows(dispatch(PROXY, new RequestHeaders()), false,
            () -> around(new SplitJoinRequest.TraceSplitJoinToProcess(), null, () -> options));
        assertEquals(1, reports.lines().size());
        process(new SplitJoinResponse.LogSplitJoinFaultInvocation(), null, new CallbackContext<ResponseMessage>(options, new Fault()));
        reports.single("mode=Wire", "genre=OSB_SPLITJOIN", "fault=" + Fault.class.getName().replace('$', '.') + " [BEA-382500]: service callout failed");
        assertEquals(2, reports.lines().size());
    }

    @Test
    public void contextPassesToSoaAndBack() throws Throwable {
        RequestHeaders outgoing = new RequestHeaders();
        outgoing.setHeader("PROPAGATION_CONTEXT", "apm1;osb");
        outgoing.setHeader("X-ORACLE-APMAAS-AGENT-CONTEXT", "apm2;osb");
        TransportSender sender = () -> new RequestMetaData(outgoing);
        Map<String, Object> properties = new HashMap<String, Object>();
        Message soaMessage = new Message() {
            public Object getProperty(String name) {
                return properties.get(name);
            }

            public void setProperty(String name, Object value) {
                properties.put(name, value);
            }
        };
        // the SOA message made for the transport sender carries the context
        Instrumentor.around(new SoaContextPropagationAction.SetOsbContext(), new LocalHolder(null, null, sender), () -> soaMessage);
        // and hands it to the headers of the Service Bus request made from it
        SBMessageContextImpl request = new SBMessageContextImpl(new SOAMessage(soaMessage));
        process(new SoaContextPropagationAction.SetSoaContext(), null, request);
        assertEquals("apm1;osb", request.getRequestHeaders().get("X-ORACLE-APMAAS-OUTBOUND-CONTEXT"));
        assertEquals("apm2;osb", request.getRequestHeaders().get("X-ORACLE-APMAAS-AGENT-CONTEXT"));
    }
}
