/*
 * Stand-in for WebLogic's JVM identifier: a server JVM with the public address and port it is reached
 * at. localID() is the identifier of this JVM.
 */
package weblogic.rjvm;

import java.net.InetAddress;

import weblogic.rmi.spi.Channel;

public final class JVMID implements Channel {
    private static final JVMID LOCAL = new JVMID(InetAddress.getLoopbackAddress().getHostAddress(), 0);

    private final String publicAddress;
    private final int publicPort;

    public JVMID(String publicAddress, int publicPort) {
        this.publicAddress = publicAddress;
        this.publicPort = publicPort;
    }

    public static JVMID localID() {
        return LOCAL;
    }

    public boolean isLocal() {
        return this == LOCAL;
    }

    @Override
    public String getPublicAddress() {
        return publicAddress;
    }

    @Override
    public int getPublicPort() {
        return publicPort;
    }
}
