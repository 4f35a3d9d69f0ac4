/*
 * Stand-in for WebLogic JMS's destination: a queue or topic (or a temporary one) of a JMS server,
 * with its type code (1 queue, 2 topic, 4 temporary queue, 8 temporary topic), the JMS server that
 * hosts it and its member name.
 */
package weblogic.jms.common;

import javax.jms.Queue;
import javax.jms.Topic;

public class DestinationImpl implements Queue, Topic {
    public static final int TYPE_QUEUE = 1;
    public static final int TYPE_TOPIC = 2;
    public static final int TYPE_TEMP_QUEUE = 4;
    public static final int TYPE_TEMP_TOPIC = 8;

    private final int type;
    private final String serverName;
    private final String memberName;

    public DestinationImpl(int type, String serverName, String memberName) {
        this.type = type;
        this.serverName = serverName;
        this.memberName = memberName;
    }

    public int getType() {
        return type;
    }

    public boolean isTopic() {
        return type == TYPE_TOPIC || type == TYPE_TEMP_TOPIC;
    }

    public String getServerName() {
        return serverName;
    }

    public String getMemberName() {
        return memberName;
    }

    @Override
    public String getQueueName() {
        return isTopic() ? null : memberName;
    }

    @Override
    public String getTopicName() {
        return isTopic() ? memberName : null;
    }

    @Override
    public String toString() {
        return (isTopic() ? "topic:" : "queue:") + serverName + "/" + memberName;
    }
}
