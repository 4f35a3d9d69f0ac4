/*
 * Stand-in for SOA Suite's event delivery network helpers over JMS.
 */
package oracle.integration.platform.blocks.event.jms2;

public class EdnUtil {

    /** a property name usable as a JMS property name (a Java identifier) */
    public static String validAdapterEdnPropName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean valid = i == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c);
            sb.append(valid ? c : '_');
        }
        return sb.toString();
    }
}
