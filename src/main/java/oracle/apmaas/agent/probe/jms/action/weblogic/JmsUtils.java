/*
 * Static helpers that find the JMS destination and message of an intercepted WebLogic or Oracle AQ
 * producer or consumer call, and turn the destination into names and flags for reporting.
 * getDestination tries the call arguments first, then the target object, and last the Message
 * argument's own destination. The naming helpers fall back to fixed UNKNOWN_ placeholders.
 * Temporary destinations get generic TemporaryQueue or TemporaryTopic labels unless true temporary
 * names are enabled. No state is kept between calls.
 */
package oracle.apmaas.agent.probe.jms.action.weblogic;

import java.util.logging.Level;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.util.StringUtil;
import oracle.apmaas.agent.probe.jms.system.JmsConstants;
import oracle.apmaas.agent.probe.jms.system.JmsEnvCheck;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.jms.AQjmsConsumer;
import oracle.jms.AQjmsDestination;
import oracle.jms.AQjmsProducer;

import weblogic.jms.client.WLConsumerImpl;
import weblogic.jms.client.WLProducerImpl;
import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.DistributedDestinationImpl;

public class JmsUtils {

    /**
     * Placeholders used when no destination or deployment can be resolved; the deployment helper
     * never returns null because of its fallback.
     */
    public static final String UNKNOWN_DESTINATION = "UNKNOWN_JMS_DESTINATION";
    public static final String UNKNOWN_DEPLOYMENT = "UNKNOWN_JMS_DEPLOYMENT";

    /**
     * The distributed check comes before the DestinationImpl branch, so a destination matching
     * both gets its DD JNDI name rather than its member name. The result can still be null if the
     * underlying getter returns null.
     */
    public static String getDestinationName(Destination destination) {
        String destName = null;
        if (destination == null) {
            destName = UNKNOWN_DESTINATION;
        } else if (destination instanceof DistributedDestinationImpl) {
            DistributedDestinationImpl dest = (DistributedDestinationImpl)destination;
            destName = dest.getDDJNDIName();
        } else if (destination instanceof DestinationImpl) {
            DestinationImpl dest = (DestinationImpl)destination;
            if (dest.getType() == DestinationImpl.TYPE_TEMP_QUEUE) {
                destName = JmsConstants.IS_TRUE_TEMPORARY_DESTINATION_NAME_ENABLED ? dest.getMemberName() : "TemporaryQueue";
            } else if (dest.getType() == DestinationImpl.TYPE_TEMP_TOPIC) {
                destName = JmsConstants.IS_TRUE_TEMPORARY_DESTINATION_NAME_ENABLED ? dest.getMemberName() : "TemporaryTopic";
            } else {
                destName = dest.getMemberName();
            }
        } else if (destination instanceof AQjmsDestination) {
            AQjmsDestination dest = (AQjmsDestination) destination;
            // An AQ destination gets a generic label only when temporary observation is on and it
            // looks temporary. If the queue and topic names are both null, or reading them throws,
            // destName stays null and the complete name below is used instead.
            if (JmsConstants.IS_TEMPAORARY_DESTINATION_OBSERVATION_ENABLED && isTemporaryDestination(dest)) {
                if (!JmsConstants.IS_TRUE_TEMPORARY_DESTINATION_NAME_ENABLED) {
                    try {
                        if (dest.getQueueName() != null) {
                            destName = "TemporaryQueue";
                        } else if (dest.getTopicName() != null) {
                            destName = "TemporaryTopic";
                        }
                    } catch (JMSException e) {
                    }

                }

                if (destName == null) {
                    destName = dest.getCompleteName();
                }
            } else {
                destName = dest.getCompleteName();
            }
        } else {
            // Any other destination type is reported by its string form; destination is non-null
            // here, so this is never the literal "null".
            destName = String.valueOf(destination);
        }
        return destName;
    }

    public static boolean isTemporaryDestination(Destination destination) {
        if (destination == null) {
            return false;
        }
        if (destination instanceof DestinationImpl) {
            DestinationImpl dest = (DestinationImpl)destination;
            return (dest.getType() == DestinationImpl.TYPE_TEMP_QUEUE ||
                    dest.getType() == DestinationImpl.TYPE_TEMP_TOPIC);
        } else if (destination instanceof AQjmsDestination) {
            AQjmsDestination dest = (AQjmsDestination) destination;
            try {
                // An AQ destination is temporary only when its complete table name ends in ".null"
                // and its queue or topic name starts with "TMPQ_". For example, table X.null with
                // queue TMPQ_1 is temporary, while table X.T with queue TMPQ_1 is not. A
                // JMSException makes it non-temporary.
                return (dest.getCompleteTableName().endsWith(".null") &&
                        (dest.getQueueName() != null && dest.getQueueName().startsWith("TMPQ_") ||
                         dest.getTopicName() != null && dest.getTopicName().startsWith("TMPQ_")));
            } catch (JMSException e) {}
        }
        return false;
    }

