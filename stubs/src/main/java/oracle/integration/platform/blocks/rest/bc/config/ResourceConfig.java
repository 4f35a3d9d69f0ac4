/*
 * Stand-in for SOA Suite's configuration of a resource of a REST service binding: its path and its
 * WADL method.
 */
package oracle.integration.platform.blocks.rest.bc.config;

import com.sun.research.ws.wadl.Method;

public class ResourceConfig {
    private final String path;
    private final String httpMethod;

    public ResourceConfig(String path, String httpMethod) {
        this.path = path;
        this.httpMethod = httpMethod;
    }

    public String getPath() {
        return path;
    }

    public Method getMethod() {
        Method method = new Method();
        method.setName(httpMethod);
        return method;
    }
}
