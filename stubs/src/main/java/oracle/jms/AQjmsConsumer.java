/*
 * Stand-in for Oracle AQ JMS's message consumer: it receives through the consumer of the JMS provider it
 * is given and keeps the AQ queue or topic it reads from.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Topic;

public class AQjmsConsumer extends AQjmsObject {
    private final MessageConsumer consumer;
    private final AQjmsDestination destination;

    public AQjmsConsumer(MessageConsumer consumer, AQjmsDestination destination) {
        this.consumer = consumer;
        this.destination = destination;
    }

    public Queue getQueue() throws JMSException {
        return destination.getQueueName() != null ? destination : null;
    }

    public Topic getTopic() throws JMSException {
        return destination.getTopicName() != null ? destination : null;
    }

    public Message receive(long timeout) throws JMSException {
        return consumer.receive(timeout);
    }
}
