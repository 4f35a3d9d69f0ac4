package oracle.apmaas.agent.probe.ejb.action.weblogic;

import java.lang.reflect.Field;
import java.util.logging.Logger;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.ejb.system.JavaUtils;
import oracle.apmaas.agent.probe.ejb.system.weblogic.EjbWlsConstants;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class EjbWlsLoggingAction extends BaseEjbWlsAction implements EjbWlsConstants {

	@Override
	protected InvocationHandler getHandler() {
		return HANDLER;
	}

	@Override
	public Logger getLogger() {
		return LOGGER;
	}

	@Override
	protected ProcessingMode getProcessingMode() {
		return ProcessingMode.Wire;
	}

	@Override
	protected Class getBusinessInterface(Object callee, LocalHolder holder, APMActionState state) {
		Class clazz = null;

		// EJBObject and EJBLocalObject targets take the 2.x path; every other target is read
		// reflectively.
		if (isEJB30(callee)) {
			clazz = getRemoteInterface3x(callee);
		} else {
			clazz = getRemoteInterface2x(callee);
		}
		return clazz;
	}

	/**
	 * Returns the Remote Interface for an EJB 3.0 bean, read from the
	 * "bIClass" field of the target object and cached per class.
	 * 
	 * @param targetObject - local instance.
	 * @return Class instance
	 */
	protected Class getRemoteInterface3x(Object targetObject) {
		Class targetClass = targetObject.getClass();
		// The cache is keyed by the target's class. A null result is never stored, so classes
		// lacking the field repeat the reflective lookup on every call.
		Class interfaceClass = (Class) _interfaceCache.readFromCache(targetClass);

		if (interfaceClass != null) {
			return interfaceClass;
		}

		// didn't find in cache - let's use reflection
		try {
			// getDeclaredField sees only fields declared on the target's own class, not inherited
			// ones. When the field is absent it throws, and the method returns null.
			Field bIClass = targetClass.getDeclaredField("bIClass");
			if (bIClass != null) {
				// allow access to this field
				bIClass.setAccessible(true);
				interfaceClass = (Class) bIClass.get(targetObject);
				// store this interface class in cache
				_interfaceCache.storeInCache(targetClass, interfaceClass);
			}
		} catch (ThreadDeath td) {
			// ThreadDeath is rethrown so a stopped thread still stops. Any other Throwable leaves
			// interfaceClass as it was, which is null unless the field was already read.
			throw td;
		} catch (Throwable t) {
			// swallow it
		}

		return interfaceClass;
	}

	/**
	 * Returns the Remote Interface for an EJB 2.0 bean.
	 *
	 * @param target
	 * @return
	 */
	protected Class getRemoteInterface2x(Object target) {
		// match against the local or the remote EJB object interface
		return (target instanceof EJBLocalObject)
				? JavaUtils.getMatchRemoteInterface(target.getClass(), EJBLocalObject.class)
				: JavaUtils.getMatchRemoteInterface(target.getClass(), EJBObject.class);
	}

	/**
	 * No deployment information is fetched here.
	 */
	@Override
	protected void fetchDeploymentInfo(InvocationInfo info, LocalHolder holder, APMActionState state) {
	}
}
