/*
 * Not a stand-in itself: passes every javax.jms.MessageProducer call but getDestination on to a real one,
 * for the producer stand-ins (weblogic.jms.client.*, oracle.jms.*) that keep their own destination.
 */
package oracle.apmaas.stubs.jms;

import javax.jms.CompletionListener;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

public interface MessageProducerDelegation extends MessageProducer {
    /** the producer calls are passed on to */
    MessageProducer delegate();
    default void setDisableMessageID(boolean value) throws JMSException { delegate().setDisableMessageID(value); }
    default boolean getDisableMessageID() throws JMSException { return delegate().getDisableMessageID(); }
    default void setDisableMessageTimestamp(boolean value) throws JMSException { delegate().setDisableMessageTimestamp(value); }
    default boolean getDisableMessageTimestamp() throws JMSException { return delegate().getDisableMessageTimestamp(); }
    default void setDeliveryMode(int deliveryMode) throws JMSException { delegate().setDeliveryMode(deliveryMode); }
    default int getDeliveryMode() throws JMSException { return delegate().getDeliveryMode(); }
    default void setPriority(int defaultPriority) throws JMSException { delegate().setPriority(defaultPriority); }
    default int getPriority() throws JMSException { return delegate().getPriority(); }
    default void setTimeToLive(long timeToLive) throws JMSException { delegate().setTimeToLive(timeToLive); }
    default long getTimeToLive() throws JMSException { return delegate().getTimeToLive(); }
    default void setDeliveryDelay(long deliveryDelay) throws JMSException { delegate().setDeliveryDelay(deliveryDelay); }
    default long getDeliveryDelay() throws JMSException { return delegate().getDeliveryDelay(); }
    default void close() throws JMSException { delegate().close(); }
    default void send(Message m) throws JMSException { delegate().send(m); }
    default void send(Message m, int mode, int priority, long ttl) throws JMSException {
        delegate().send(m, mode, priority, ttl);
    }
    default void send(Destination d, Message m) throws JMSException { delegate().send(d, m); }
    default void send(Destination d, Message m, int mode, int priority, long ttl) throws JMSException {
        delegate().send(d, m, mode, priority, ttl);
    }
    default void send(Message m, CompletionListener l) throws JMSException { delegate().send(m, l); }
    default void send(Message m, int mode, int priority, long ttl, CompletionListener l) throws JMSException {
        delegate().send(m, mode, priority, ttl, l);
    }
    default void send(Destination d, Message m, CompletionListener l) throws JMSException { delegate().send(d, m, l); }
    default void send(Destination d, Message m, int mode, int priority, long ttl, CompletionListener l)
        throws JMSException {
        delegate().send(d, m, mode, priority, ttl, l);
    }
}
