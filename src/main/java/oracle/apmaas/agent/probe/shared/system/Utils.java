package oracle.apmaas.agent.probe.shared.system;

/**
 * Small helpers shared by the probes.
 */
public class Utils {

    /** the current thread's call stack, one frame a line, from the caller of this method */
    public static String getCallStack() {
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < frames.length; i++) {
            sb.append("\tat ").append(frames[i]).append('\n');
        }
        return sb.toString();
    }
}
