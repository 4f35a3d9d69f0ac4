/*
 * Stand-in for Oracle AQ JMS's message producer (the base of its queue senders and topic publishers): it
 * sends through the producer of the JMS provider it is given and keeps the AQ destination it sends to.
 */
package oracle.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;

import oracle.apmaas.stubs.jms.MessageProducerDelegation;

public class AQjmsProducer extends AQjmsObject implements MessageProducerDelegation {
    private final MessageProducer producer;
    private final AQjmsDestination destination;

    public AQjmsProducer(MessageProducer producer, AQjmsDestination destination) {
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
