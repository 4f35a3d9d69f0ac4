/*
 * Stand-in for Oracle AQ JMS's message producer: it keeps the AQ destination it sends to.
 */
package oracle.jms;

import javax.jms.Destination;
import javax.jms.JMSException;

public class AQjmsProducer extends AQjmsObject {
    private final AQjmsDestination destination;

    public AQjmsProducer(AQjmsDestination destination) {
        this.destination = destination;
    }

    public Destination getDestination() throws JMSException {
        return destination;
    }
}
