package oracle.apmaas.agent.probe.jsp.system;

/**
 * Where in a page the browser agent's script goes.
 */
public enum InjectionLocation {
    /** just after the page's head end tag (&lt;/head&gt;) */
    after_tag
}
