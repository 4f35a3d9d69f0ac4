/*
 * Reuses the WebLogic EJB logging action but makes it process calls in Wire mode.
 */
package oracle.apmaas.agent.probe.ejb.action.weblogic;

import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;

public class EjbWlsClientServerLoggingAction extends EjbWlsLoggingAction {
	@Override
	protected ProcessingMode getProcessingMode() {
		return ProcessingMode.Wire;
	}
}
