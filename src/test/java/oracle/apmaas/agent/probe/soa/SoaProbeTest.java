package oracle.apmaas.agent.probe.soa;

import static oracle.apmaas.agent.testing.ReportCapture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import com.collaxa.cube.engine.ICubeContext;

import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.probe.soa.action.BpelCallbackAction;
import oracle.apmaas.agent.probe.soa.action.BpelInboundAction;
import oracle.apmaas.agent.probe.soa.action.DirectBindingInboundAction;
import oracle.apmaas.agent.probe.soa.action.DirectBindingOutboundAction;
import oracle.apmaas.agent.probe.soa.action.DirectBindingReferenceInboundAction;
import oracle.apmaas.agent.probe.soa.action.EdnConsumeAction;
import oracle.apmaas.agent.probe.soa.action.EdnHelperAction;
import oracle.apmaas.agent.probe.soa.action.EdnPublishAction;
import oracle.apmaas.agent.probe.soa.action.JcaInboundAction;
import oracle.apmaas.agent.probe.soa.action.LocalInvocationAction;
import oracle.apmaas.agent.probe.soa.action.MediatorInboundAction;
import oracle.apmaas.agent.probe.soa.action.MediatorParallelInboundAction;
import oracle.apmaas.agent.probe.soa.action.MediatorParallelOutboundAction;
import oracle.apmaas.agent.probe.soa.action.NormalizedMessageHelperAction;
import oracle.apmaas.agent.probe.soa.action.WebServiceInternalInboundAction;
import oracle.apmaas.agent.probe.soa.system.SoaConstants;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.fabric.blocks.BindingType;
import oracle.fabric.blocks.ImplementationType;
import oracle.fabric.blocks.ServiceTarget;
import oracle.fabric.blocks.event.BusinessEventBus;
import oracle.fabric.blocks.event.ComponentId;
import oracle.fabric.common.InvocationContext;
import oracle.fabric.common.NormalizedMessage;
import oracle.fabric.common.Operation;
import oracle.fabric.common.Wire;
import oracle.fabric.composite.model.CompositeConfigModel;
import oracle.fabric.composite.model.DirectBindingModel;
import oracle.integration.platform.blocks.event.BusinessEventImpl;
import oracle.integration.platform.blocks.event.jms2.EdnUtil;
import oracle.integration.platform.common.NMUtil;
import oracle.soa.management.ComponentDN;
import oracle.tip.mediator.common.message.MediatorMessage;

/**
 * Messages through two deployed composites, with the SOA actions run where the instrumentor weaves them.
 * OrderProcess: service OrderService (ws) and FileIn (jca), BPEL OrderBPEL, reference InventoryService (direct).
 * Inventory: service InventoryService (direct), Mediator InventoryMediator.
 */
public class SoaProbeTest {
    static final String A = "default/OrderProcess!1.0";
    static final String B = "default/Inventory!1.0";
    static final String CONTEXT = "X-ORACLE-APMAAS-AGENT-CONTEXT";
    static final ExecutorService OTHER_SERVER = Executors.newSingleThreadExecutor();

    @Rule
    public ReportCapture reports = new ReportCapture();

    /** a SOA platform method a message passes: it runs the message's next step */
    public static class Host {
        public Object request(NormalizedMessage nm, Operation op, InvocationContext ic, Callable<Object> next) throws Exception {
            return next.call();
        }
    }

    public static class ServiceHost extends Host implements ServiceTarget {
        @Override
        public Object request(NormalizedMessage nm, Operation op, InvocationContext ic, Callable<Object> next) throws Exception {
            return next.call();
        }
    }

    public static class BpelEngine {
        public Object process(ComponentDN dn, NormalizedMessage nm, String operation, ICubeContext ctx, Callable<Object> next)
                throws Exception {
            return next.call();
        }
    }

    public static class MediatorEngine {
        public Object request(MediatorMessage message, Callable<Object> next) throws Exception {
            return next.call();
        }
    }

    /** a direct-binding invoker: the called composite gets the transported message on its own server */
    public static class DirectInvoker {
        final boolean callback;

