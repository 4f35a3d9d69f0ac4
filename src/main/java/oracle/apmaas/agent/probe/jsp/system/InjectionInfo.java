package oracle.apmaas.agent.probe.jsp.system;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

/**
 * Finds where the browser agent's script goes in a page written in pieces: just after the head end tag
 * (&lt;/head&gt;, in any case). The scan goes on from one piece to the next, so a tag split across writes
 * is found too.
 */
public class InjectionInfo {

    private static final String TAG = "</head>";

    /** characters of the tag matched so far */
    private int matched;
    private InjectionLocation location;

    /** whether a page with no place found gets the script at its end (oracle.apmaas.agent.browser.injectAtEOF) */
    public static boolean supportEOF() {
        return GlobalDefinitions.getBoolean(JspHolder.PREFIX + "injectAtEOF", false);
    }

    /** the position in buf where the script goes, or -1 when it is not in this piece */
    public int findInjectionPoint(char[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            if (next(buf[i])) {
                return i + 1;
            }
        }
        return -1;
    }

    public int findInjectionPoint(byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            if (next(buf[i] & 0xff)) {
                return i + 1;
            }
        }
        return -1;
    }

    /** 1 when the script goes after this character, else -1 */
    public int findInjectionPoint(int oneByteOrChar) {
        return next(oneByteOrChar) ? 1 : -1;
    }

    /** where the place found is, null while none is */
    public InjectionLocation getInjectionLocation() {
        return location;
    }

    /** ready for another page */
    public void recycle() {
        matched = 0;
        location = null;
    }

    /** takes the next character of the page; true when the place is just after it */
    private boolean next(int c) {
        if (location != null) {
            return false;
        }
        matched = Character.toLowerCase(c) == TAG.charAt(matched) ? matched + 1 : (c == '<' ? 1 : 0);
        if (matched == TAG.length()) {
            location = InjectionLocation.after_tag;
            return true;
        }
        return false;
    }
}
