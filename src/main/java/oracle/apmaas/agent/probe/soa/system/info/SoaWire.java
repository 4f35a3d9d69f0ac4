package oracle.apmaas.agent.probe.soa.system.info;

import oracle.fabric.common.Wire;

/** One end of a composite's wire. A callback travels the wire backwards: its source is the wire's target. */
public class SoaWire {
    private final String name;

    private SoaWire(String name) {
        this.name = name;
    }

    public static SoaWire parseSource(Object wire, boolean isCallback) {
        Wire w = (Wire) wire;
        return new SoaWire(isCallback ? w.getTarget() : w.getSource());
    }

    public static SoaWire parseTarget(Object wire, boolean isCallback) {
        Wire w = (Wire) wire;
        return new SoaWire(isCallback ? w.getSource() : w.getTarget());
    }

    /** the last segment of the end's path */
    public String getSimpleName() {
        return name == null ? null : name.substring(name.lastIndexOf('/') + 1);
    }
}
