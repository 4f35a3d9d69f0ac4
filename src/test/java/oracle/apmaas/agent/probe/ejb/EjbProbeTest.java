package oracle.apmaas.agent.probe.ejb;

import static oracle.apmaas.agent.testing.ReportCapture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.ejb.action.weblogic.EjbContextPropagation;
import oracle.apmaas.agent.probe.ejb.action.weblogic.EjbRemoteBusinessIntfProxyAction;
import oracle.apmaas.agent.probe.ejb.action.weblogic.EjbWlsCallLoggingAction;
import oracle.apmaas.agent.probe.ejb.action.weblogic12.EjbWls12LoggingAction;
import oracle.apmaas.agent.probe.ejb.action.weblogic12.EjbWls12TimerAction;
import oracle.apmaas.agent.probe.ejb.system.weblogic12.EjbWls12Constants;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import weblogic.ejb.container.interfaces.BeanInfo;
import weblogic.ejb.container.interfaces.BeanManager;
import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.ejb.container.interfaces.WLEnterpriseBean;
import weblogic.ejb.container.internal.SessionEJBContextImpl;
import weblogic.rjvm.JVMID;
import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.internal.StubInfo;
import weblogic.rmi.internal.StubInfoIntf;
import weblogic.rmi.spi.InboundRequest;
import weblogic.rmi.spi.OutboundResponse;

/** Session beans on the WebLogic container and RMI stand-ins, the EJB actions run at each woven point. */
public class EjbProbeTest {

    @Rule
    public ReportCapture reports = new ReportCapture();

    private static final ExecutorService SERVER = Executors.newSingleThreadExecutor();

    @AfterClass
    public static void stopServer() {
        SERVER.shutdown();
    }

    public interface Orders {
        String place(String item);

        String find(String id);

        String find(String id, int version);
    }

    public static class OrdersBean implements Orders {
        @Override
        public String place(String item) {
            if (item.isEmpty()) {
                throw new IllegalArgumentException("no item");
            }
            return "order:" + item;
        }

        @Override
        public String find(String id) {
            return id;
        }

        @Override
        public String find(String id, int version) {
            return id + version;
        }
    }

    /** WebLogic's container: runs the bean instances of its deployment, each call woven with the 12c action */
    public static class Container implements BeanManager {
        final SessionEJBContextImpl context = new SessionEJBContextImpl(this);
        final OrdersBean_Impl bean = new OrdersBean_Impl(context);

        @Override
        public BeanInfo getBeanInfo() {
            return new BeanInfo() {
                public Class getBeanClass() {
                    return OrdersBean.class;
                }

                public DeploymentInfo getDeploymentInfo() {
                    return new DeploymentInfo() {
                        public String getApplicationName() {
                            return "shop";
                        }

                        public String getJarFileName() {
                            return "orders-ejb.jar";
                        }

                        public String getModuleURI() {
                            return "orders-ejb";
                        }
                    };
                }
            };
        }

        Object call(Object target, Method method, Object... args) throws Throwable {
            context.setInvokedBusinessInterface(Orders.class);
            return Instrumentor.around(new EjbWls12LoggingAction(), target, method, args);
        }

        Object call(String name, Object... args) throws Throwable {
            Class<?>[] types = Arrays.stream(args).map(a -> a instanceof Integer ? int.class : a.getClass())
                .toArray(Class<?>[]::new);
            return call(bean, OrdersBean.class.getMethod(name, types), args);
        }

        /** a timer of the bean expires: its timeout work places an order */
        public void timeout() throws Throwable {
            call("place", "restock");
        }

        /** the RMI server side of a remote call: reads the caller's contexts, then calls the bean */
        public Object dispatch(String name, InboundRequest request, Object[] args) throws Throwable {
            return call(name, args);
        }
    }

    /** the class WebLogic's EJB compiler makes of the bean */
    public static class OrdersBean_Impl extends OrdersBean implements WLEnterpriseBean {
        final SessionEJBContextImpl context;

        OrdersBean_Impl(SessionEJBContextImpl context) {
            this.context = context;
        }

        @Override
        public javax.ejb.EJBContext __WL_getEJBContext() {
            return context;
        }
    }

    private final Container container = new Container();

    @Test
    public void localCallInsideRunningObservationIsWireWithBeanDeployment() throws Throwable {
        InvocationInfo request = new InvocationInfo("TEST");
        EjbWls12Constants.HANDLER.handleInboundStart(request);
        assertEquals("order:pen", container.call("place", "pen"));
        EjbWls12Constants.HANDLER.handleInboundEnd(request);

        String line = reports.single("mode=Wire", "genre=EJB", "operation=" + Orders.class.getName() + ".place",
            "deployment=shop", "file=orders-ejb.jar", "info=orders-ejb");
        assertEquals(request.operationId, field(line, "caller"));
    }

    /** one RMI message: the contexts the client puts on the request, read by the server */
    static class RmiMessage implements OutboundResponse, InboundRequest {
        final Map<Integer, Object> contexts = new HashMap<Integer, Object>();

        public void setContext(int id, Object context) {
            contexts.put(id, context);
        }

        public Object getContext(int id) {
            return contexts.get(id);
        }
    }

