/*
 * Stand-in for Oracle DMS's execution context: one per thread, named by its execution context id (ECID).
 */
package oracle.dms.context;

import java.util.UUID;

public class ExecutionContext {
    private static final ThreadLocal<ExecutionContext> CURRENT = new ThreadLocal<ExecutionContext>() {
        @Override
        protected ExecutionContext initialValue() {
            return new ExecutionContext(UUID.randomUUID().toString());
        }
    };

    private final String ecid;

    private ExecutionContext(String ecid) {
        this.ecid = ecid;
    }

    public static ExecutionContext get() {
        return CURRENT.get();
    }

    @Override
    public String toString() {
        return ecid;
    }
}
