package oracle.apmaas.agent.probe.jms;

import static oracle.apmaas.agent.testing.ReportCapture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.probe.jms.action.BaseJmsMessageListenerAction;
import oracle.apmaas.agent.probe.jms.action.weblogic.JmsMessageListenerAction;
import oracle.apmaas.agent.probe.jms.action.weblogic.JmsPollerAction;
import oracle.apmaas.agent.probe.jms.action.weblogic.JmsSyncAction;
import oracle.apmaas.agent.probe.jms.system.JmsConstants;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.jms.AQjmsConsumer;
import oracle.jms.AQjmsDestination;
import oracle.jms.AQjmsProducer;
import weblogic.ejb.container.interfaces.WLEnterpriseBean;
import weblogic.jms.client.WLConsumerImpl;
import weblogic.jms.client.WLProducerImpl;
import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.DistributedDestinationImpl;

/** WebLogic JMS clients over a real in-VM ActiveMQ broker, the JMS actions run around them. */
public class JmsProbeTest {

    @Rule
    public ReportCapture reports = new ReportCapture();

    private static Connection connection;
    private Session session;

    @BeforeClass
    public static void startBroker() throws Exception {
        connection = new ActiveMQConnectionFactory("vm://jmsprobe?broker.persistent=false&broker.useJmx=false")
            .createConnection();
        connection.start();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        connection.close();
    }

