package oracle.apmaas.agent.probe.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.probe.simulator.action.SimulatorAction;
import oracle.apmaas.agent.probe.simulator.action.SimulatorWireAction;
import oracle.apmaas.agent.runtime.context.SimulatorFlowContext;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.common.testappsApi.simulator.SimulatedRequestInstance;
import oracle.apmaas.common.testappsApi.simulator.SimulatedServer;
import oracle.apmaas.common.testappsApi.simulator.api.OperationRelationship;

public class SimulatorProbeTest {

    @Rule
    public ReportCapture reports = new ReportCapture();

    private final SimulatorAction action = new SimulatorAction();
    private final SimulatedServer front = new SimulatedServer("front", "front-host");
    private final SimulatedServer back = new SimulatedServer("back", "back-host");
    private final SimulatedServer.Deployment.Operation order = front.deploy("shop", "war").operation("order", "SERVLET");
    private final SimulatedServer.Deployment.Operation stock = back.deploy("stock", "ear").operation("reserve", "EJB");

    /** the simulator running a request on the front server that calls the back server, on a thread of its own */
    private void request(OperationRelationship relationship, boolean fault) throws InterruptedException {
        SimulatedRequestInstance ins = new SimulatedRequestInstance(new SimulatorFlowContext());
        action.requestStart(front, ins, order);
        action.callStart(ins, order, stock, relationship);
        onBackServer(ins, fault);
        action.callEnd(ins, order, stock, fault);
        action.requestEnd(ins, order, false);
    }

    private void onBackServer(SimulatedRequestInstance ins, boolean fault) throws InterruptedException {
        Thread backThread = new Thread(() -> {
            action.requestStart(back, ins, stock);
            action.requestEnd(ins, stock, fault);
        });
        backThread.start();
        backThread.join();
    }

    @Test
    public void twoServerRequestIsLinkedThroughTheRequestInstance() throws Exception {
        request(OperationRelationship.Remote, false);
        String caller = reports.single("mode=Inbound", "genre=SERVLET", "operation=order", "deployment=shop",
            "file=shop.war", "info=front/shop");
        String call = reports.single("mode=Outbound", "operation=reserve", "target=back-host:80");
        String callee = reports.single("mode=Inbound", "genre=EJB", "operation=reserve", "file=stock.ear", "info=back/stock");
        assertEquals(ReportCapture.field(caller, "id"), ReportCapture.field(call, "caller"));
        assertEquals(ReportCapture.field(call, "id"), ReportCapture.field(callee, "caller"));
    }

    @Test
    public void localCallCarriesTheUnserializedContext() throws Exception {
        request(OperationRelationship.LocalWithUnserializedPropagation, false);
        String call = reports.single("mode=Outbound", "operation=reserve", "deployment=stock", "info=front/stock");
        assertTrue(call, !call.contains("target="));
        assertEquals(ReportCapture.field(call, "id"), ReportCapture.field(reports.single("mode=Inbound", "operation=reserve"), "caller"));
    }

    @Test
    public void callWithoutPropagationLeavesTheCalleeUnlinked() throws Exception {
        request(OperationRelationship.RemoteWithoutPropagation, false);
        assertEquals("-", ReportCapture.field(reports.single("mode=Inbound", "operation=reserve"), "caller"));
    }

    @Test
    public void asyncCallPassesTheContextToTheAsyncRequest() throws Exception {
        SimulatedRequestInstance ins = new SimulatedRequestInstance(new SimulatorFlowContext());
        SimulatedRequestInstance async = new SimulatedRequestInstance(new SimulatorFlowContext());
        action.requestStart(front, ins, order);
        action.callAyncStart(ins, async, order, stock, OperationRelationship.Remote);
        onBackServer(async, false);
        action.callEnd(ins, order, stock, false);
        action.requestEnd(ins, order, false);
        String call = reports.single("mode=Outbound", "operation=reserve", "async=true");
        assertEquals(ReportCapture.field(call, "id"), ReportCapture.field(reports.single("mode=Inbound", "operation=reserve"), "caller"));
    }

    @Test
    public void faultsEndBothSides() throws Exception {
        for (int i = 0; i < 4; i++) {
            request(OperationRelationship.Remote, true);
        }
        assertEquals(reports.lines().toString(), 8, reports.matching("operation=reserve", "fault=").size());
        assertTrue(reports.matching("operation=order", "fault=").isEmpty());
    }

    @Test
    public void wireCallOpensOutboundAndLinkedInbound() {
        SimulatorWireAction wire = new SimulatorWireAction();
        SimulatedRequestInstance ins = new SimulatedRequestInstance(new SimulatorFlowContext());
        action.requestStart(front, ins, order);
        wire.requestStart(front, ins, stock);
        wire.requestEnd(ins, stock, true);
        action.requestEnd(ins, order, false);
        // an end with nothing open
        wire.requestEnd(ins, stock, false);
        assertEquals(3, reports.lines().size());
        String out = reports.single("mode=Outbound", "operation=reserve", "fault=");
        String in = reports.single("mode=Inbound", "operation=reserve", "info=front/stock", "fault=");
        assertEquals(ReportCapture.field(out, "id"), ReportCapture.field(in, "caller"));
        assertEquals(ReportCapture.field(reports.single("operation=order"), "id"), ReportCapture.field(out, "caller"));
    }
}
