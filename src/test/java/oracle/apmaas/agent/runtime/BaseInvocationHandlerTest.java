package oracle.apmaas.agent.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.testing.ReportCapture;

public class BaseInvocationHandlerTest {

    @Rule
    public ReportCapture reports = new ReportCapture();

    private final InvocationHandler handler =
        AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.runtime.handler.BaseInvocationHandler");

    private static InvocationInfo info(String name, ProcessingMode mode) {
        InvocationInfo info = new InvocationInfo("TEST");
        info.operationName = name;
        info.processingMode = mode;
        return info;
    }

    @Test
    public void outboundContextLinksTheCalleeAndIsHandedOutOnce() {
        InvocationInfo client = info("client", ProcessingMode.Inbound);
        handler.handleInboundStart(client);
        InvocationInfo call = info("call", ProcessingMode.Outbound);
        call.targetHost = "127.0.0.1";
        call.targetPort = "8080";
        handler.handleOutboundStart(call);
        assertTrue(client.hasUnfinishedOutboundCall);
        String context = handler.getPropagationContext();
        String contextV1 = handler.getPropagationContextV1();
        assertNotNull(context);
        assertNotNull(contextV1);
        assertNull(handler.getPropagationContext());

        // the called server, linked by the context set before its inbound start
        handler.setPropagationContext(context);
        InvocationInfo served = info("served", ProcessingMode.Inbound);
        handler.handleInboundStart(served);
        assertSame(served, handler.readFlowContext(null));
        handler.handleInboundEnd(served);
        handler.setResponsePropagationContext(handler.getResponsePropagationContext());
        assertNull(handler.getResponsePropagationContext());

        handler.handleOutboundEnd(call);
        assertTrue(!client.hasUnfinishedOutboundCall);
        handler.handleInboundEnd(client);

        String callLine = reports.single("operation=call");
        String servedLine = reports.single("operation=served");
        assertTrue(callLine, callLine.contains("target=127.0.0.1:8080"));
        assertEquals(ReportCapture.field(callLine, "id"), ReportCapture.field(servedLine, "caller"));
        assertEquals(ReportCapture.field(servedLine, "id"), ReportCapture.field(callLine, "callee"));
        assertEquals(ReportCapture.field(reports.single("operation=client"), "id"), ReportCapture.field(callLine, "caller"));
    }

    @Test
    public void v1ContextAndMalformedContext() {
        handler.setPropagationContextV1("apm1;abc");
        InvocationInfo linked = info("linked", ProcessingMode.Inbound);
        handler.handleInboundStart(linked);
        handler.handleInboundEnd(linked);
        assertEquals("abc", ReportCapture.field(reports.single("operation=linked"), "caller"));

        handler.setPropagationContext("garbage");
        InvocationInfo unlinked = info("unlinked", ProcessingMode.Inbound);
        handler.handleInboundStart(unlinked);
        handler.handleInboundEnd(unlinked);
        assertEquals("-", ReportCapture.field(reports.single("operation=unlinked"), "caller"));
    }

    @Test
    public void endOfWhatEndedOrNeverStartedReportsNothing() {
        InvocationInfo earlier = info("earlier", ProcessingMode.Inbound);
        handler.handleInboundStart(earlier);
        handler.handleInboundEnd(earlier);
        handler.handleInboundEnd(earlier);
        handler.handleInboundEnd(info("never", ProcessingMode.Inbound));
        assertEquals(reports.lines().toString(), 1, reports.lines().size());
        assertNull("no response context of an earlier observation", handler.getResponsePropagationContext());
    }

    @Test
    public void flowContextIsClearedAfterTheEnd() {
        InvocationInfo outer = info("outer", ProcessingMode.Inbound);
        handler.handleInboundStart(outer);
        InvocationInfo inner = info("inner", ProcessingMode.Inbound);
        handler.handleInboundStart(inner);
        assertSame(inner, handler.readFlowContext(null));
        handler.handleInboundEnd(inner);
        assertSame(outer, handler.readFlowContext(null));
        handler.handleInboundEnd(outer);
        assertNull(handler.readFlowContext(null));
        // an outbound context nobody took is not left for a later inbound observation
        InvocationInfo call = info("lost", ProcessingMode.Outbound);
        handler.handleOutboundStart(call);
        handler.handleOutboundEnd(call);
        assertNull(handler.getPropagationContext());
    }
}