    @Before
    public void openSession() throws Exception {
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @After
    public void closeSession() throws Exception {
        session.close();
    }

    private static DestinationImpl destination(int type, String name) {
        return new DestinationImpl(type, "JMSServer-1", name);
    }

    private WLConsumerImpl consumer(DestinationImpl destination) throws Exception {
        return new WLConsumerImpl(session.createConsumer(destination), destination);
    }

    /** sends a text message through the WebLogic producer, the send action around it */
    private void send(DestinationImpl destination, String text) throws Throwable {
        WLProducerImpl producer = new WLProducerImpl(session.createProducer(destination), destination);
        Instrumentor.around(new JmsSyncAction(), producer, WLProducerImpl.class.getMethod("send", Message.class),
            session.createTextMessage(text));
    }

    /** receive(timeout) on the WebLogic consumer, the receive action around it */
    static Object receive(WLConsumerImpl consumer, long timeout) throws Throwable {
        return Instrumentor.around(new JmsSyncAction(), consumer, WLConsumerImpl.class.getMethod("receive", long.class),
            timeout);
    }

    public static class OrderListener implements MessageListener {
        @Override
        public void onMessage(Message message) {
            try {
                if (((TextMessage) message).getText().startsWith("bad")) {
                    throw new IllegalStateException("bad order");
                }
            } catch (javax.jms.JMSException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** the class WebLogic's EJB compiler makes of a message-driven bean */
    public static class OrderListener_WLImpl extends OrderListener implements WLEnterpriseBean {
        @Override
        public javax.ejb.EJBContext __WL_getEJBContext() {
            return null;
        }
    }

    @Test
    public void listenerIsLinkedToSenderThroughTheMessageWithItsWaitTime() throws Throwable {
        DestinationImpl orders = destination(DestinationImpl.TYPE_QUEUE, "orders");
        send(orders, "pen");
        String sent = reports.single("mode=Wire", "genre=JMS", "operation=Send - orders", "deployment=JMSServer-1",
            "file=JMS.client", "info=orders");
        Thread.sleep(150);

        BlockingQueue<Object> delivered = new LinkedBlockingQueue<Object>();
        BaseJmsMessageListenerAction.calculateWaitTime.value = true;
        try {
            // the provider delivers on its own thread; the listener action is woven around onMessage
            consumer(orders).setMessageListener(m -> {
                try {
                    Instrumentor.around(new JmsMessageListenerAction(), new OrderListener(), "onMessage", m);
                    delivered.add(m);
                } catch (Throwable t) {
                    delivered.add(t);
                }
            });
            assertTrue(delivered.poll(10, TimeUnit.SECONDS) instanceof TextMessage);
        } finally {
            BaseJmsMessageListenerAction.calculateWaitTime.value = false;
        }

        String dest = "queue://orders";
        String waitOut = reports.single("mode=Outbound", "genre=QUEUE", "operation=Wait - " + dest, "async=true");
        String waitIn = reports.single("mode=Inbound", "genre=QUEUE", "operation=Wait - " + dest, "async=true");
        String listenerOut = reports.single("mode=Outbound", "genre=JMS", "operation=OnMessage - " + dest);
        String listener = reports.single("mode=Inbound", "genre=JMS",
            "operation=OnMessage - " + dest + " (" + OrderListener.class.getName() + ")",
            "deployment=UNKNOWN_JMS_DEPLOYMENT", "file=JMS.listener", "info=" + dest);
        assertEquals(field(sent, "id"), field(waitOut, "caller"));
        assertEquals(field(waitOut, "id"), field(waitIn, "caller"));
        assertEquals(field(waitIn, "id"), field(listenerOut, "caller"));
        assertEquals(field(listenerOut, "id"), field(listener, "caller"));
        assertTrue(waitIn, Long.parseLong(field(waitIn, "duration").replace("ms", "")) >= 150);
        assertEquals("0ms", field(waitOut, "duration"));
        assertFalse(listener, listener.contains("fault="));
    }

    @Test
    public void synchronousReceiveIsObserved() throws Throwable {
        DestinationImpl orders = destination(DestinationImpl.TYPE_QUEUE, "receipts");
        WLConsumerImpl consumer = consumer(orders);
        session.createProducer(orders).send(session.createTextMessage("pen"));

        Message received = (Message) receive(consumer, 5000);
        assertEquals("pen", ((TextMessage) received).getText());
        reports.single("mode=Wire", "genre=JMS", "operation=Receive - receipts", "deployment=JMSServer-1",
            "file=JMS.client", "info=receipts", "caller=-");
        // a receive puts no context on the message it gets
        assertNull(received.getStringProperty("X_ORACLE_APMAAS_AGENT_CONTEXT"));
    }

    @Test
    public void aqSendPutsContextOnTheMessageTheReceiverGets() throws Throwable {
        AQjmsDestination orders = new AQjmsDestination("SHOP", "AQ_ORDERS", null, "ORDERS_QT");
        Instrumentor.around(new JmsSyncAction(), new AQjmsProducer(session.createProducer(orders), orders),
            AQjmsProducer.class.getMethod("send", Message.class), session.createTextMessage("pen"));
        Message received = (Message) Instrumentor.around(new JmsSyncAction(),
            new AQjmsConsumer(session.createConsumer(orders), orders), "receive", 5000L);
        String sent = reports.single("mode=Wire", "operation=Send - SHOP.AQ_ORDERS", "deployment=SHOP.ORDERS_QT",
            "file=AQ.client");
        reports.single("mode=Wire", "operation=Receive - SHOP.AQ_ORDERS");
        assertTrue(received.getStringProperty("X_ORACLE_APMAAS_AGENT_CONTEXT").endsWith(field(sent, "id")));
    }

    public static class Poller {
        final WLConsumerImpl consumer;

        Poller(WLConsumerImpl consumer) {
            this.consumer = consumer;
        }

        public Object poll() throws Throwable {
            return receive(consumer, 20);
        }
    }

    @Test
    public void receiveInsidePollerIsNotCountedTwice() throws Throwable {
        Poller poller = new Poller(consumer(destination(DestinationImpl.TYPE_QUEUE, "polled")));
        Instrumentor.around(new JmsPollerAction(), poller, "poll");
        assertTrue(reports.lines().toString(), reports.lines().isEmpty());

        poller.poll();
        reports.single("operation=Receive - polled");
    }

    @Test
    public void destinationKindsAndTemporaryDestinations() throws Throwable {
        // temporary destinations are not observed unless the setting asks for them
        assertFalse(JmsConstants.IS_TEMPAORARY_DESTINATION_OBSERVATION_ENABLED);
        receive(consumer(destination(DestinationImpl.TYPE_TEMP_QUEUE, "tmp1")), 20);
        assertTrue(reports.lines().toString(), reports.lines().isEmpty());

        send(destination(DestinationImpl.TYPE_TOPIC, "news"), "hello");
        reports.single("mode=Wire", "operation=Publish - news");

        DistributedDestinationImpl member = new DistributedDestinationImpl(DestinationImpl.TYPE_QUEUE, "JMSServer-2",
            "orders@JMSServer-2", "jms/OrdersDD");
        receive(consumer(member), 20);
        reports.single("mode=Wire", "operation=Receive - jms/OrdersDD", "deployment=JMSServer-2");
    }

    @Test
    public void throwingListenerEndsWithFaultAndLeavesNoFlowContext() throws Throwable {
        DestinationImpl orders = destination(DestinationImpl.TYPE_QUEUE, "bad-orders");
        send(orders, "bad pen");
        Message message = consumer(orders).receive(5000);
        assertNotNull(message);

        // the message-driven bean container delivers the message on this thread
        JmsMessageListenerAction action = new JmsMessageListenerAction();
        try {
            Instrumentor.around(action, new OrderListener_WLImpl(), "onMessage", message);
            fail();
        } catch (IllegalStateException expected) {
        }
        reports.single("mode=Inbound", "operation=OnMessage - queue://bad-orders (" + OrderListener.class.getName()
            + ")", "fault=java.lang.IllegalStateException: bad order");
        assertNull(JmsConstants.MESSAGE_LISTENER_HANDLER.readFlowContext(null));
        assertFalse(action.areActionExecutionsSuspended("SUSPEND_JmsMessageListenerAction_BY_Self"));
    }
}
