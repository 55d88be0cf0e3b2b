/*
 * Flow step that sends a row of column values to a server table and branches on the server's
 * answer. validate adds a column entry built from the t and s keys. render checks the four
 * connectors, requires at least one column and parses each column's value formula. execute turns
 * those formulas into name/value text pairs and calls updateServerTable on the session client. It
 * then sets the token to the next, insert or update connector according to the response. Failures
 * go to the error connector through fail when one is set.
 */
package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.comm.status.ServerStatus;
import app.comm.status.StatusMessages;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;
import app.util.Stopwatch;
import app.scanner.FieldSplitter;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Locale;

/** 
 * Application item that sends column values to a server table and continues on the connector matching the server's outcome.
 */

public final class UpdateServerTableAction extends FlowItem { 
	
	private StringPair nextConnector;
	private StringPair errorConnector;
	private StringPair updateConnector;
	private StringPair insertConnector;
	/**
	 * Entries are added by validate, and each entry's formula is set by render and read by
	 * collectValues.
	 */
	private ArrayList<KeyValueFormula> columns;
	
	public UpdateServerTableAction(String itemId, String itemName) {
		super(itemId, itemName);
		columns = new ArrayList<KeyValueFormula>();
	}
	
	@Override
	public String getDetail() {
		return "";
	}
	
	@Override
	public String getTypeName() {
		return "UpdateServerTable";
	}
	
	@Override
	public boolean validate(ClientSession session, ArrayList<String> lines) {
		String tableName = null;
		String uniqueColumName = null;
		FieldSplitter splitter = new FieldSplitter(lines, ':');
		while (splitter.next()) {
			if (splitter.isKey("t"))
				tableName = AppDefinition.unquote(splitter.getValue());
			else if (splitter.isKey("s"))
				uniqueColumName = AppDefinition.unquote(splitter.getValue());
		}
		// Both t and s must be present, otherwise nothing is added and validate returns false.
		// Each successful call appends one more entry, so two calls give two columns.
		if (tableName != null && uniqueColumName != null) {
			columns.add(new KeyValueFormula(tableName, uniqueColumName));
			return true;
		}
		return false;
	}
	
	@Override
	public boolean load(ClientSession session, ArrayList<String> lines) {
		// Unknown keys are ignored, and a repeated key overwrites the earlier value.
		FieldSplitter splitter = new FieldSplitter(lines, ':');
		while (splitter.next()) {
			if (splitter.isKey("met"))
				this.metricsEnabled = AppDefinition.parseYesNo(splitter.getValue(), true);
			else if (splitter.isKey("next"))
				this.nextConnector = parseConnector(splitter.getValue(), "NextConnector");
			else if (splitter.isKey("insnext"))
				this.insertConnector = parseConnector(splitter.getValue(), "OnInsertConnector");
			else if (splitter.isKey("upnext"))
				this.updateConnector = parseConnector(splitter.getValue(), "OnUpdateConnector");
			else if (splitter.isKey("errnext"))
				this.errorConnector =parseConnector(splitter.getValue(), "OnErrorConnector");
		}
		return true;
	}
	
	private String getNextConnector() { return (this.nextConnector == null ? "" : this.nextConnector.label); }
	private String getErrorConnector() { return (this.errorConnector == null ? "" : this.errorConnector.label); }
	private String getUpdateConnector() { return (this.updateConnector == null ? "" : this.updateConnector.label); }
	private String getInsertConnector() { return (this.insertConnector == null ? "" : this.insertConnector.label); }
	
	@Override
	public String render(AppDefinition application, String context, String location, int subroutine) {
		StringBuilder buf = new StringBuilder();
		String prefix = context, eprefix = location;
		AppDefinition.validateItemReference(application, buf, prefix, eprefix, this.getTypeName(), this.getName(), getNextConnector(), Messages.getMessage("NextItem_Next"), subroutine);
		AppDefinition.validateItemReference(application, buf, prefix, eprefix, this.getTypeName(), this.getName(), getUpdateConnector(), Messages.getMessage("NextItem_Updated"), subroutine);
		AppDefinition.validateItemReference(application, buf, prefix, eprefix, this.getTypeName(), this.getName(), getInsertConnector(), Messages.getMessage("NextItem_Inserted"), subroutine);
		AppDefinition.validateItemReference(application, buf, prefix, eprefix, this.getTypeName(), this.getName(), getErrorConnector(), Messages.getMessage("NextItem_Err"), subroutine);
		// An empty column list is reported, but render goes on to check the columns anyway.
		if (columns.size() == 0)
			AppDefinition.appendValidationError(buf, context, location, this.getTypeName(), this.getName(), Messages.getMessage("NoCriteriaDefined"));	
		int i = 1;
		for (KeyValueFormula item : this.columns) {
			// A column without a name is reported by its 1-based position, so the third entry is
			// reported as "3".
			if (item.key.length() == 0)
				AppDefinition.appendValidationError(buf, context, location, this.getTypeName(), this.getName(), 
						StringUtils.formatString(Messages.getMessage("ValidErr_ColumnWithoutName"), String.format(Locale.US, "%d", i)));
			if (!StringUtils.isEmpty(item.value)) {
				IntHolder errCode = new IntHolder();
				IntHolder pos = new IntHolder();
				ItemHolder resultHolder = new ItemHolder();
				// Each column gets a fresh holder, and only a successful parse stores the formula.
				// A column whose formula is empty or fails to parse sends an empty value at
				// execute time.
				int rc = FormulaParser.parseCore(application, item.value, null, resultHolder, errCode, pos);
				if (rc != 0)
					AppDefinition.appendFormulaError(buf, context, location, this.getTypeName(), this.getName(), Messages.getMessage("FormulaSubstitution"), rc, item.value, errCode.value, pos.value);
				else item.formula = resultHolder.item;
			}
			i++;
		}
		return buf.toString();
	}
	
