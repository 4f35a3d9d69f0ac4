package oracle.apmaas.agent.probe.osb12c.action;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonInfo;

/**
 * Action super class to be extended by Action implementation classes. Logger
 * and EntryPoint are predefined.
 */
public abstract class OsbStatelessAction extends APMStatelessAction implements
OsbCommonInfo {
	public Logger getLogger() {
		return LOGGER;
	}

	@Override
	public EntryPoint getEntryPoint() {
		return EntryPoint.OSB;
	}
}
