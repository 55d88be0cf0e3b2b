/*
 * Runs a flow step that replicates the local database and then moves on through a next or an error
 * connector. load reads the diff, anonymous and metrics flags and both connectors, and render only
 * checks that the connectors point at valid items. execute checks the connection and the user,
 * pings the server, asks the local database manager to prepare the database and routes failures
 * through failWith. When metrics are enabled, the elapsed time and insert count are written as a
 * metrics record on every exit from execute.
 */
package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.comm.status.ServerStatus;
import app.marker.Messages;
import app.util.LongHolder;
import app.util.Stopwatch;
import app.util.StringUtils;
import app.util.Services;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

final public class ReplicateLocalDbCommand extends FlowItem
{
	private StringPair nextConnector;
	private StringPair errorConnector;
	/**
	 * Read from the "diff" key and passed as the first argument of prepareDatabase.
	 */
	private boolean useDiff = false;
	/// Replicate without requiring a logged-in user
	private boolean anonymous = false;
	
	private String status = "";

	public ReplicateLocalDbCommand(String itemId, String itemName)
	{
		super(itemId, itemName);
	}

	private String getNextText()
	{
		return this.nextConnector == null ? "" : this.nextConnector.label;
	}

	private String getErrorText()
	{
		return this.errorConnector == null ? "" : this.errorConnector.label;
	}

	@Override
	public String render(AppDefinition appDef, String context, String location, int subroutine)
	{
		StringBuilder ret = new StringBuilder();
		
		AppDefinition.validateItemReference(appDef, ret, context, location, getTypeName(), getName(),
				this.getNextText(), Messages.get("NextItem_Next"), subroutine);

		AppDefinition.validateItemReference(appDef, ret, context, location, getTypeName(), getName(),
				this.getErrorText(), Messages.get("NextItem_Err"), subroutine);

		return ret.toString();
	}

	@Override
	public String getDetail()
	{
		return this.status;
	}

	@Override
	public boolean validate(ClientSession session, ArrayList<String> parameterList)
	{
		return true;
	}

	@Override
	public boolean load(ClientSession session, ArrayList<String> parameterList)
	{
		for (int i = 0; i < parameterList.size(); i++)
		{
			String line = parameterList.get(i);
			String key, value;
			int index = line.indexOf(':');

			// A line without a colon is a bare key with an empty value, so a line reading just
			// diff still reaches parseYesNo.
			if (index == -1)
			{
				key = line;
				value = "";
			}
			else if (index == 0)
			{
				// A line that starts with a colon has no key and is skipped.
				continue;
			}
			else
			{
				key = line.substring(0, index);
				value = line.substring(index + 1);
			}

			if (key.equals("diff"))
			{
				this.useDiff = AppDefinition.parseYesNo(value, false);
			}
			else if (key.equals("next"))
			{
				this.nextConnector = FlowItem.parseConnector(value, "NextConnector");
			}
			else if (key.equals("errnext"))
			{
				this.errorConnector = FlowItem.parseConnector(value, "OnErrorConnector");
			}
			else if (key.equals("anon"))
			{
				this.anonymous = AppDefinition.parseYesNo(value, false);
			}
			else if (key.equals(""))
			{
				// The metrics flag defaults to true, unlike diff and anon, which default to false.
				this.metricsEnabled = AppDefinition.parseYesNo(value, true);
			}
		}

		return true;
	}

	@Override
	public String getTypeName()
	{
		return "ReplicateLocalDB";
	}
	
	/// Without an error connector the error is shown and false returned;
	/// otherwise the error is stored and flow continues on the error connector.
	private boolean failWith(double code, String text, ClientSession session)
	{
		if (this.errorConnector == null)
		{
			session.addErrorLine(text);
			return false;
		}
		
		session.clientState.statusCode = code;
		session.clientState.statusMessage = text;
		session.clientState.token = this.getErrorText();
		
		return true;
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition appDef)
	{
		boolean metricsLogged = this.shouldLogMetric(appDef);
		LongHolder insertCount = new LongHolder();
		Stopwatch stopwatch = new Stopwatch(metricsLogged);
		
		try
		{
			// A missing socket connection is not treated as a failure: the step records a
			// communication error status but continues on the next connector and returns true.
			if (!session.client.isSocketConnected())
			{
				session.clientState.statusCode = ErrorCode.CommunicationError.getCode();
				session.clientState.statusMessage = Messages.get("CommNotEnabled");
				session.clientState.token = this.getNextText();
				return true;		
			}
	
			// A reserved user without an active host session is refused unless the step is marked
			// anonymous.
			if (!this.anonymous && session.isReservedUser() && !session.isHostActive())
				return this.failWith(ErrorCode.AuthenticationFailed.getCode(), Messages.get("AuthenticationCanceledError"), session);
			
			Services.logger.setProgressVisible(true);
			Services.logger.setProgressStep(0, 10);
			Services.logger.setProgress(0);
			
			// syncMode is forced on for the ping and then restored to the caller's value.
			boolean currentSyncMode = session.syncMode;
			session.syncMode = true;
			Services.logger.resetProgress();
			StringBuilder statusBuilder = new StringBuilder();
			ServerStatus status = session.pingCurrentUser(false, true, statusBuilder);
			Services.logger.setProgressVisible(false);
			session.syncMode = currentSyncMode;
			Services.logger.setProgressStep(Services.logger.getProgress(), 80);
			
			boolean result = true;
			
			// A server status other than OK fails with that status's own message key.
			if (status != ServerStatus.OK)
				result = this.failWith(ErrorCode.LocalDbRepFailed.getCode(), Messages.get(status.getMessageKey()), session);
			else
			{
				try
				{
					// A non-empty returned string is an error text; insertCount receives the count
					// reported in the metrics record.
					String error = Services.localDbManager.prepareDatabase(this.useDiff, session.configStore.getEnvironment(), insertCount);
		
					if (!StringUtils.isEmpty(error))
					{
						Services.logger.endProgress();
						result = this.failWith(ErrorCode.LocalDbRepFailed.getCode(), error,  session);
					}
					else
						session.clientState.token = this.getNextText();
				}
				catch (Exception e)
				{
					Services.logger.endProgress();
					// Any exception from prepareDatabase is replaced with a generic message and
					// its own error code.
					result = this.failWith(ErrorCode.LocalDbRepException.getCode(), Messages.get("LocalDB_CantRepFullDB"), session);
				}
			}
			
			Services.logger.endProgress();
			return result;
		}
		finally
		{
			// Runs for the early returns as well, so a missing connection or a refused user still
			// writes a record.
			if (metricsLogged)
			{
				long elapsed = stopwatch.elapsedMillis();
				
				Log.d("ReplicateLocalDB", "Exec time is " + elapsed);
				
				// The name is unquoted before use, and the insert count and elapsed time are
				// written as strings.
				Metrics.writeAppItemRecord(ActionType.ReplicateLocalDB, AppDefinition.unquote(this.getName()),
					String.valueOf(insertCount.value),	null,  String.valueOf(elapsed), null);
			}
		}
	}
}