        public DirectInvoker(boolean callback) {
            this.callback = callback;
        }

        public Object request(String operation, NormalizedMessage nm, Remote remote) throws Exception {
            NormalizedMessage sent = NMUtil.transfer(nm, callback);
            return OTHER_SERVER.submit(() -> remote.call(sent)).get();
        }
    }

    public interface Remote {
        Object call(NormalizedMessage nm) throws Exception;
    }

    public static class Bus implements BusinessEventBus {
        NormalizedMessage published;

        public void publish(ComponentId publisher, NormalizedMessage event) {
            published = event;
        }
    }

    /** the event delivery network's JMS leg: allowed properties under valid JMS names */
    public static class EdnJms {
        public Map<String, Object> toJms(NormalizedMessage event) {
            Map<String, Object> props = new HashMap<String, Object>();
            for (String name : BusinessEventImpl.allowedPropertyNames) {
                if (event.getProperty(name) != null) {
                    props.put(EdnUtil.validAdapterEdnPropName(name), event.getProperty(name));
                }
            }
            return props;
        }

        static NormalizedMessage fromJms(Map<String, Object> props, QName type) {
            NormalizedMessage event = new NormalizedMessage(type, 0);
            for (String name : BusinessEventImpl.allowedPropertyNames) {
                if (props.get(EdnUtil.validAdapterEdnPropName(name)) != null) {
                    event.addProperty(name, props.get(EdnUtil.validAdapterEdnPropName(name)));
                }
            }
            return event;
        }

        public void deliver(ComponentId subscriber, NormalizedMessage event) {
        }
    }

    @BeforeClass
    public static void deploy() {
        CompositeConfigModel.deploy(new CompositeConfigModel(A).addBinding("OrderService", BindingType.WS)
            .addBinding("FileIn", BindingType.JCA).addComponent("OrderBPEL", ImplementationType.BPEL)
            .addBinding("InventoryService", BindingType.DIRECT));
        CompositeConfigModel.deploy(new CompositeConfigModel(B).addBinding("InventoryService", BindingType.DIRECT)
            .addComponent("InventoryMediator", ImplementationType.MEDIATOR));
        new NormalizedMessageHelperAction.WhiteListUpdater().process(null);
        new EdnHelperAction.WhiteListUpdater().process(null);
    }

    @AfterClass
    public static void stop() {
        OTHER_SERVER.shutdownNow();
    }

