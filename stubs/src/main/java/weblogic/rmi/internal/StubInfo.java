/*
 * Stand-in for the information a WebLogic RMI stub holds: its remote reference.
 */
package weblogic.rmi.internal;

import weblogic.rmi.extensions.server.RemoteReference;

public class StubInfo {
    private final RemoteReference remoteRef;

    public StubInfo(RemoteReference remoteRef) {
        this.remoteRef = remoteRef;
    }

    public RemoteReference getRemoteRef() {
        return remoteRef;
    }
}
