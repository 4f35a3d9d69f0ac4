package oracle.apmaas.agent.probe.jaxrpc.system;

/** marker of the JAX-RPC actions (they declare their own handler) */
public interface JaxRpcConstants {
}
