/*
 * Stand-in for SOA Suite's context of a message travelling a composite: the composite, the wire it
 * travels and whether it is a callback (travelling the wire backwards).
 */
package oracle.fabric.common;

public class InvocationContext {
    private final String compositeDN;
    private final Wire wire;
    private final boolean callback;

    public InvocationContext(String compositeDN, Wire wire, boolean callback) {
        this.compositeDN = compositeDN;
        this.wire = wire;
        this.callback = callback;
    }

    public String getCompositeDN() {
        return compositeDN;
    }

    public Wire getWire() {
        return wire;
    }

    public boolean isCallback() {
        return callback;
    }
}
