// Stand-in for the JDK 8 internal class sun.reflect.Reflection (gone from later JDKs): the class of a
// method on the calling thread's stack. Put into the JVM with --patch-module jdk.unsupported=<its class>.
package sun.reflect;

public final class Reflection extends SecurityManager {

    private static final Reflection STACK = new Reflection();

    private Reflection() {
    }

    /**
     * The class whose method is the given number of frames up the stack: 0 is this class,
     * 1 the caller of this method, 2 its caller, and so on; null past the bottom of the stack.
     */
    public static Class<?> getCallerClass(int depth) {
        // frames: [0] this class in getClassContext's caller (classContext), [1] this method, [2] its caller ...
        Class<?>[] frames = STACK.classContext();
        int index = depth + 1;
        return index >= 0 && index < frames.length ? frames[index] : null;
    }

    private Class<?>[] classContext() {
        return getClassContext();
    }
}
