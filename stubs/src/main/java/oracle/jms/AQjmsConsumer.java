/*
 * Stand-in for Oracle AQ JMS's message consumer: it keeps the AQ queue or topic it reads from.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

public class AQjmsConsumer extends AQjmsObject {
    private final AQjmsDestination destination;

    public AQjmsConsumer(AQjmsDestination destination) {
        this.destination = destination;
    }

    public Queue getQueue() throws JMSException {
        return destination.getQueueName() != null ? destination : null;
    }

    public Topic getTopic() throws JMSException {
        return destination.getTopicName() != null ? destination : null;
    }
}
