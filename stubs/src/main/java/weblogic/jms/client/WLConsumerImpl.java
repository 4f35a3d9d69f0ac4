/*
 * Stand-in for WebLogic JMS's client-side message consumer: it receives through the consumer of the
 * JMS provider it is given and keeps the WebLogic destination it reads from.
 */
package weblogic.jms.client;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

public class WLConsumerImpl implements MessageConsumer {
    private final MessageConsumer consumer;
    private final Destination destination;

    public WLConsumerImpl(MessageConsumer consumer, Destination destination) {
        this.consumer = consumer;
        this.destination = destination;
    }

    public Destination getDestination() {
        return destination;
    }

    @Override
    public String getMessageSelector() throws JMSException {
        return consumer.getMessageSelector();
    }

    @Override
    public MessageListener getMessageListener() throws JMSException {
        return consumer.getMessageListener();
    }

    @Override
    public void setMessageListener(MessageListener listener) throws JMSException {
        consumer.setMessageListener(listener);
    }

    @Override
    public Message receive() throws JMSException {
        return consumer.receive();
    }

    @Override
    public Message receive(long timeout) throws JMSException {
        return consumer.receive(timeout);
    }

    @Override
    public Message receiveNoWait() throws JMSException {
        return consumer.receiveNoWait();
    }

    @Override
    public void close() throws JMSException {
        consumer.close();
    }
}
