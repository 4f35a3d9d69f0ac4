package oracle.apmaas.agent.probe.jsp.system;

public interface JspConstants {
    IJspHolder HOLDER = new JspHolder();
}
