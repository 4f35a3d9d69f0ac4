package oracle.apmaas.agent.probe.jsp.action;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.logging.Level;

/**
 * Base class to add BaseFilterWrapper to container.
 * 
 */
public abstract class BaseFilterPopper {
	protected static int BYTE_SIZE = 16384;
	public static final String JSP_FILTER_NAME = "oracle.apmaas.browser.injection.filter";
	public static final String JSP_FILTER_CLASSNAME = "oracle.apmaas.browser.jsp.BaseFilterWrapper$JspFilter";

	private static final String BASE_WRAPPER_CLASSNAME = "oracle.apmaas.browser.jsp.BaseFilterWrapper";
	private static volatile Field baseWrapperField = null;

	/**
	 * Push in necessary classes into the target classloader.
	 * 
	 * @param toLoader The loader to hold the classes
	 * @param wrapper Name of the extended class for a specific container
	 * @param data The work area provided by the container
	 * @return Whether succeed in pushing the class
	 */
	@SuppressWarnings("unchecked")
	private boolean setupClasses(ClassLoader toLoader, String wrapper, Object data) {
		// By default the classes are read from the loader that loaded this popper.
		ClassLoader appLoader = BaseFilterPopper.class.getClassLoader();
		if (toLoader == null) return false;

		boolean found = false;
		try {
			// If the wrapper already loads through the target loader, it was pushed before, so
			// nothing is defined again.
			found = toLoader.loadClass(wrapper) != null;
		} catch (Exception ex) {}

		if (!found) {
			// Order matters: defining a class makes the target loader resolve its superclass, so
			// the base wrapper and its nested classes come before the container wrapper, which is
			// last.
			final String needClasses[] = {BASE_WRAPPER_CLASSNAME,
				BASE_WRAPPER_CLASSNAME + "$InjectionServletResponse",
				BASE_WRAPPER_CLASSNAME + "$InjectionOutputStream",
				BASE_WRAPPER_CLASSNAME + "$InjectionWriter",
				JSP_FILTER_CLASSNAME, wrapper}; 
			boolean ok = true;
			int index = 0;

			while (ok && index < needClasses.length) {
				ok = popClassFromLoaders(needClasses[index].replace('.', '/') + ".class",
						appLoader, toLoader);
				index ++;
			}
			if (!ok) {
				// The loop increments index after the failing attempt, so index-1 is the class
				// that failed.
				logOut(Level.INFO, "fail to pop class " + needClasses[index-1] +
						" from classloader [" + appLoader + "] to ["  + toLoader +"]", data);
				return false;
			}

			try {
				// Initializing here runs the wrapper's static initializers in the target loader
				// before the filter is added.
				Class.forName(wrapper, true, toLoader);
			} catch (ClassNotFoundException ex) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Let application classloader to pass on a class to the target classloader.
	 * 
	 * @param cname Name of the class
	 * @param sourceLoader Where the class is located
	 * @param targetLoader Where to put the class
	 * @return Whether succeed in pushing the class
	 */
	private boolean popClassFromLoaders(String cname,
			ClassLoader sourceLoader, ClassLoader targetLoader){
		try { 
			// from is the count of bytes read so far and becomes the length passed to defineClass.
			int from = 0;
						byte[] buf = new byte[BYTE_SIZE];
			
			InputStream is = sourceLoader.getResourceAsStream(cname);
			int len = is.read(buf, from, buf.length - from);
			while (len != -1) {
				// A full buffer is doubled and reading resumes at the old end. For a 20000-byte
				// class, the first read fills 16384 bytes, the buffer grows to 32768, the next
				// read adds 3616, and from ends at 20000.
				if (len + from == buf.length) {
					byte[] newbuf = new byte[buf.length * 2];
					System.arraycopy(buf, 0, newbuf, 0, buf.length);
					from = buf.length ;
					buf = newbuf;
				} else {
					from += len;
				}
				len = is.read(buf, from, buf.length - from);
			}
			is.close();
			
			Method m = ClassLoader.class.getDeclaredMethod("defineClass",//$NON-NLS-N$
					new Class [] {String.class, byte[].class, Integer.TYPE,
					Integer.TYPE, ProtectionDomain.class});
					m.setAccessible(true);
			// A null name lets defineClass take the name from the class bytes. The classes get
			// this popper's protection domain.
			m.invoke(targetLoader,//$NON-NLS-N$
					new Object [] {null, buf, 0, from, this.getClass().getProtectionDomain()});
		} catch (Exception e) {
			// Any failure, including a resource that is not found, reports false rather than
			// throwing.
			return false;
		} 
		return true;
	}

	/**
	 * The method check various case to add the filter to the container.
	 * 
	 * @param wrapper Name of the extended class for a specific container
	 * @param data The work area provided by the container
	 */
	public void setupFilters(String wrapper, Object data) {
		ClassLoader appLoader = BaseFilterPopper.class.getClassLoader();
		// The default target is the parent of the loader that loaded this class.
		ClassLoader parentLoader = appLoader.getParent();			
		setupFilters(wrapper, data, parentLoader);
	}

	/**
	 * The method check various case to add the filter to the container.
	 * 
	 * @param wrapper Name of the extended class for a specific container
	 * @param data The work area provided by the container
	 * @param to The specific loader to hold the filter.
	 */
	public void setupFilters(String wrapper, Object data, ClassLoader to) {
		if (!setupClasses(to, wrapper, data)) return;
		// The filter is added only when the classes are in place and the wrapper reports a
		// non-null baseWrapper.
		if (popupOK(wrapper, to)) addFilter(data);
	}

	/**
	 * The method checks whether the filter has been added already
	 * 
	 * @param cls Name of the extended class for a specific container
	 */
	public boolean popupOK(String cls) {
		ClassLoader appLoader = BaseFilterPopper.class.getClassLoader();
		ClassLoader parentLoader = appLoader.getParent();
		return popupOK(cls, parentLoader);
	}

	/**
	 * The method checks whether the filter has been added already
	 * 
	 * @param cls Name of the extended class for a specific container
	 * @param toLoader The loader to hold the filter class.
	 */
	@SuppressWarnings("unchecked")
	public boolean popupOK(String cls, ClassLoader toLoader) {
		if (toLoader == null) return false;

		boolean ok = false;
		try {
			ok = toLoader.loadClass(cls) != null;
		} catch (Exception ex) {}

		if (ok) {
			try {
				Class cl = toLoader.loadClass(BASE_WRAPPER_CLASSNAME);
				// The field is looked up once under the class lock and then shared by later calls.
				if (baseWrapperField == null) {
					synchronized(BaseFilterPopper.class) {
						if (baseWrapperField == null) {
							Field field = cl.getDeclaredField("baseWrapper");
							field.setAccessible(true);
							baseWrapperField = field;
						}
					}
				}
				// True only when the static baseWrapper holds a value. If the reflection throws,
				// the result of the class lookup stands.
				ok = baseWrapperField.get(null) != null;
			} catch (Exception ex) { }
		}
		return ok;
	}

	/**
	 * The method used to add the filter into the container itself.
	 * 
	 * @param data The work area provided by the container.
	 */
	public abstract void addFilter(Object data);

	/**
	 * The method used to log the message under the container for a specific data set.
	 * 
	 * @param level The log level
	 * @param msg The message to log
	 * @param data The work area provided by the container
	 */
	protected abstract void logOut(Level level, String msg, Object data);
}