    static Object call(APMAroundAction action, Object host, String method, Object... args) {
        try {
            return Instrumentor.around(action, host, method, args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    static InvocationContext ic(String dn, String source, String target, boolean callback) {
        return new InvocationContext(dn, new Wire(dn + "/" + source, dn + "/" + target), callback);
    }

    static Operation op(String name) {
        return () -> name;
    }

    static NormalizedMessage nm() {
        return new NormalizedMessage(new QName("urn:orders", "order"), 0);
    }

    static void assertCaller(String line, String caller) {
        assertEquals(line, field(caller, "id"), field(line, "caller"));
    }

    /** a call of OrderProcess's reference over a direct binding to the Inventory composite's service */
    static Object reserve(NormalizedMessage nm, Remote inventory) {
        new DirectBindingOutboundAction.DBOutboundConstructionInst().process(new LocalHolder(null, null,
            new DirectBindingModel(CompositeConfigModel.lookup(A), "soadirect:/" + B + "/InventoryService", null)));
        return call(new DirectBindingOutboundAction(), new DirectInvoker(false), "request", "reserve", nm, inventory);
    }

    @Test
    public void requestThroughServiceComponentAndReferenceIntoSecondComposite() {
        NormalizedMessage nm = nm();
        NormalizedMessage received = (NormalizedMessage) call(new WebServiceInternalInboundAction(), new ServiceHost(), "request",
            nm, op("placeOrder"), ic(A, "OrderService", "OrderBPEL", false), (Callable<Object>) () ->
                call(new BpelInboundAction(), new BpelEngine(), "process", new ComponentDN(A, "OrderBPEL"), nm, "placeOrder",
                    null, (Callable<Object>) () ->
                        call(new DirectBindingReferenceInboundAction(), new Host(), "request", nm, op("reserve"),
                            ic(A, "OrderBPEL", "InventoryService", false), (Callable<Object>) () -> reserve(nm, sent ->
                                call(new DirectBindingInboundAction(), new ServiceHost(), "request", sent, op("reserve"),
                                    ic(B, "InventoryService", "InventoryMediator", false), (Callable<Object>) () ->
                                        call(new MediatorInboundAction(), new MediatorEngine(), "request", new MediatorMessage(
                                            "reserve", ic(B, "InventoryService", "InventoryMediator", false), sent),
                                            (Callable<Object>) () -> sent))))));

        String service = reports.single("genre=SOA_WS", "operation=OrderService.placeOrder");
        assertTrue(service, service.startsWith("observation mode=Inbound") && service.contains(" caller=-")
            && service.contains("deployment=default/OrderProcess file=OrderProcess.COMPOSITE info=OrderProcess_rev1.0"));
        String bpel = reports.single("mode=Inbound", "genre=SOA_BPEL", "operation=OrderBPEL.placeOrder");
        assertCaller(bpel, service);
        String reference = reports.single("mode=Inbound", "genre=SOA_DIRECT", "operation=InventoryService.reserve",
            "deployment=default/OrderProcess");
        assertCaller(reference, bpel);
        String outbound = reports.single("mode=Outbound", "genre=SOA_DIRECT", "operation=InventoryService.reserve",
            "deployment=default/OrderProcess");
        assertCaller(outbound, reference);
        String callee = reports.single("mode=Inbound", "genre=SOA_DIRECT", "deployment=default/Inventory",
            "operation=InventoryService.reserve", "info=Inventory_rev1.0");
        assertCaller(callee, outbound);
        assertCaller(reports.single("mode=Inbound", "genre=SOA_MEDIATOR", "operation=InventoryMediator.reserve"), callee);
        assertEquals("apm2;" + field(outbound, "id"), nm.getProperty(CONTEXT));
        assertEquals("apm1;" + field(outbound, "id"), nm.getProperty("apmprop"));
        assertTrue("taken off the callee's message", received.getProperties().isEmpty());
    }

    @Test
    public void referenceCallOutsideAnyObservationIsNotObserved() {
        NormalizedMessage nm = nm();
        reserve(nm, sent -> sent);
        assertEquals(0, reports.lines().size());
        assertNull(nm.getProperty(CONTEXT));
    }

    @Test
    public void eventPublishedWithContextIsConsumedLinkedToPublisher() throws Exception {
        Bus bus = new Bus();
        QName type = new QName("urn:orders", "OrderPlaced");
        NormalizedMessage event = new NormalizedMessage(type, 0);
        call(new BpelInboundAction(), new BpelEngine(), "process", new ComponentDN(A, "OrderBPEL"), nm(), "placeOrder", null,
            (Callable<Object>) () -> call(new EdnPublishAction(), bus, "publish", new ComponentId(A, "OrderBPEL"), event));
        EdnJms jms = new EdnJms();
        @SuppressWarnings("unchecked")
        Map<String, Object> props = (Map<String, Object>) call(new EdnHelperAction.PropagationInfoInjector(), jms, "toJms", event);
        NormalizedMessage delivered = EdnJms.fromJms(props, type);
        Object flowAfter = OTHER_SERVER.submit(() -> {
            call(new EdnConsumeAction(), jms, "deliver", new ComponentId(B, "InventoryMediator"), delivered);
            return SoaConstants.EDN_HANDLER.readFlowContext(null);
        }).get();

        String publish = reports.single("mode=Wire", "genre=SOA_EDN", "operation=OrderPlaced.publish", "deployment=default/OrderProcess");
        assertCaller(publish, reports.single("genre=SOA_BPEL", "operation=OrderBPEL.placeOrder"));
        String waitOut = reports.single("mode=Outbound", "genre=SOA_EDN", "operation=OrderPlaced.wait", "async=true", "duration=0ms");
        assertCaller(waitOut, publish);
        reports.single("mode=Inbound", "genre=SOA_EDN", "operation=OrderPlaced.wait", "deployment=default/Inventory");
        assertCaller(reports.single("mode=Inbound", "genre=SOA_MEDIATOR", "operation=InventoryMediator.receive",
            "deployment=default/Inventory"), publish);
        assertTrue("taken off the event", delivered.getProperties().isEmpty());
        assertNull("the publisher stands no longer in the consumer's flow", flowAfter);
    }

    @Test
    public void callbackToBpelIsLinkedThroughTheMessageOverTheCallProperties() {
        Map<String, Object> callProperties = new HashMap<String, Object>();
        callProperties.put(CONTEXT, "apm2;0");
        Remote orderBpel = sent -> call(new BpelCallbackAction(), new BpelEngine(), "process", new ComponentDN(A, "OrderBPEL"),
            null, "onReserved", (ICubeContext) key -> "__call-NM".equals(key) ? sent : callProperties, (Callable<Object>) () -> null);
        call(new DirectBindingInboundAction(), new ServiceHost(), "request", nm(), op("reserve"),
            ic(B, "InventoryService", "InventoryMediator", false), (Callable<Object>) () -> {
                new DirectBindingOutboundAction.DBCallbackConstructionInst().process(new LocalHolder(null, null,
                    "soadirect:/" + A + "/OrderService"));
                return call(new DirectBindingOutboundAction(), new DirectInvoker(true), "request", "onReserved", nm(), orderBpel);
            });

        String out = reports.single("mode=Outbound", "operation=OrderService.onReserved", "deployment=UNKNOWN");
        assertCaller(out, reports.single("mode=Inbound", "operation=InventoryService.reserve", "deployment=default/Inventory"));
        assertCaller(reports.single("mode=Inbound", "genre=SOA_BPEL", "operation=OrderBPEL.onReserved"), out);
        assertNull(callProperties.get(CONTEXT));
    }

    @Test
    public void parallelRoutingTakenUpOnAnotherThreadIsLinkedToTheMediator() throws Exception {
        MediatorMessage message = new MediatorMessage("reserve", ic(B, "InventoryService", "InventoryMediator", false), nm());
        call(new MediatorInboundAction(), new MediatorEngine(), "request", message, (Callable<Object>) () ->
            call(new MediatorParallelOutboundAction(), new MediatorEngine(), "request", message, (Callable<Object>) () -> null));
        OTHER_SERVER.submit(() -> call(new MediatorParallelInboundAction(), new MediatorEngine(), "request", message,
            (Callable<Object>) () -> null)).get();

        String handOver = reports.single("mode=Outbound", "genre=SOA_MEDIATOR", "operation=InventoryService.parallel", "async=true");
        assertCaller(handOver, reports.single("mode=Inbound", "operation=InventoryMediator.reserve"));
        assertCaller(reports.single("mode=Inbound", "genre=SOA_DIRECT", "operation=InventoryService.parallel"), handOver);
        assertTrue(message.getNormalizedMessage().getProperties().isEmpty());
    }

    @Test
    public void faultEndsTheObservationsItPasses() {
        NormalizedMessage nm = nm();
        try {
            call(new JcaInboundAction(), new ServiceHost(), "request", nm, op("importOrders"), ic(A, "FileIn", "OrderBPEL", false),
                (Callable<Object>) () -> call(new LocalInvocationAction(), new Host(), "request", nm, op("check"),
                    ic(A, "Checker", "OrderBPEL", false), (Callable<Object>) () -> {
                        throw new IllegalStateException("out of stock");
                    }));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("out of stock", e.getMessage());
        }
        String fault = "fault=java.lang.IllegalStateException: out of stock";
        String jca = reports.single("mode=Inbound", "genre=SOA_JCA", "operation=FileIn.importOrders", fault);
        assertCaller(reports.single("mode=Wire", "genre=SOA_LOCAL", "operation=Checker.check", fault), jca);
    }
}
