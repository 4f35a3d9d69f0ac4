package oracle.apmaas.agent.probe.jaxrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.handler.MessageContext;

import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.jaxrpc.action.PostJaxrpcAction;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/** A JAX-RPC call whose observation, kept in the call's message context, ends through PostJaxrpcAction. */
public class PostJaxrpcActionTest {

    @Rule
    public ReportCapture reports = new ReportCapture();

    /** the message context of one JAX-RPC call: its properties */
    static class CallContext implements MessageContext {
        final Map<String, Object> properties = new HashMap<String, Object>();

        public void setProperty(String name, Object value) {
            properties.put(name, value);
        }

        public Object getProperty(String name) {
            return properties.get(name);
        }

        public void removeProperty(String name) {
            properties.remove(name);
        }

        public boolean containsProperty(String name) {
            return properties.containsKey(name);
        }

        public Iterator<String> getPropertyNames() {
            return properties.keySet().iterator();
        }
    }

    /** the call of the JAX-RPC stack that the action is woven around */
    public static class Dispatcher {
        public void dispatch(MessageContext context) {
            if (context.containsProperty("reject")) {
                throw new IllegalStateException("rejected");
            }
        }
    }

    static CallContext started(InvocationInfo info, boolean outbound) {
        CallContext context = new CallContext();
        if (outbound) {
            PostJaxrpcAction.HANDLER.handleOutboundStart(info);
        } else {
            PostJaxrpcAction.HANDLER.handleInboundStart(info);
        }
        context.setProperty("oracle.apmaas.jaxrpc.info", info);
        return context;
    }

    static void call(CallContext context) throws Throwable {
        Dispatcher dispatcher = new Dispatcher();
        Instrumentor.around(new PostJaxrpcAction.WlsJaxRpcInvocation(),
            new LocalHolder(dispatcher, Instrumentor.method(Dispatcher.class, "dispatch"), context), () -> {
                dispatcher.dispatch(context);
                return null;
            });
    }

    @Test
    public void inboundCallEndsThroughTheAction() throws Throwable {
        CallContext context = started(new InvocationInfo("JAXRPC"), false);
        call(context);
        reports.single("mode=Inbound", "genre=JAXRPC", "caller=-");
        assertFalse(context.containsProperty("oracle.apmaas.jaxrpc.info"));
    }

    @Test
    public void outboundCallInsideAnObservationEndsWithTheFault() throws Throwable {
        InvocationInfo root = new InvocationInfo("TEST");
        PostJaxrpcAction.HANDLER.handleInboundStart(root);
        CallContext context = started(new InvocationInfo("JAXRPC"), true);
        context.setProperty("reject", true);
        try {
            call(context);
            fail();
        } catch (IllegalStateException expected) {
        }
        PostJaxrpcAction.HANDLER.handleInboundEnd(root);
        String line = reports.single("mode=Outbound", "genre=JAXRPC", "caller=" + root.operationId);
        assertTrue(line, line.contains("fault=java.lang.IllegalStateException: rejected"));
        // a second pass finds nothing left to end
        context.removeProperty("reject");
        call(context);
        assertEquals(2, reports.lines().size());
    }
}
