/*
 * Reports EJB timer invocations on WebLogic 12 as inbound EJB operations. The instrumented object
 * is treated as the container's bean manager, and when there is none, nothing is reported for the
 * call.
 */
package oracle.apmaas.agent.probe.ejb.action.weblogic12;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.ejb.system.weblogic12.EjbWls12Constants;
import oracle.apmaas.agent.probe.shared.action.DataReportingAction;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import weblogic.ejb.container.interfaces.BeanManager;

public class EjbWls12TimerAction extends DataReportingAction implements EjbWls12Constants
{
	@Override
	protected InvocationHandler getHandler( )
	{
		return HANDLER;
	}
	
	@Override
	public Logger getLogger( )
	{
		return LOGGER;
	}
	
	@Override
	protected InvocationInfo populateInvocationInfoStart( LocalHolder holder, APMActionState state )
	{
        // getThis supplies the instrumented receiver; a null receiver makes this method return
        // null, so the call is not tracked.
        BeanManager beanManager = (BeanManager) getThis(holder, state);
        if (null == beanManager) {
            getLogger().log(Level.WARNING, "Cannot get the beanManager, cannot get EJB to be called");
            return null;
        }

        // The bean class is read only for the FINEST log line below; the returned info carries
        // just the EJB genre.
        Class<?> clazz = beanManager.getBeanInfo().getBeanClass();
        
		if( getLogger().isLoggable( Level.FINEST ) )
			getLogger().log( Level.FINEST, "Business Interface Class= " + clazz.getName() );

		return new InvocationInfo( OperationGenre.EJB );
	}
	
	@Override
	protected ProcessingMode getProcessingMode( )
	{
		// Timer firings are always reported as inbound, whatever propagation context may exist.
		return ProcessingMode.Inbound;
	}
	
	public EntryPoint getEntryPoint( )
	{
		return EntryPoint.EJB;
	}
}
