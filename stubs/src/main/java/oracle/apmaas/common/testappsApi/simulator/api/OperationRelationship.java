/*
 * Stand-in for the simulated-server test application's API: how a calling operation relates to the one it calls.
 */
package oracle.apmaas.common.testappsApi.simulator.api;

public enum OperationRelationship {
    Remote(false, true),
    RemoteWithoutPropagation(false, false),
    Local(true, true),
    LocalWithUnserializedPropagation(true, true);

    private final boolean local;
    private final boolean propagation;

    OperationRelationship(boolean local, boolean propagation) {
        this.local = local;
        this.propagation = propagation;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean supportsContextPropagation() {
        return propagation;
    }
}
