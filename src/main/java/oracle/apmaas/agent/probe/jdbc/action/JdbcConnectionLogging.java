/*
 * Around actions for opening and closing JDBC connections. Each preProcess either stores a string
 * sentinel in state.context and suspends the JDBC_EXCLUSION action group, or delegates to
 * JdbcAroundAction. The matching postProcess checks that same sentinel to resume the group, so the
 * two calls must pair on one state. On creation, the connection's live URL replaces the recorded
 * one on both the outbound and inbound invocation info and renames the operation. On close,
 * populateInvocationInfoStart returns null when the connection is null, already closed or cannot
 * be checked.
 */
package oracle.apmaas.agent.probe.jdbc.action;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.sql.DataSource;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.ActionUtils;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.JdbcInvocationInfo;
import oracle.apmaas.agent.probe.jdbc.system.JdbcUtils;
import oracle.apmaas.agent.probe.shared.action.SharedProcessing;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class JdbcConnectionLogging {
  /**
   * A static class that implements an around action to log the creation of JDBC connection objects.
   */
  public static class LogConnectionCreate extends JdbcAroundAction {
    @Override
    public void preProcess(LocalHolder holder, APMActionState state) {
      // Exclusion applies when open/close calls are ignored everywhere, or when no flow context
      // exists and top-level open/close calls are ignored.
      if (ignoreOpenCloseJdbc.value || (HANDLER.readFlowContext(null) == null && ignoreTopLevelOpenCloseJdbc.value)) {
        // postProcess matches this exact string to resume the group; any other context value is
        // passed to the superclass instead.
        state.context = "excludingOpenCloseCall";
        suspendActionExecutions("JDBC_EXCLUSION");
      } else {
        super.preProcess(holder, state);
      }
    }

    @Override
    public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
      // On the non-excluded path, state.context holds a SharedProcessing.InboundOutboundInfo, so
      // the String check tells the two paths apart.
      if (state.context != null && state.context instanceof String &&
          state.context.equals("excludingOpenCloseCall")) {
        resumeActionExecutions("JDBC_EXCLUSION");
      } else {
        super.postProcess(holder, state, t);
      }
    }

    @Override
    protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state) {
      return super.createJdbcInvocationInfo(holder, state, null, "createConnection");
    }

    @Override
    protected void populateInvocationInfoEnd(LocalHolder holder, APMActionState state, Throwable t) {
      super.populateInvocationInfoEnd(holder, state, t);
      Object connection = holder.ret;
      if (connection != null) {
        // This cast relies on the non-excluded preProcess path having stored an
        // InboundOutboundInfo in state.context.
        SharedProcessing.InboundOutboundInfo inboundOutboundInfo = (SharedProcessing.InboundOutboundInfo) state.context;
        JdbcInvocationInfo jdbcInvocationInfo = (JdbcInvocationInfo) inboundOutboundInfo.outboundInvInfo;

        try {
          if (connection instanceof Connection) {
            String url = JdbcUtils.getUrl((Connection) connection);
            // The recorded URL comes from the call's first argument; it is replaced only when the
            // created connection reports a different one.
            if (!jdbcInvocationInfo.jdbcUrl.equals(url)) {
              // The inbound info gets the same truncated URL so both sides of the call agree.
              jdbcInvocationInfo.jdbcUrl = JdbcUtils.truncateJdbcString(url, 24);
              ((JdbcInvocationInfo) inboundOutboundInfo.inboundInvInfo).jdbcUrl = jdbcInvocationInfo.jdbcUrl;
              // The operation is renamed to "createConnection@" followed by the truncated URL with
              // its parameters removed.
              jdbcInvocationInfo.newOperationName =
                  "createConnection@" + JdbcUtils.removeJdbcUrlParams(jdbcInvocationInfo.jdbcUrl);
              inboundOutboundInfo.inboundInvInfo.newOperationName = jdbcInvocationInfo.newOperationName;
            }
          }
        } catch (SQLException e) {
          LOGGER.log(Level.WARNING, "error retrieving url");
        }
      }
    }

    @Override
    public String getUrlInternal(LocalHolder holder, APMActionState state) {
      // The URL is read from the call's first argument, cast to String.
      return (String) APMAroundAction.getParam(holder, state, 0);
    }

  }

  /**
   * A static class that implements an around action to log the closing of JDBC connection objects.
   */
  public static class LogConnectionClose extends JdbcAroundAction {
    @Override
    public void preProcess(LocalHolder holder, APMActionState state) {
      if (ignoreOpenCloseJdbc.value || (HANDLER.readFlowContext(null) == null && ignoreTopLevelOpenCloseJdbc.value)) {
        state.context = "excludingOpenCloseCall";
        suspendActionExecutions("JDBC_EXCLUSION");
      } else {
        super.preProcess(holder, state);
      }
    }

    @Override
    public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
      if (state.context != null && state.context instanceof String &&
          state.context.equals("excludingOpenCloseCall")) {
        resumeActionExecutions("JDBC_EXCLUSION");
      } else {
        super.postProcess(holder, state, t);
      }
    }

    @Override
    protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state) {
      Connection con = (Connection) getThis(holder, state);

      try {
        // A null or already-closed connection yields null, so the close is not turned into an
        // operation.
        if (con == null || con.isClosed()) return null; //don't mark close as an operation if connection is already closed
      } catch (SQLException e) {
        if (LOGGER.isLoggable(Level.FINEST)) {
          LOGGER.log(Level.FINEST, "DB error occured during connection isClosed() check", e);
        }
        // A failing isClosed check is handled like a closed connection.
        return null;
      }

      return super.createJdbcInvocationInfo(holder, state, null, "closeConnection");
    }

    @Override
    public String getUrlInternal(LocalHolder holder, APMActionState state) {
      String url = null;
      try {
        Object conn = ActionUtils.getThis(holder, state.args);
        Connection connection;
        // When the call target is a DataSource, the connection is taken from the return value;
        // otherwise the target itself is the connection.
        if (DataSource.class.isAssignableFrom(conn.getClass())) {
          connection = (Connection)holder.ret;
        } else {
          connection = (Connection)conn;
        }
        if (connection != null) {
          url = JdbcUtils.getUrl(connection);
        } else {
          LOGGER.log(Level.WARNING, "error retrieving url");
        }
      } catch (SQLException e) {
        // On a SQLException the method returns null, logged only at FINE.
        LOGGER.log(Level.FINE, "error retrieving url", e);
      }

      return url;
    }
  }
}
