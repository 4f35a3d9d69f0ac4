/*
 * WebLogic layer shared by the EJB actions. isEJB30 separates EJB 3.0 beans from 2.x component
 * objects. getBusinessInterface3x asks the container's SessionContext, through JNDI, for the
 * interface the caller used. The propagation context is read from BASE_HANDLER and saved for the
 * current thread by injectPropagationContext. postProcess clears that saved value before the
 * parent's postProcess runs.
 */
package oracle.apmaas.agent.probe.ejb.action.weblogic;

import java.util.logging.Level;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.probe.ejb.action.BaseEjbAction;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * This is a base class for all the EJB Action in weblogic
 */
public abstract class BaseEjbWlsAction extends BaseEjbAction {
	
	/**
	 * Each field is set once, when the class loads, and stays null if its annotation type cannot
	 * be found by this class's loader.
	 */
	private static Class portableWebService = null;
	private static Class portableWebServiceProvider = null;
	
	/* static part */
	static {
		try {
			// Passing false loads the type without running its static initializer. Catching
			// NoClassDefFoundError as well as ClassNotFoundException means a partly present
			// library also leaves the field null.
			portableWebService = Class.forName("oracle.webservices.annotations.PortableWebService",
					false, BaseEjbWlsAction.class.getClassLoader());
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			portableWebService = null;
		}

		try {
			portableWebServiceProvider = Class.forName("oracle.webservices.annotations.PortableWebServiceProvider",
					false, BaseEjbWlsAction.class.getClassLoader());
			
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			portableWebServiceProvider = null;
		}
	}
	
	/**
	 * InvocationHandler implementation used to collect the propagation context
	 */
	protected static final InvocationHandler BASE_HANDLER = AgentClassLoader
			.getInvocationHandler("oracle.apmaas.agent.runtime.handler.BaseInvocationHandler");

	protected boolean isEJB30(Object targetObject) {
		// Only EJB 2.x component objects implement EJBObject or EJBLocalObject, so any other
		// object, including null, is treated as EJB 3.0.
		return !(targetObject instanceof EJBObject || targetObject instanceof EJBLocalObject);
	}
	
	protected Class getBusinessInterface3x() {
		Class clazz = null;
		Context ctx = null;
		try {
			ctx = new InitialContext();
			SessionContext sctx = (SessionContext) ctx.lookup("java:comp/EJBContext");
			clazz = sctx.getInvokedBusinessInterface();
		} catch (NamingException e) {
			// Only NamingException is caught; it is logged and null is returned.
			getLogger().log(Level.WARNING,  "unable to get the SessionContext");
		} finally {
			// Closing in finally releases the naming context whether or not the lookup succeeded.
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					// nothing left to release
				}
			}
		}

		return clazz;

	}
	
        @Override
	protected void injectPropagationContext(InvocationInfo invocationInfo, String propagationContext) {
		// Store the context as a Thread local; it is picked up later when the
		// client output stream is written
		savedEjbContext.set(propagationContext);
	}

	@Override
	public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
		// clean up thread local
		savedEjbContext.remove();
		// The saved value is removed before the parent runs, so a reused thread does not carry
		// this call's context into later work.
		super.postProcess(holder, state, t);
	}
	
        @Override
	protected String collectPropagationContext(InvocationInfo invocationInfo) {
		return BASE_HANDLER.getPropagationContext();
	}
}
