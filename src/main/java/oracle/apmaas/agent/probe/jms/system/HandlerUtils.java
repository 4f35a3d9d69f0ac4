package oracle.apmaas.agent.probe.jms.system;

/** implemented by the JMS runtime handlers */
public interface HandlerUtils {
    /** the deployment type of the observations the handler takes (last part of their deployment file) */
    String getDeploymentType();
}