    /** WebLogic's RMI stub of the remote bean on the client */
    public class OrdersStub implements StubInfoIntf, Orders {
        final StubInfo stubInfo;

        OrdersStub(JVMID host) {
            RemoteReference ref = () -> host;
            stubInfo = new StubInfo(ref);
        }

        public StubInfo getStubInfo() {
            return stubInfo;
        }

        private Object remote(String name, Object... args) {
            RmiMessage request = new RmiMessage();
            new EjbContextPropagation.PropagateContextClientSide().process(new LocalHolder(this, null, request));
            Method dispatch = Instrumentor.method(Container.class, "dispatch");
            try {
                return SERVER.submit(() -> {
                    try {
                        return Instrumentor.around(new EjbContextPropagation.ReadPropagatedContextServerSide(),
                            container, dispatch, name, request, args);
                    } catch (Throwable t) {
                        throw new IllegalStateException(t);
                    }
                }).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public String place(String item) {
            return (String) remote("place", item);
        }

        public String find(String id) {
            return (String) remote("find", id);
        }

        public String find(String id, int version) {
            return (String) remote("find", id, version);
        }
    }

    /** the remote business interface: a proxy whose handler calls the stub, each part woven as on WebLogic */
    private Orders remoteOrders(JVMID host) {
        OrdersStub stub = new OrdersStub(host);
        Object handler = new Object() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                return Instrumentor.around(new EjbWlsCallLoggingAction(), stub,
                    OrdersStub.class.getMethod(method.getName(), method.getParameterTypes()), args);
            }
        };
        Method invoke = Instrumentor.method(handler.getClass(), "invoke");
        return (Orders) Proxy.newProxyInstance(Orders.class.getClassLoader(), new Class<?>[] { Orders.class },
            (p, m, a) -> Instrumentor.around(new EjbRemoteBusinessIntfProxyAction(), handler, invoke, p, m, a));
    }

    @Test
    public void remoteCallCarriesContextToTheCalleesInboundObservation() throws Throwable {
        assertEquals("order:pen", remoteOrders(new JVMID("orders.example", 7002)).place("pen"));

        String operation = "operation=" + Orders.class.getName() + ".place";
        String client = reports.single("mode=Outbound", "genre=EJB", operation, "target=orders.example:7002");
        String server = reports.single("mode=Inbound", "genre=EJB", operation, "deployment=shop",
            "file=orders-ejb.jar", "info=orders-ejb");
        assertEquals(field(client, "id"), field(server, "caller"));
    }

    @Test
    public void callToBeanInThisJvmGivesNoOutboundObservation() throws Throwable {
        remoteOrders(JVMID.localID()).place("pen");
        assertTrue(reports.lines().toString(), reports.matching("mode=Outbound").isEmpty());
        reports.single("mode=Wire", "operation=" + Orders.class.getName() + ".place", "caller=-");
    }

    @Test
    public void ejb2ComponentInterfaceNamesTheCall() throws Throwable {
        Legacy legacy = new LegacyBean_Impl(container.context);
        container.call(legacy, LegacyBean_Impl.class.getMethod("status"));
        reports.single("mode=Wire", "operation=" + Legacy.class.getName() + ".status", "deployment=shop");
    }

    public interface Legacy extends EJBLocalObject {
        String status();
    }

    /** an EJB 2 local object as WebLogic generates it for the bean */
    public static class LegacyBean_Impl implements Legacy, WLEnterpriseBean {
        final SessionEJBContextImpl context;

        LegacyBean_Impl(SessionEJBContextImpl context) {
            this.context = context;
        }

        public String status() {
            return "ok";
        }

        public javax.ejb.EJBContext __WL_getEJBContext() {
            return context;
        }

        public EJBLocalHome getEJBLocalHome() {
            return null;
        }

        public Object getPrimaryKey() {
            return null;
        }

        public void remove() {
        }

        public boolean isIdentical(EJBLocalObject other) {
            return other == this;
        }
    }

    @Test
    public void timerStartsAnInboundObservationForTheWorkItDoes() throws Throwable {
        Instrumentor.around(new EjbWls12TimerAction(), container, "timeout");
        String timer = reports.single("mode=Inbound", "genre=EJB", "caller=-");
        String work = reports.single("mode=Wire", "operation=" + Orders.class.getName() + ".place");
        assertEquals(field(timer, "id"), field(work, "caller"));
    }

    @Test
    public void overloadedMethodsGetDistinctNames() throws Throwable {
        container.call("find", "a");
        container.call("find", "a", 2);
        String prefix = Orders.class.getName() + ".";
        assertEquals(new HashSet<String>(Arrays.asList(prefix + "find(findRequest,findResponse)",
            prefix + "find(findRequest1,findResponse1)")),
            new HashSet<String>(Arrays.asList(field(reports.lines().get(0), "operation"),
                field(reports.lines().get(1), "operation"))));
    }

    @Test
    public void throwingBeanEndsWithFault() throws Throwable {
        try {
            container.call("place", "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        reports.single("operation=" + Orders.class.getName() + ".place",
            "fault=java.lang.IllegalArgumentException: no item");
    }
}
