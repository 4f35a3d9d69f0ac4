package oracle.apmaas.agent.probe.soa.system;

/**
 * The REST resource a request to a composite's REST service is for, found while the binding resolves
 * it and read by the inbound action on the same thread.
 */
public interface RestInboundResource {

    ThreadLocal<Resource> RESOURCE_TL = new ThreadLocal<Resource>();

    class Resource {
        public String restPath;
        public String httpMethod;

        public Resource(String restPath, String httpMethod) {
            this.restPath = restPath;
            this.httpMethod = httpMethod;
        }
    }
}
