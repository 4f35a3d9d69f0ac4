package oracle.apmaas.agent.probe.akka.action;

import akka.http.javadsl.model.HttpHeader;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.akka.system.AkkaHttpConstants;
import oracle.apmaas.agent.probe.akka.system.IAkkaHttpHandler;

public abstract class AkkaHttpAroundActionBase extends APMAroundAction implements AkkaHttpConstants {

    public Logger getLogger() {
        return LOGGER;
    }

    @Override
    public IAkkaHttpHandler getInvocationHandler() {
        return HANDLER_2;
    }

    // inject properties to akka.http.scaladsl.model.HttpRequest or HttpResponse
    // headers field
    protected void injectHeadersToRequest(HttpRequest request, scala.collection.immutable.$colon$colon headers) {
        try {
            Class requestClass = Class.forName("akka.http.scaladsl.model.HttpRequest");
            Field headersField = requestClass.getDeclaredField("headers");
            headersField.setAccessible(true);
            headersField.set(request, headers);
        } catch (SecurityException e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Failed to access declared field: headers in HttpRequest when inject propagation contextEdit <java.home>/lib/secuirty/java.policy and grant permission to it: \n grant  {\n"
                    + "    permission java.lang.reflect.ReflectPermission \"suppressAccessChecks\";\n"
                    + "    permission java.lang.RuntimePermission \"accessDeclaredMembers\";\n"
                    + "    permission java.security.AllPermission;\n" + "};", e);
        } catch (IllegalAccessException e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Failed to inject propagation context. HttpRequest is"
                    + " enforcing java language access control and the underlying field: headers are inaccessible. Edit <java.home>/lib/secuirty/java.policy and grant permission to it: \n grant  {\n"
                    + "    permission java.lang.reflect.ReflectPermission \"suppressAccessChecks\";\n"
                    + "    permission java.lang.RuntimePermission \"accessDeclaredMembers\";\n"
                    + "    permission java.security.AllPermission;\n" + "};", e);
        } catch (ClassCastException e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Cast an object to a subclass of which it is not an"
                    + " instance.Failed to inject context propagation to request's headers", e);
        } catch (NoClassDefFoundError e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Java Virtual Machine or a ClassLoader instance tries to"
                    + " load in the definition of a class  and no definition of the class could be found. Failed to inject context propagation to request's headers", e);
        } catch (Exception otherExceptions) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Failed when inject propagation context", otherExceptions);
        }
    }

    // inject properties to akka.http.scaladsl.model.HttpRequest or HttpResponse
    // headers field
    protected void injectHeadersToResponse(HttpResponse response, scala.collection.immutable.$colon$colon headers) {
        try {
            Class responseClass = Class.forName("akka.http.scaladsl.model.HttpResponse");
            Field headersField = responseClass.getDeclaredField("headers");
            headersField.setAccessible(true);
            headersField.set(response, headers);
        } catch (SecurityException e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Failed to access declared field: headers in HttpRequest when inject propagation contextEdit <java.home>/lib/secuirty/java.policy and grant permission to it: \n grant  {\n"
                    + "    permission java.lang.reflect.ReflectPermission \"suppressAccessChecks\";\n"
                    + "    permission java.lang.RuntimePermission \"accessDeclaredMembers\";\n"
                    + "    permission java.security.AllPermission;\n" + "};", e);
        } catch (IllegalAccessException e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Failed to inject propagation context. HttpRequest is"
                    + " enforcing java language access control and the underlying field: headers are inaccessible. Edit <java.home>/lib/secuirty/java.policy and grant permission to it: \n grant  {\n"
                    + "    permission java.lang.reflect.ReflectPermission \"suppressAccessChecks\";\n"
                    + "    permission java.lang.RuntimePermission \"accessDeclaredMembers\";\n"
                    + "    permission java.security.AllPermission;\n" + "};", e);
        } catch (ClassCastException e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBasee: Cast an object to a subclass of which it is not an "
                    + "instance.Failed to inject context propagation to request's headers", e);
        } catch (NoClassDefFoundError e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Java Virtual Machine or a ClassLoader instance tries to"
                    + " load in the definition of a class  and no definition of the class could be found. Failed to inject context propagation to request's headers", e);
        } catch (Exception otherExceptions) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Failed when inject propagation context", otherExceptions);
        }
    }

    protected void injectPropagationContexts(HttpRequest request, String v1PropagationContext, String propagationContext) {
        try {
            if (request != null) {
                scala.collection.immutable.List requestHeaders = (scala.collection.immutable.List) request.headers();
                scala.collection.immutable.$colon$colon headers = null;
                if (propagationContext != null) {
                    akka.http.scaladsl.model.headers.RawHeader header = new akka.http.scaladsl.model.headers.RawHeader("X-ORACLE-APMAAS-AGENT-CONTEXT", propagationContext);
                    // Add to scala list
                    headers = scala.collection.immutable.$colon$colon$.MODULE$.apply(header, requestHeaders);
                }
                if (v1PropagationContext != null) {
                    akka.http.scaladsl.model.headers.RawHeader header = new akka.http.scaladsl.model.headers.RawHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT", v1PropagationContext);
                    // Add to scala list
                    if (headers != null) {
                        headers = scala.collection.immutable.$colon$colon$.MODULE$.apply(header, headers);
                    } else {
                        headers = scala.collection.immutable.$colon$colon$.MODULE$.apply(header, requestHeaders);
                    }
                }
                // nothing to inject: keep the original headers
                if (headers != null) {
                    injectHeadersToRequest(request, headers);
                }
            }
        } catch (ClassCastException e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Cast an object to a subclass of which it is not an "
                    + "instance.Failed to inject context propagation to request's headers", e);
        } catch (NoClassDefFoundError e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Java Virtual Machine or a ClassLoader instance tries to"
                    + " load in the definition of a class  and no definition of the class could be found. Failed to inject context propagation to request's headers", e);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to inject context propagation to request's headers", e);
        }
    }

    protected void injectPropagationContexts(HttpResponse response, String v1PropagationContext, String propagationContext, String akkaServerPropagationContext) {
        try {
            if (response != null) {
                scala.collection.immutable.List responseHeaders = (scala.collection.immutable.List) response.headers();
                scala.collection.immutable.$colon$colon headers = null;
                if (propagationContext != null) {
                    akka.http.scaladsl.model.headers.RawHeader header = new akka.http.scaladsl.model.headers.RawHeader("X-ORACLE-APMAAS-AGENT-CONTEXT", propagationContext);
                    // Add to scala list
                    headers = scala.collection.immutable.$colon$colon$.MODULE$.apply(header, responseHeaders);
                }
                if (v1PropagationContext != null) {
                    akka.http.scaladsl.model.headers.RawHeader header = new akka.http.scaladsl.model.headers.RawHeader("X-ORACLE-APMAAS-OUTBOUND-CONTEXT", v1PropagationContext);
                    // Add to scala list
                    if (headers != null) {
                        headers = scala.collection.immutable.$colon$colon$.MODULE$.apply(header, headers);
                    } else {
                        headers = scala.collection.immutable.$colon$colon$.MODULE$.apply(header, responseHeaders);
                    }
                }
                if (akkaServerPropagationContext != null) {
                    akka.http.scaladsl.model.headers.RawHeader header = new akka.http.scaladsl.model.headers.RawHeader("X-ORACLE-APMAAS-AKKA-SERVER-CONTEXT", akkaServerPropagationContext);
                    // Add to scala list
                    if (headers != null) {
                        headers = scala.collection.immutable.$colon$colon$.MODULE$.apply(header, headers);
                    } else {
                        headers = scala.collection.immutable.$colon$colon$.MODULE$.apply(header, responseHeaders);
                    }
                }
                // nothing to inject: keep the original headers
                if (headers != null) {
                    injectHeadersToResponse(response, headers);
                }
            }
        } catch (ClassCastException e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Cast an object to a subclass of which it is not an "
                    + "instance.Failed to inject context propagation to request's headers", e);
        } catch (NoClassDefFoundError e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Java Virtual Machine or a ClassLoader instance tries to"
                    + " load in the definition of a class  and no definition of the class could be found. Failed to inject context propagation to request's headers", e);
        } catch (Exception otherExceptions) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Failed when inject propagation context", otherExceptions);
        }
    }

    protected void injectResponsePropagationContext(HttpResponse response, String responsePropagationContext) {
        if (response != null) {
            try {
                scala.collection.immutable.List responseHeaders = (scala.collection.immutable.List) response.headers();
                akka.http.scaladsl.model.headers.RawHeader header = new akka.http.scaladsl.model.headers.RawHeader("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT", responsePropagationContext);

                // Add to scala list
                scala.collection.immutable.$colon$colon headers = scala.collection.immutable.$colon$colon$.MODULE$.apply(header, responseHeaders);
                injectHeadersToResponse(response, headers);
            } catch (ClassCastException e) {
                LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Cast an object to a subclass of which it is not an "
                        + "instance.Failed to inject context propagation to request's headers", e);
            } catch (NoClassDefFoundError e) {
                LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Java Virtual Machine or a ClassLoader instance tries to"
                        + " load in the definition of a class  and no definition of the class could be found. Failed to inject context propagation to request's headers", e);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Failed to inject context propagation to request's headers", e);
            }
        }
    }

    protected String[] collectPropagationContexts(scala.collection.immutable.$colon$colon headers) {
        String propagationContext = null;
        String[] contexts = new String[2];
        try {
            if (headers != null) {
                scala.collection.immutable.List list = headers;
                int listSize = list.size();
                boolean finishCollect = false;
                boolean finishCollectV1 = false;
                for (int i = 0; i < listSize; i++) {
                    Object o = list.apply(i);
                    if (o instanceof akka.http.scaladsl.model.headers.RawHeader) {
                        akka.http.scaladsl.model.headers.RawHeader header = (akka.http.scaladsl.model.headers.RawHeader) o;
                        String name = header.name();
                        if ("X-ORACLE-APMAAS-AGENT-CONTEXT".equals(name)) {
                            propagationContext = header.value();
                            if (propagationContext != null) {
                                contexts[0] = propagationContext;
                                finishCollect = true;
                            }
                        } else if ("X-ORACLE-APMAAS-OUTBOUND-CONTEXT".equals(name)) {
                            String v1PropagationContext = header.value();
                            if (v1PropagationContext != null) {
                                contexts[1] = v1PropagationContext;
                                finishCollectV1 = true;
                            }
                        }
                        if (finishCollect && finishCollectV1) {
                            return contexts;
                        }
                    }
                }
            }
        } catch (ClassCastException e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Cast an object to a subclass of which it is not an "
                    + "instance Failed to collect context propagation from request's headers", e);
        } catch (NoClassDefFoundError e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Java Virtual Machine or a ClassLoader instance tries to"
                    + " load in the definition of a class  and no definition of the class could be found. Failed to collect context propagation from request's headers", e);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to collect context propagation from request's headers", e);
        }
        return contexts;
    }

    protected String[] collectServerPropagationContexts(scala.collection.immutable.$colon$colon headers) {
        String serverPropagationContext = null;
        String[] contexts = new String[3];
        try {
            if (headers != null) {
                scala.collection.immutable.List list = headers;
                int listSize = list.size();
                boolean finishCollect = false;
                boolean finishCollectV1 = false;
                boolean finishCollectServerContext = false;
                for (int i = 0; i < listSize; i++) {
                    Object o = list.apply(i);
                    if (o instanceof akka.http.scaladsl.model.headers.RawHeader) {
                        akka.http.scaladsl.model.headers.RawHeader header = (akka.http.scaladsl.model.headers.RawHeader) o;
                        String name = header.name();
                        if ("X-ORACLE-APMAAS-AGENT-CONTEXT".equals(name)) {
                            String propagationContext = header.value();
                            if (propagationContext != null) {
                                contexts[0] = propagationContext;
                                finishCollect = true;
                            }
                        } else if ("X-ORACLE-APMAAS-OUTBOUND-CONTEXT".equals(name)) {
                            String v1PropagationContext = header.value();
                            if (v1PropagationContext != null) {
                                contexts[1] = v1PropagationContext;
                                finishCollectV1 = true;
                            }
                        } else if ("X-ORACLE-APMAAS-AKKA-SERVER-CONTEXT".equals(name)) {
                            serverPropagationContext = header.value();
                            if (serverPropagationContext != null) {
                                contexts[2] = serverPropagationContext;
                                finishCollectServerContext = true;
                            }
                        }
                        if (finishCollect && finishCollectV1 && finishCollectServerContext) {
                            return contexts;
                        }
                    }
                }
            }
        } catch (ClassCastException e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Cast an object to a subclass of which it is not an "
                    + "instance Failed to collect context propagation from request's headers", e);
        } catch (NoClassDefFoundError e) {
            LOGGER.log(Level.SEVERE, "AkkaHttpAroundActionBase: Java Virtual Machine or a ClassLoader instance tries to"
                    + " load in the definition of a class  and no definition of the class could be found. Failed to collect context propagation from request's headers", e);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to collect context propagation from request's headers", e);
        }
        return contexts;
    }

    protected String collectResponsePropagationContext(HttpResponse response) {
        Iterator<HttpHeader> iter = response.getHeaders().iterator();
        while (iter.hasNext()) {
            HttpHeader header = iter.next();
            if ("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT".equals(header.name())) {
                return header.value();
            }
        }
        return null;
    }

    /**
     * Create operation name for the action
     *
     * @return "schema://host:port[path]" followed by " (method)" when a method is
     * given; empty when the schema is null
     */
    public static String createOperationName(String path, String schema, String host, String port, String method) {
        String operationName = "";
        if (path != null && schema != null) {
            operationName = String.format("%s://%s:%s%s", schema, host, port, path);
        } else if (schema != null) {
            operationName = String.format("%s://%s:%s", schema, host, port);
        }
        if (method != null) {
            operationName += " (" + method + ")";
        }
        return operationName;
    }

    public EntryPoint getEntryPoint() {
        return EntryPoint.AKKA_HTTP;
    }

    protected Map<String, String[]> getParams(String query) {
        Map<String, String[]> res = new HashMap<>();
        if (query == null) {
            return res;
        }
        String[] valArray = null;
        StringTokenizer st = new StringTokenizer(query, "&");

        while (st.hasMoreTokens()) {
            // each pair is of the form "key=val"
            String pair = st.nextToken();

            // the position of first '=' character
            int pos = pair.indexOf('=');

            if (pos == -1) {
                // a key without a value, such as a flag
                pair = pair + "=";
                pos = pair.length() - 1;
            }

            // extract key and val
            String key = pair.substring(0, pos);
            String val = pair.substring(pos + 1, pair.length());

            if (res.containsKey(key)) {
                String[] oldVals = res.get(key);
                valArray = new String[oldVals.length + 1];

                for (int i = 0; i < oldVals.length; i++) {
                    valArray[i] = oldVals[i];
                }

                valArray[oldVals.length] = val;
            } else {
                valArray = new String[1];
                valArray[0] = val;
            }
            // add mapping to table
            res.put(key, valArray);
        }

        return res;
    }
}
