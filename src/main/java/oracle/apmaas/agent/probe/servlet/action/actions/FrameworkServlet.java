/*
 * Marks a servlet request as an invalid URL when the wrapped framework call ends with one of a few
 * exception types, by setting invalidUrl on the invocation info in invocationInfoLocal. Normal
 * returns are ignored, and the empty preProcess records nothing.
 */
package oracle.apmaas.agent.probe.servlet.action.actions;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class FrameworkServlet {

    /**
     * Measure URI Invalid(Map to servlet: for example http://localhost:7001/xxx/injection/IIdentifiedByMethod
     * or http://localhost:8080/injection/DIdentifiedInGetContainer) Action
     * Identify as not found operation
     */

    public static class InvalidURLAction extends APMAroundAction implements ServletConstants {
        public EntryPoint getEntryPoint() {
            return EntryPoint.SERVLET;
        }

        public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
        }

        public void postProcess(LocalHolder localHolder, APMActionState diagnosticsActionState, Throwable thrown) {
            if (thrown != null) {
                ServletInvocationInfo info = invocationInfoLocal.get();
                if (info != null) {
                    String fullExceptionClassName = thrown.getClass().getName();
                    // The Struts exception is matched by class name, so its class need not be
                    // loadable here. The other two match only the exact class, so a subclass such
                    // as IllegalArgumentException does not set the flag.
                    if ("org.apache.struts.chain.commands.InvalidPathException".equals(fullExceptionClassName)
                            || thrown.getClass().equals(NullPointerException.class)
                            ||thrown.getClass().equals(RuntimeException.class)
                            ) {
                        info.invalidUrl = true;
                    }
                }
            }
        }
    }
}