	private boolean collectValues(ClientSession context, ArrayList<SimpleEntry<String, String>> data) {
		PageHolder pageHolder = new PageHolder();
		int i = 1;
		for (KeyValueFormula item : this.columns) {
			if (item.formula != null) {
				// The first failing formula stops collection and names its 1-based column, and
				// entries already added stay in data.
				if (item.formula.calculate(context, pageHolder) != 0) {
					context.addErrorLine(StringUtils.format(Messages.getMessage("EvalFormulaErrSpec"), new String[] {Messages.getMessage("FormulaSubstitution"), String.format("%d", i)}));
					return false;
				}
				if (pageHolder.page == null)
					data.add(new SimpleEntry<String, String>(item.key, ""));
				else {
					// value type: 1 text, 2 number, 3 date
					switch (pageHolder.page.type) {
						// Dates are sent as 14-digit year-to-second text, numbers through
						// Double.toString so that 3 becomes "3.0", and any other type adds no
						// entry for the column.
						case 3:
							SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
							data.add(new SimpleEntry<String, String>(item.key, df.format(pageHolder.page.date)));
							break;
						case 2:
							data.add(new SimpleEntry<String, String>(item.key, Double.toString(pageHolder.page.number)));
							break;
						case 1:
							data.add(new SimpleEntry<String, String>(item.key, pageHolder.page.text));
							break;
					}
				}
			} else {
				data.add(new SimpleEntry<String, String>(item.key, ""));
			}
			i ++;
		}
		return true;
	}
	
	/**
	 * With an error connector, the code and message are stored as status, the flow moves there and
	 * the step succeeds. Without one, the message becomes an error line and the step fails.
	 */
	private boolean fail(ClientSession context, double code, String message) {
		if (this.errorConnector != null && this.errorConnector.label.length() > 0) {
			context.clientState.setStatus(code, message);
			context.clientState.token = this.errorConnector.label;
			return true;
		}
		context.addErrorLine(message);
		return false;
	}
	
	@Override
	public boolean execute(ClientSession session, AppDefinition app) {
		boolean isMetrics = this.shouldLogMetric(app);
		Stopwatch sw = new Stopwatch(isMetrics);
		try {
			if (!session.isCommEnabled())
				return fail(session, 2.0, Messages.getMessage("CommNotEnabled"));
			ArrayList<SimpleEntry<String, String>> parameters = new ArrayList<SimpleEntry<String, String>>(this.columns.size());
			// A formula failure returns false directly, without going through the error connector.
			if (!collectValues(session, parameters))
				return false;
			boolean authRequired = session.isReservedUser();
			// A reserved user with no active host is sent to the error connector's label with an
			// authentication error, and that label is empty when none was loaded.
			if (authRequired && !session.isHostActive()) {
				session.clientState.setError(ErrorCode.AuthenticationFailed, Messages.getMessage("AuthenticationCanceledError"));
				session.clientState.token = getErrorConnector();
				return true;
			}
			// The item's display label is what the server receives as the query.
			String query = getDisplayLabel(session, app);
			StringBuilder response = new StringBuilder();
			ArrayList<String> messages = new ArrayList<String>();
			ServerStatus rc = session.client.updateServerTable(session.appPrefix, session.appProduct, session.appRegion, session.appVersion, query, parameters, response, messages);
			// A response of "0" follows next, "1" the insert connector and "2" the update
			// connector, while any other text is passed to fail.
			if (ServerStatus.OK == rc) {
				if (response.toString().equals("0"))
					session.clientState.token = getNextConnector();
				else if (response.toString().equals("1"))
					session.clientState.token = getInsertConnector();
				else if (response.toString().equals("2"))
					session.clientState.token = getUpdateConnector();
				else return fail(session, 151.0, String.format(Locale.US, "Unrecognized outcome code returned from server: %s", response.toString()));
			} else {
				// The first server message is preferred, and when there is none the text is
				// derived from the returned status.
				String errorDescription = (messages.size() > 0) ? messages.get(0) : StatusMessages.getDeviceStatusText(rc);
				return fail(session, 152.0, errorDescription);
			}
			return true;
		} catch (Exception e) {
			// Any exception, from collecting values or from the server call, is routed through
			// fail with its message.
			return fail(session, 150.0, e.getMessage());
		} finally {
			if (isMetrics) {
				long elapsed = sw.elapsedMillis();
				Log.d("UpdateServerTable", "Exec time is " + elapsed);
				// The elapsed milliseconds are recorded under the item's label, with both count
				// fields written as "0".
				Metrics.writeAppItemRecord(ActionType.UpdateServerTable, this.getLabel(), String.valueOf(0L), String.valueOf(0L), String.valueOf(elapsed), null);
			}
		}
    }
}
