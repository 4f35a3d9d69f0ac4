/*
 * Stand-in for WebLogic JMS's distributed destination: a destination member that also carries the
 * JNDI name of the distributed destination it belongs to.
 */
package weblogic.jms.common;

public class DistributedDestinationImpl extends DestinationImpl {
    private final String ddJndiName;

    public DistributedDestinationImpl(int type, String serverName, String memberName, String ddJndiName) {
        super(type, serverName, memberName);
        this.ddJndiName = ddJndiName;
    }

    public String getDDJNDIName() {
        return ddJndiName;
    }
}
