package oracle.apmaas.agent.probe.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

import org.apache.cxf.jaxrs.JAXRSInvoker;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.service.invoker.AbstractInvoker;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.internal.process.RequestProcessingContext;
import org.glassfish.jersey.server.internal.routing.RoutingContext;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jboss.resteasy.core.ResourceInvoker;
import org.jboss.resteasy.core.ResourceMethodInvoker;
import org.jboss.resteasy.core.SynchronousDispatcher;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.api.model.AbstractSubResourceLocator;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.servlet.WebComponent;

import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.probe.jaxrs.action.jboss.JbossJaxrsServerAction;
import oracle.apmaas.agent.probe.jaxrs.action.tomcat.TomcatJaxrsServerAction;
import oracle.apmaas.agent.probe.jaxrs.action.weblogic.Jaxrs2ServerEventAction;
import oracle.apmaas.agent.probe.jaxrs.action.weblogic.JaxrsServerEventAction;
import oracle.apmaas.agent.probe.servlet.action.actions.ServletBase;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * The JAX-RS server actions on real CXF, RESTEasy and Jersey 2 servers (Jetty on 127.0.0.1) and on Jersey 1's
 * stand-ins, the test playing the instrumentor at the points the actions are written for.
 */
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.agent.probe.jaxrs.action.GenericJaxrsServerAction;
import oracle.apmaas.agent.testing.Instrumentor;

public class JaxrsServerProbeTest {

    @Rule
    public ReportCapture reports = new ReportCapture();

    private static Server server;
    private static int port;

    @Path("/shop")
    public static class Shop {
        @GET
        @Path("item")
        public String item() {
            return "pen";
        }

        @GET
        @Path("find")
        public String find() {
            return "all";
        }

        @POST
        @Path("find")
        public String find(String query) {
            return "found " + query;
        }

        @GET
        @Path("fail")
        public String fail() {
            throw new IllegalStateException("out of stock");
        }

        static final java.util.concurrent.atomic.AtomicInteger carts = new java.util.concurrent.atomic.AtomicInteger();

        @Path("cart")
        public Cart cart() {
            carts.incrementAndGet();
            return new Cart();
        }
    }

    public static class Cart {
        @GET
        public String list() {
            return "cart";
        }
    }

