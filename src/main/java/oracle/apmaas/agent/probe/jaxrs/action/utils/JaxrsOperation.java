/*
 * Static helpers that name JAX-RS operations and classify their outcomes. They take a verb from a
 * resource method's annotations, check whether a method name is overloaded, and build an operation
 * name that adds parameter types only when overloaded. They also test status codes for faults and
 * produce port and canonical URL strings from a URI. The server-side action passes
 * isOverloadMethod's result straight into buildOperationName.
 */
package oracle.apmaas.agent.probe.jaxrs.action.utils;

import java.lang.reflect.Method;
import java.net.URI;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;

import oracle.apmaas.agent.probe.jaxrs.system.JaxrsConstants;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsHandlerUtils;

public class JaxrsOperation {
    private JaxrsOperation() {
    }

    public static String getHTTPMethod(Method jaxrsResourceMethod) {
        String httpMethod = "unknown";
        if (jaxrsResourceMethod.isAnnotationPresent(GET.class)) {
            httpMethod = "GET";
        } else if (!jaxrsResourceMethod.isAnnotationPresent(POST.class)) {
            if (!jaxrsResourceMethod.isAnnotationPresent(PUT.class)) {
                if (!jaxrsResourceMethod.isAnnotationPresent(DELETE.class)) {
                    if (!jaxrsResourceMethod.isAnnotationPresent(HEAD.class)) {
                        if (jaxrsResourceMethod.isAnnotationPresent(Path.class)) {
                            httpMethod = "SUB";
                        }
                    } else {
                        httpMethod = "HEAD";
                    }
                } else {
                    httpMethod = "DELETE";
                }
            } else {
                httpMethod = "PUT";
            }
        } else {
            httpMethod = "POST";
        }

        return httpMethod;
    }

    /**
     * Only names are compared, and the target counts itself if it is in the array. So getItem()
     * beside getItem(String) gives true, while a lone getItem or an empty array gives false; the
     * loop stops at the second match.
     */
    public static boolean isOverloadMethod(Method targetResourceMethod, Method[] allResourceMethods) {
        boolean overloadMethod = false;
        int matchCount = 0;
        int methodCount = allResourceMethods.length;

        for (int i = 0; i < methodCount; ++i) {
            Method aResourceMethod = allResourceMethods[i];
            if (aResourceMethod.getName().equals(targetResourceMethod.getName())) {
                ++matchCount;
            }

            if (matchCount > 1) {
                overloadMethod = true;
                break;
            }
        }

        return overloadMethod;
    }

    /**
     * For getItem(String, int) with GET, an overloaded method gives "getItem_String_int_GET" and a
     * non-overloaded one gives "getItem_GET".
     */
    public static String buildOperationName(Method targetResourceMethod, String httpMethod, boolean overloadMethod) {
        String operationName;
        if (!overloadMethod) {
            operationName = targetResourceMethod.getName() + "_" + httpMethod;
        } else {
            String serviceName = targetResourceMethod.getName();
            Class<?>[] params = targetResourceMethod.getParameterTypes();
            // An overloaded method without parameters gets the same short name-and-verb form as a
            // non-overloaded one.
            if (params.length == 0) {
                operationName = serviceName + "_" + httpMethod;
            } else {
                StringBuilder sb = new StringBuilder(serviceName);
                int paramCount = params.length;

                for (int i = 0; i < paramCount; ++i) {
                    Class<?> param = params[i];
                    sb.append('_');
                    sb.append(param.getSimpleName());
                }

                sb.append('_');
                sb.append(httpMethod);
                operationName = sb.toString();
            }
        }

        return operationName;
    }

    public static boolean isFaultStatusCode(int status) {
        // Integer division keeps only the hundreds digit, so 204 and 302 pass. 404, 500 and
        // anything under 100, including negatives that divide to 0, count as faults.
        switch (status / 100) {
            case 1:
            case 2:
            case 3:
                return false;
            default:
                return true;
        }
    }

    /** the port of the URI, or its scheme's default port when it names none */
    public static String getPort(URI uri) {
        if (uri.getPort() != -1) {
            return Integer.toString(uri.getPort());
        }
        // A relative URI or a scheme with no URL handler makes toURL throw, and that case is
        // reported as "-1".
        try {
            return Integer.toString(uri.toURL().getDefaultPort());
        } catch (Exception e) {
            return "-1";
        }
    }

    public static String canonicalizeUri(URI uri) {
        // Null URIs and URIs lacking a scheme or host give an empty string.
        if (uri != null && uri.getScheme() != null && uri.getHost() != null) {
            JaxrsHandlerUtils handlerUtils = (JaxrsHandlerUtils)JaxrsConstants.HANDLER;
            // A null result from the path formatter falls back to the raw decoded path.
            String path = handlerUtils.formatUrlPath(uri.getPath());
            if (path == null) {
                path = uri.getPath();
            }

            return uri.getPort() != -1 ? String.format("%s://%s:%s%s", uri.getScheme(), uri.getHost(), uri.getPort(), path) : String.format("%s://%s%s", uri.getScheme(), uri.getHost(), path);
        } else {
            return "";
        }
    }
}
