package oracle.apmaas.agent.probe.jsp.action;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.jsp.system.JspCommon;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import weblogic.servlet.internal.FilterManager;
import weblogic.servlet.internal.FilterWrapper;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * Weblogic specific implementation of add filter and preserve agent-injection
 * filter last
 */
public class WeblogicFilterActions {
	static WeblogicFilterPopper popper = new WeblogicFilterPopper();

	static String weblogicWrapperCls = "oracle.apmaas.browser.jsp.WeblogicFilterWrapper";

	public static class WeblogicFilterPopper extends BaseFilterPopper {
		protected static Field contextField = null;
		protected static Field filterServletListField = null;
		protected static Field filtersField = null;
		protected static Field asyncSupportedField = null;

		static {
			// Try to populate the fields
			try {
				contextField = FilterManager.class.getDeclaredField("context");
				contextField.setAccessible(true);
				filterServletListField = FilterManager.class
						.getDeclaredField("filterServletList");
				filterServletListField.setAccessible(true);
				filtersField = FilterManager.class.getDeclaredField("filters");
				filtersField.setAccessible(true);
			} catch (Exception ex) {
				// Report the error.
				JspCommon
						.getLogger()
						.log(Level.WARNING,
								"Fail to get necessary field definitions for FilterManager",
								ex);
			}

			try {
				/*
				 * This needs to be in a separate try block from the code above
				 * because earlier versions of weblogic may not have the field
				 * we want to add set for.
				 */
				asyncSupportedField = FilterWrapper.class
						.getDeclaredField("asyncSupported");
				asyncSupportedField.setAccessible(true);
			} catch (NoSuchFieldException ex) {
				JspCommon
						.getLogger()
						.log(Level.INFO,
								"Did not detect asyncSupported field.  Servlet 3.0 not supported.");
				JspCommon
						.getLogger()
						.log(Level.FINE,
								"Fail to get necessary field definitions for FilterWrapper",
								ex);
				asyncSupportedField = null;
			} catch (Exception ex) {
				// Report the error.
				JspCommon
						.getLogger()
						.log(Level.WARNING,
								"Fail to get necessary field definitions for FilterWrapper",
								ex);
				asyncSupportedField = null;
			}
		}

		/**
		 * Add the filter to the FilterManager
		 * 
		 * @param data
		 *            - the FilterManager
		 */
		@SuppressWarnings("unchecked")
		public void addFilter(Object data) {
			try {
				FilterManager fm = ((FilterManager) data);
				Method m = FilterManager.class.getDeclaredMethod(
						"registerFilter",
						new Class[] { String.class, String.class,
								String[].class, String[].class, Map.class,
								String[].class });
				m.setAccessible(true);
				m.invoke(fm, JSP_FILTER_NAME, JSP_FILTER_CLASSNAME, null,
						new String[] { "*" }, null,
						JspCommon.InjectedDispatcherTypes);
				if (asyncSupportedField != null) {
					final Map<String, FilterWrapper> filters = (Map<String, FilterWrapper>) filtersField
							.get(fm);
					final FilterWrapper fwrapper = filters
							.get(JSP_FILTER_NAME);
					if (fwrapper != null) {
						asyncSupportedField.setBoolean(fwrapper, true);
					}
				}
			} catch (Exception ex) {
				logOut(Level.INFO,
						"fail to register injection filter", data);
			}
		}

		/**
		 * Log an error message
		 * 
		 * 
		 * @param msg
		 *            - the message to be logged
		 * @param data
		 *            - Context information for the log
		 */
		public void logOut(Level level, String msg, Object data) {
			String applicationName = null;
			String appName = null;
			String displayName = null;
			try {
				final FilterManager fm = (FilterManager) data;
				WebAppServletContext context = (WebAppServletContext) contextField
						.get(fm);
				applicationName = context.getApplicationName();
				appName = context.getAppName();
				displayName = context.getAppDisplayName();
			} catch (Exception ex) {
				if (displayName == null) {
					displayName = "exception: " + ex.getMessage();
				}
			}
			JspCommon
					.getLogger()
					.log(level,
							"For applicationName(" + applicationName
									+ "),appName(" + appName
									+ "),appDisplayName(" + displayName
									+ "), logged: " + msg);
		}
	}

	/**
	 * Always place injection filter last.
	 * 
	 * Always try to place the jsp filter last in the list for servlet
	 * filter-mapping. This is not a perfect solution, because any user filters
	 * that are registered before any servlets are activated won't be at the end
	 * of the servlet filter-mapping list, and their urls won't be called by the
	 * agent-injected filter.
	 */
	public static class JspFilterArrangeAction extends APMStatelessAction {
		protected static Field filterNameField = null;

		@SuppressWarnings("rawtypes")
		public void process(LocalHolder holder) {
			if (!popper.popupOK(weblogicWrapperCls)) {
				return;
			}

			try {
				FilterManager fm = (FilterManager) getThis(holder);

				if (fm.isFilterRegistered(BaseFilterPopper.JSP_FILTER_NAME)) {
					final ArrayList filterServletList = (ArrayList) WeblogicFilterPopper.filterServletListField
							.get(fm);
					int index = 0;
					for (index = filterServletList.size() - 1; index >= 0; index--) {
						if (filterNameField == null) {
							synchronized (JspFilterArrangeAction.class) {
								if (filterNameField == null) {
									filterNameField = filterServletList
											.get(index).getClass()
											.getDeclaredField("filterName");
									filterNameField.setAccessible(true);
								}
							}
						}
						final String name = (String) filterNameField
								.get(filterServletList.get(index));
						if (BaseFilterPopper.JSP_FILTER_NAME.equals(name)) {
							break;
						}
					}
					if (index >= 0 && (index + 1 < filterServletList.size())) {
						final Object info = filterServletList.get(index);
						filterServletList.remove(index);
						filterServletList.add(info);
					}
				}
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable th) {
			}
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.JSP;
		}

		@Override
		public boolean isConfigurationAction() {
			return true;
		}
	}

	/**
	 * Adds the jsp filter to the FilterManager of the WebAppServletContext
	 * when it is not registered yet.
	 * 
	 */
	public static class JspFilterAddAction2 extends APMStatelessAction {

		@Override
		public void process(LocalHolder holder) {
			try {
				WebAppServletContext context = (WebAppServletContext) getThis(holder);
				FilterManager fm = context.getFilterManager();
				if (!fm.isFilterRegistered(BaseFilterPopper.JSP_FILTER_NAME)) {
					popper.setupFilters(weblogicWrapperCls, fm);
				}
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable th) {
			}
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.JSP;
		}

	}

	/**
	 * Used to add the jsp filter to the WebAppServletContext.
	 */
	public static class JspFilterAddAction extends APMAroundAction {

		@Override
		public void preProcess(LocalHolder holder,
				APMActionState diagnosticActionState) {
		}

		@Override
		public void postProcess(LocalHolder holder,
				APMActionState diagnosticActionState, Throwable t) {
			try {
				WebAppServletContext context = (WebAppServletContext) getThis(
						holder, diagnosticActionState);
				FilterManager fm = context.getFilterManager();
				if (!fm.isFilterRegistered(BaseFilterPopper.JSP_FILTER_NAME)) {
					popper.setupFilters(weblogicWrapperCls, fm);
				}
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable th) {
			}
		}

		@Override
		public boolean isConfigurationAction() {
			return true;
		}

		@Override
		public EntryPoint getEntryPoint() {
			return EntryPoint.JSP;
		}
	}

}
