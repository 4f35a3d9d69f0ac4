/*
 * Stand-in for SOA Suite's address of a service called over a direct binding:
 * soadirect:/<partition>/<composite>!<revision>/<service>.
 */
package oracle.integration.platform.blocks.direct;

public class SOADirectAddress {
    private final String service;

    public SOADirectAddress(String address) {
        String path = address.substring(address.indexOf(':') + 1);
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        service = path.substring(path.lastIndexOf('/') + 1);
    }

    public String getService() {
        return service;
    }
}