    /**
     * WebLogic destinations report their server name and AQ ones their complete table name. Any
     * other type, or a result StringUtil.isEmpty treats as empty, yields UNKNOWN_DEPLOYMENT.
     */
    public static String getDeploymentName(Destination destination) {
        String result = UNKNOWN_DEPLOYMENT;
        if (destination instanceof DestinationImpl) {
            result = ((DestinationImpl)destination).getServerName();
        } else if (destination instanceof AQjmsDestination) {
            result = ((AQjmsDestination)destination).getCompleteTableName();
        }
        if (StringUtil.isEmpty(result)) {
            result = UNKNOWN_DEPLOYMENT; //NPE protection
        }
        return result;
    }


    /**
     * Defaults to true: a null or unrecognized destination, or an AQ lookup that throws, is
     * treated as a queue. An AQ destination counts as a queue whenever it has no topic name.
     */
    public static boolean isQueue(Destination destination) {
        if (destination instanceof DestinationImpl) {
            return !((DestinationImpl)destination).isTopic();
        }
        if (destination instanceof AQjmsDestination) {
            try {
                return (((AQjmsDestination)destination).getTopicName() == null);
            } catch (JMSException e) {}
        }
        return true;
    }

    public static boolean isAQ(Destination destination) {
        return destination instanceof AQjmsDestination;
    }

    public static Destination getDestination(LocalHolder holder, APMActionState state, Object target) {
        Destination destination;

        //get a destination value from the method's parameters first
        //this is the destination where this producer/consumer will send/receive message to/from
        destination = _getDestinationParam(holder, state);
        if (destination != null) {
            return destination;
        }

        //get the destination from the producer/consumer instance if it is there
        if (target instanceof WLProducerImpl) {
            // A failure reading the WebLogic producer's destination is logged, and resolution
            // falls through to the later checks.
            try {
                return ((WLProducerImpl)target).getDestination();
            } catch (Exception e) {
                JmsConstants.LOGGER.log(Level.WARNING, "Unable to get destination from WLProducerImpl [target=" + target.getClass().getName() + "]", e);
            }
        }
        if (target instanceof WLConsumerImpl) {
            // Unlike the producer lookup, this call is not guarded, so an exception here
            // propagates to the caller.
            return ((WLConsumerImpl)target).getDestination();
        }

        //an AQ destination can be a queue or a topic; try the queue first, then the topic
        if (JmsEnvCheck.IS_AQ_AVAILABLE) {
            if (target instanceof AQjmsProducer) {
                AQjmsProducer producer = (AQjmsProducer) target;
                // For an AQ producer, a failed lookup leaves destination null, so the Message
                // argument is tried next.
                try {
                    destination = producer.getDestination();
                } catch (Exception e) {
                    JmsConstants.LOGGER.log(Level.WARNING, "Cannot fetch AQ producer destination [target=" + target + "]", e);
                }
            } else if (target instanceof AQjmsConsumer) {
                AQjmsConsumer consumer = (AQjmsConsumer) target;
                try {
                    destination = consumer.getQueue();
                } catch (Exception e) {
                    JmsConstants.LOGGER.log(Level.FINER, "Destination is not an AQ Queue [target=" + target.getClass().getName() + "]", e);
                }
                // A consumer bound to a queue returns it first; only when no queue is found is the
                // topic tried.
                if (destination == null) {
                    try {
                        destination = consumer.getTopic();
                    } catch (Exception e) {
                        JmsConstants.LOGGER.log(Level.WARNING, "Destination is not an AQ Queue, nor AQ Topic [target=" + target.getClass().getName() + "]", e);
                    }
                }
            }
        }
        // Last resort for all target types: the destination stamped on the Message argument. If
        // that also fails, null is returned.
        if (destination == null) {
            Message msg = _getMessageParam(holder, state);
            if (msg != null) {
                try {
                    destination = msg.getJMSDestination();
                } catch (JMSException e) {
                    JmsConstants.LOGGER.log(Level.WARNING, "Unable to get destination from Message [target=" + target.getClass().getName() + "][message=" + msg + "]", e);
                }
            }
        }
        return destination;
    }

    public static Message getMessage(LocalHolder holder, APMActionState state, Object target) {
        Message msg = _getMessageParam(holder, state);
        // The correlation-ID filter applies only to producers, so a consumer gets its Message
        // argument unchanged even with a "Tester." ID. A producer's message whose ID cannot be
        // read is also dropped.
        if (msg != null && target instanceof MessageProducer) {
            try {
                String correlationID = msg.getJMSCorrelationID();
                if (correlationID != null && correlationID.startsWith("Tester.")) {
                    //messages with a "Tester." correlation ID are skipped
                    return null;
                }
            } catch (Exception ex) {
                return null;
            }
        }
        return msg;
    }

    private static Message _getMessageParam(LocalHolder holder, APMActionState state) {
        // Scans the intercepted call's arguments in order and returns the first Message, or null
        // when there is none.
        for (Object o : holder.args) {
            if (o instanceof Message) {
                return (Message) o;
            }
        }
        return null;
    }

    private static Destination _getDestinationParam(LocalHolder holder, APMActionState state) {
        // The first Destination argument wins, so a call passing two destinations reports the
        // earlier one.
        for (Object o : holder.args) {
            if (o instanceof Destination) {
                return (Destination) o;
            }
        }
        return null;
    }
}
