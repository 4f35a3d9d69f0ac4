package oracle.apmaas.agent.probe.jsp.system;

/**
 * Where in a page the browser agent's script goes.
 */
public enum InjectionLocation {
    /** just after the page's head start tag (&lt;head&gt; or &lt;head ...&gt;), first in the head */
    after_tag
}