    /** the action around a call: the holder names the method the instrumentor weaves into */
    static Object play(APMAroundAction action, Object target, Method method, Object[] args, Callable<Object> body) {
        try {
            return Instrumentor.around(action, new LocalHolder(target, method, args), body);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    static void event(APMStatelessAction action, Object param) {
        action.process(new LocalHolder(null, null, Thread.currentThread().getId(), param));
    }

    /** CXF: ServerInvokeAction around the invoker's performInvocation, ServerClearAction around the request */
    public static class CxfServlet extends CXFNonSpringServlet {
        @Override
        protected void loadBus(ServletConfig config) {
            super.loadBus(config);
            JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
            factory.setBus(getBus());
            factory.setAddress("/");
            factory.setResourceClasses(Shop.class);
            factory.setInvoker(new JAXRSInvoker() {
                @Override
                public Object performInvocation(Exchange exchange, Object resource, Method m, Object[] params) throws Exception {
                    Method woven = AbstractInvoker.class.getDeclaredMethod("performInvocation", Exchange.class, Object.class,
                        Method.class, Object[].class);
                    return play(new TomcatJaxrsServerAction.ServerInvokeAction(), this, woven,
                        new Object[] { exchange, resource, m, params }, () -> super.performInvocation(exchange, resource, m, params));
                }
            });
            factory.create();
        }
    }

    public static class ClearFilter implements Filter {
        @Override
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) {
            play(new TomcatJaxrsServerAction.ServerClearAction(), chain, Instrumentor.method(chain.getClass(), "doFilter"),
                new Object[] { req, resp }, () -> {
                    chain.doFilter(req, resp);
                    return null;
                });
        }

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void destroy() {
        }
    }

    /** RESTEasy: ResteasyEntryAction around the servlet dispatcher, ServerInvokeAction around ResourceMethodInvoker.invoke */
    public static class ResteasyServlet extends HttpServletDispatcher {
        @Override
        public void service(String httpMethod, HttpServletRequest req, HttpServletResponse resp) throws IOException {
            play(new JbossJaxrsServerAction.ResteasyEntryAction(), this, Instrumentor.method(HttpServletDispatcher.class, "service"),
                new Object[] { httpMethod, req, resp }, () -> {
                    super.service(httpMethod, req, resp);
                    return null;
                });
        }
    }

    static ResteasyDeployment resteasy() {
        ResteasyDeployment deployment = new ResteasyDeployment();
        ResteasyProviderFactory providers = new ResteasyProviderFactory();
        deployment.setProviderFactory(providers);
        deployment.setDispatcher(new SynchronousDispatcher(providers) {
            /** ServerResponseAction around the dispatcher's invoke of a sub-resource locator */
            @Override
            public void invoke(HttpRequest request, HttpResponse response, ResourceInvoker invoker) {
                if (!(invoker instanceof org.jboss.resteasy.core.ResourceLocatorInvoker)) {
                    super.invoke(request, response, invoker);
                    return;
                }
                play(new JbossJaxrsServerAction.ServerResponseAction(), new SynchronousDispatcher(providers), null,
                    new Object[] { request, response, invoker }, () -> {
                        super.invoke(request, response, invoker);
                        return null;
                    });
            }

            @Override
            public ResourceInvoker getInvoker(HttpRequest request) {
                ResourceInvoker invoker = super.getInvoker(request);
                if (!(invoker instanceof ResourceMethodInvoker)) {
                    return invoker;
                }
                ResourceMethodInvoker real = (ResourceMethodInvoker) invoker;
                return (ResourceInvoker) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResourceInvoker.class },
                    (proxy, m, args) -> {
                        if (m.getName().equals("invoke") && args.length == 2) {
                            return play(new JbossJaxrsServerAction.ServerInvokeAction(), real,
                                ResourceMethodInvoker.class.getMethod("invoke", HttpRequest.class, HttpResponse.class), args,
                                () -> real.invoke((HttpRequest) args[0], (HttpResponse) args[1]));
                        }
                        try {
                            return m.invoke(real, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
            }
        });
        deployment.getActualResourceClasses().add(Shop.class);
        deployment.start();
        return deployment;
    }

    /** Jersey 2: after matching, the endpoint (the ResourceMethodInvoker) is run with ResourceMethodInvokerAction around it */
    public static class JerseyEndpointFilter implements ContainerRequestFilter {
        @Override
        public void filter(ContainerRequestContext context) {
            RoutingContext routing = (RoutingContext) ((ContainerRequest) context).getUriInfo();
            org.glassfish.jersey.server.internal.process.Endpoint real = routing.getEndpoint();
            Method apply = Instrumentor.method(real.getClass(), "apply");
            for (ResourceMethod locator : routing.getMatchedResourceLocators()) {
                // the locator's router has called it by now
                Object router = router(locator);
                play(new Jaxrs2ServerEventAction.SubResourceLocatorRouterAction(), router, Instrumentor.method(router.getClass(), "apply"),
                    new Object[] { context }, () -> null);
            }
            routing.setEndpoint(data -> (org.glassfish.jersey.server.ContainerResponse) play(
                new Jaxrs2ServerEventAction.ResourceMethodInvokerAction(), real, apply, new Object[] { data },
                () -> real.apply((RequestProcessingContext) data)));
        }
    }

    /** Jersey 2's router of a sub-resource locator, whose apply the locator action is woven around */
    static Object router(ResourceMethod locator) {
        try {
            Constructor<?> c = Class.forName("org.glassfish.jersey.server.internal.routing.SubResourceLocatorRouter").getDeclaredConstructors()[0];
            c.setAccessible(true);
            return c.newInstance(null, Collections.emptyList(), locator, null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Jersey 1 on WebLogic, on the stand-ins: the servlet plays Jersey's dispatching with the actions at its events */
    public static class Jersey1Servlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            URI uri = URI.create(req.getRequestURL().toString());
            service(uri.resolve(req.getContextPath()), uri, req, resp);
        }

        /** as Jersey 1's WebComponent.service(baseUri, requestUri, request, response) */
        public void service(URI baseUri, URI requestUri, HttpServletRequest req, HttpServletResponse resp) {
            play(new JaxrsServerEventAction.JerseyEntryAction(), this, Instrumentor.method(getClass(), "service"),
                new Object[] { baseUri, requestUri, req, resp }, () -> {
                    Map<String, String> headers = new HashMap<String, String>();
                    for (String name : Collections.list(req.getHeaderNames())) {
                        headers.put(name, req.getHeader(name));
                    }
                    event(new JaxrsServerEventAction.RequestEventAction(), new com.sun.jersey.spi.container.ContainerRequest(headers));
                    String path = req.getPathInfo();
                    Object resource = new Shop();
                    if (path.equals("/shop/cart")) {
                        Method locator = Shop.class.getMethod("cart");
                        resource = play(new JaxrsServerEventAction.SubResourceLocatorInvokeAction(), null, locator,
                            new Object[] { resource }, () -> {
                                event(new JaxrsServerEventAction.SubResourceLocatorEventAction(),
                                    new AbstractSubResourceLocator(new AbstractResource(Shop.class), locator));
                                return locator.invoke(new Shop());
                            });
                    }
                    Method method = resource.getClass().getMethod(path.equals("/shop/cart") ? "list" : path.substring(6));
                    event(new JaxrsServerEventAction.ResourceMethodEventAction(),
                        new AbstractResourceMethod(new AbstractResource(resource.getClass()), method));
                    Object target = resource;
                    Object entity = play(new JaxrsServerEventAction.SubResourceInvokeAction(), null, method,
                        new Object[] { method, target }, () -> method.invoke(target));
                    WebComponent.Writer writer = new WebComponent.Writer(resp);
                    OutputStream out = (OutputStream) play(new JaxrsServerEventAction.AddHeadToResponse(), writer,
                        Instrumentor.method(WebComponent.Writer.class, "writeStatusAndHeaders"),
                        new Object[] { -1L, new ContainerResponse(200) },
                        () -> writer.writeStatusAndHeaders(-1, new ContainerResponse(200)));
                    out.write(entity.toString().getBytes(StandardCharsets.UTF_8));
                    return null;
                });
        }
    }

    /** WebSphere: the servlet action around the servlet, the JAX-RS action around the resource object's call */
    public static class WebsphereServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) {
            play(new ServletBase.ServletAction(), this, Instrumentor.method(HttpServlet.class, "service"), new Object[] { req, resp }, () -> {
                Method item = Shop.class.getMethod("item");
                Shop shop = new Shop();
                resp.getWriter().write(play(new GenericJaxrsServerAction.JaxrsObjectCallAction(), shop, item, new Object[0],
                    () -> item.invoke(shop)).toString());
                return null;
            });
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        ServletContextHandler cxf = new ServletContextHandler(contexts, "/cxf");
        cxf.addServlet(CxfServlet.class, "/*");
        cxf.addFilter(new FilterHolder(new ClearFilter()), "/*", java.util.EnumSet.of(DispatcherType.REQUEST));
        ServletContextHandler resteasy = new ServletContextHandler(contexts, "/resteasy");
        resteasy.setAttribute(ResteasyDeployment.class.getName(), resteasy());
        resteasy.addServlet(ResteasyServlet.class, "/*");
        ServletContextHandler jersey2 = new ServletContextHandler(contexts, "/jersey2");
        jersey2.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(Shop.class, JerseyEndpointFilter.class))), "/*");
        ServletContextHandler jersey1 = new ServletContextHandler(contexts, "/jersey1");
        jersey1.addServlet(Jersey1Servlet.class, "/*");
        new ServletContextHandler(contexts, "/websphere").addServlet(WebsphereServlet.class, "/*");
        server.setHandler(contexts);
        server.start();
        port = server.getURI().getPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static HttpURLConnection call(String method, String path, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (method.equals("POST")) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain");
            c.getOutputStream().write("pens".getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return c;
    }

    /** the caller's context is taken, the observation is named and deployed, the response carries the context back */
    private void assertServed(String context) throws IOException {
        HttpURLConnection c = call("GET", "/" + context + "/shop/item", "X-ORACLE-APMAAS-AGENT-CONTEXT", "apm2;c0ffee");
        assertEquals(200, c.getResponseCode());
        String line = reports.single("mode=Inbound", "genre=JAXRS", "operation=ShopService.item_GET", "deployment=" + context,
            "info=/" + context, "caller=c0ffee");
        String id = ReportCapture.field(line, "id");
        assertEquals("apmr;" + id, c.getHeaderField("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT"));
        assertEquals("apmr;" + id, c.getHeaderField("X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT"));
        assertEquals(id, c.getHeaderField("X-ORACLE-APMCS-REQUEST-ID"));
    }

    @Test
    public void cxfResourceCall() throws IOException {
        assertServed("cxf");
    }

    @Test
    public void resteasyResourceCall() throws IOException {
        assertServed("resteasy");
        // no resource: the entry action ends an observation that never started
        assertEquals(404, call("GET", "/resteasy/shop/none").getResponseCode());
        assertEquals(reports.lines().toString(), 1, reports.lines().size());
    }

    @Test
    public void jersey1ResourceCall() throws IOException {
        assertServed("jersey1");
    }

    @Test
    public void jersey2ResourceCall() throws IOException {
        // Jersey 2's action puts no context on the response
        HttpURLConnection c = call("GET", "/jersey2/shop/item", "X-ORACLE-APMAAS-AGENT-CONTEXT", "apm2;c0ffee");
        assertEquals("pen", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        reports.single("mode=Inbound", "genre=JAXRS", "operation=ShopService.item_GET", "deployment=jersey2", "caller=c0ffee");
        assertNull(c.getHeaderField("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT"));
    }

    @Test
    public void v1ContextIsPreferred() throws IOException {
        call("GET", "/resteasy/shop/item", "X-ORACLE-APMAAS-AGENT-CONTEXT", "apm2;aaaa", "X-ORACLE-APMAAS-JAXRS-CONTEXT", "[apm1;bbbb]");
        call("GET", "/cxf/shop/item", "X-ORACLE-APMAAS-AGENT-CONTEXT", "apm2;aaaa", "X-ORACLE-APMAAS-JAXRS-CONTEXT", "apm1;cccc");
        reports.single("deployment=resteasy", "caller=bbbb");
        reports.single("deployment=cxf", "caller=cccc");
    }

    @Test
    public void overloadedMethodsAreToldApart() throws IOException {
        call("GET", "/cxf/shop/find");
        call("POST", "/cxf/shop/find");
        call("POST", "/jersey2/shop/find");
        reports.single("deployment=cxf", "operation=ShopService.find_GET ");
        reports.single("deployment=cxf", "operation=ShopService.find_String_POST ");
        reports.single("deployment=jersey2", "operation=ShopService.find_String_POST ");
    }

    @Test
    public void throwingResourceEndsWithFault() throws IOException {
        for (String context : new String[] { "cxf", "resteasy", "jersey2", "jersey1" }) {
            assertEquals(context, 500, call("GET", "/" + context + "/shop/fail").getResponseCode());
            // RESTEasy's invoker throws the resource's exception wrapped
            reports.single("deployment=" + context, "operation=ShopService.fail_GET", " fault=", "IllegalStateException: out of stock");
        }
    }

    @Test
    public void subResourceLocator() throws IOException {
        assertEquals(200, call("GET", "/jersey1/shop/cart").getResponseCode());
        String root = reports.single("mode=Inbound", "deployment=jersey1", "operation=ShopService.cart_SUB");
        String sub = reports.single("mode=Wire", "deployment=jersey1", "operation=CartService.list");
        assertEquals(ReportCapture.field(root, "id"), ReportCapture.field(sub, "caller"));
        // CXF calls the locator and then the sub-resource: the locator's observation has ended by then
        assertEquals(200, call("GET", "/cxf/shop/cart").getResponseCode());
        reports.single("mode=Inbound", "deployment=cxf", "operation=ShopService.cart_SUB");
        reports.single("mode=Wire", "deployment=cxf", "operation=CartService.list", "caller=-");
        assertTrue(reports.lines().toString(), reports.matching("mode=Inbound", "CartService").isEmpty());
        // RESTEasy names the locator's call by the class declaring it, which runs once
        int carts = Shop.carts.get();
        assertEquals(200, call("GET", "/resteasy/shop/cart", "X-ORACLE-APMAAS-JAXRS-CONTEXT", "[apm1;bbbb]").getResponseCode());
        assertEquals(carts + 1, Shop.carts.get());
        reports.single("mode=Inbound", "deployment=resteasy", "operation=ShopService.cart_GET", "caller=bbbb");
        // Jersey 2 starts the sub-resource as a call of the locator and as an inbound: one observation
        call("GET", "/jersey2/shop/cart");
        root = reports.single("deployment=jersey2", "operation=ShopService.cart_GET");
        assertEquals(ReportCapture.field(root, "id"), ReportCapture.field(reports.single("deployment=jersey2", "CartService"), "caller"));
    }

    @Test
    public void websphereResourceCall() throws Throwable {
        PropertiesUtil.isWebsphere = true;
        HttpURLConnection c;
        try {
            c = call("GET", "/websphere/shop/item");
        } finally {
            PropertiesUtil.isWebsphere = false;
        }
        // the action reads the response context before it ends the observation
        String id = ReportCapture.field(reports.single("mode=Inbound", "genre=JAXRS", "operation=ShopService.item_GET"), "id");
        assertEquals("apmr;" + id, c.getHeaderField("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT"));
    }
}
