package oracle.apmaas.agent.probe.jms.system;

import javax.jms.Destination;
import javax.jms.Message;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

public class JmsInvocationInfo extends InvocationInfo {
    /** the message sent or delivered; released once the observation has started */
    public Message jmsMessage;
    public Destination jmsDestination;
    /** OnMessage, Send, Publish or Receive */
    public String jmsMethodName;
    public boolean isQueue;
    /** JMS or AQ */
    public String jmsFileName;

    public JmsInvocationInfo(String operationGenre) {
        super(operationGenre);
    }
}
