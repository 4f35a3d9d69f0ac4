package oracle.apmaas.agent.probe.soa.system;

/**
 * What the construction of a direct-binding invoker tells the outbound action that runs next on the
 * same thread.
 */
public interface DirectBindingOutboundResource {

    ThreadLocal<DirectBindingInfo> directInfo = new ThreadLocal<DirectBindingInfo>();

    class DirectBindingInfo {
        public String address;
        public String providerUrl;
        public String compositeDN;
        public String serviceName;
        public boolean isCallback;

        /** a call of a reference to the service at the address */
        public DirectBindingInfo(String address, String providerUrl, String compositeDN) {
            this.address = address;
            this.providerUrl = providerUrl;
            this.compositeDN = compositeDN;
        }

        /** a callback to the caller's service */
        public DirectBindingInfo(String compositeDN, String serviceName) {
            this.compositeDN = compositeDN;
            this.serviceName = serviceName;
            this.isCallback = true;
        }
    }
}
