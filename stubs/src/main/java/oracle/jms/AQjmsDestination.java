/*
 * Stand-in for Oracle AQ JMS's destination: an AQ queue or topic with its owner-qualified name and
 * the queue table that holds it.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

public class AQjmsDestination implements Queue, Topic {
    private final String owner;
    private final String queueName;
    private final String topicName;
    private final String tableName;

    /** one of queueName and topicName is null */
    public AQjmsDestination(String owner, String queueName, String topicName, String tableName) {
        this.owner = owner;
        this.queueName = queueName;
        this.topicName = topicName;
        this.tableName = tableName;
    }

    @Override
    public String getQueueName() throws JMSException {
        return queueName;
    }

    @Override
    public String getTopicName() throws JMSException {
        return topicName;
    }

    public String getCompleteName() {
        return owner + "." + (queueName != null ? queueName : topicName);
    }

    public String getCompleteTableName() {
        return owner + "." + tableName;
    }
}
