/*
 * Stand-in for WebLogic JMS's client-side message producer: it sends through the producer of the
 * JMS provider it is given and keeps the WebLogic destination it sends to.
 */
package weblogic.jms.client;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;

import oracle.apmaas.stubs.jms.MessageProducerDelegation;

public class WLProducerImpl implements MessageProducerDelegation {
    private final MessageProducer producer;
    private final Destination destination;

    public WLProducerImpl(MessageProducer producer, Destination destination) {
        this.producer = producer;
        this.destination = destination;
    }

    @Override
    public MessageProducer delegate() {
        return producer;
    }

    @Override
    public Destination getDestination() throws JMSException {
        return destination;
    }
}
