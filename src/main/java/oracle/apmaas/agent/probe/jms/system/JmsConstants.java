package oracle.apmaas.agent.probe.jms.system;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;

public interface JmsConstants {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.JMS);

    /** runtime of the message listeners (implements HandlerUtils and JmsMessageListenerHandlerUtils) */
    InvocationHandler MESSAGE_LISTENER_HANDLER =
        AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.probe.jms.handler.JmsMessageListenerHandler");

    /** runtime of the synchronous sends and receives (implements HandlerUtils and JmsSyncHandlerUtils) */
    InvocationHandler SYNC_CLIENT_HANDLER =
        AgentClassLoader.getInvocationHandler("oracle.apmaas.agent.probe.jms.handler.JmsSyncClientHandler");

    /** names the wait observation of a listener after the listener class too */
    boolean IS_SPLIT_EXTERNAL_ON_SEND_OPERATION =
        GlobalDefinitions.getBoolean("oracle.apmaas.agent.jms.split.external.on.send.enable", false);

    /** observes sends and receives on temporary destinations */
    boolean IS_TEMPAORARY_DESTINATION_OBSERVATION_ENABLED =
        GlobalDefinitions.getBoolean("oracle.apmaas.agent.jms.temporary.destination.observation.enable", false);

    /** reports the real name of a temporary destination instead of TemporaryQueue / TemporaryTopic */
    boolean IS_TRUE_TEMPORARY_DESTINATION_NAME_ENABLED =
        GlobalDefinitions.getBoolean("oracle.apmaas.agent.jms.true.temporary.destination.name.enable", false);
}
