package oracle.apmaas.agent.probe.jaxrs.system;

public interface JaxrsConstants {

    /** the propagation context a JAX-RS server action read from the request, for the SOA REST binding on the same thread */
    ThreadLocal<String> PROPAGATION_CONTEXT = new ThreadLocal<String>();

    /** the same, in the version one form */
    ThreadLocal<String> PROPAGATION_CONTEXT_V1 = new ThreadLocal<String>();
}
