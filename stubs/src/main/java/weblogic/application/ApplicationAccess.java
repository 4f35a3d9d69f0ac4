/*
 * Stand-in for WebLogic's access to the application a thread runs in (weblogic.application.ApplicationAccess).
 */
package weblogic.application;

public class ApplicationAccess {
    private static final ApplicationAccess INSTANCE = new ApplicationAccess();
    private final ThreadLocal<ApplicationContextInternal> current = new ThreadLocal<ApplicationContextInternal>();

    public static ApplicationAccess getApplicationAccess() {
        return INSTANCE;
    }

    public ApplicationContextInternal getCurrentApplicationContext() {
        return current.get();
    }

    /** the server sets the application of the thread while it serves it (null when done) */
    public void setCurrentApplicationContext(ApplicationContextInternal context) {
        current.set(context);
    }
}
