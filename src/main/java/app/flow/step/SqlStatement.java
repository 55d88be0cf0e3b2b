package app.flow.step;

import android.util.Log;

import app.cache.list.SessionTracer.TraceCategory;
import app.comm.status.ServerStatus;
import app.comm.status.StatusMessages;
import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringHolder;
import app.util.StringUtils;
import app.util.Stopwatch;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

/**
 * A flow step that runs a parameterized SQL statement. When "st" text was loaded it runs locally.
 * Otherwise, if the session settings allow execution, the request goes to the host with a retry
 * prompt on comm failure. Success continues at the next connector, and runtime failures continue
 * at the error connector.
 */
public final class SqlStatement extends FlowItem {
	
	///////////////////////////////////////////////////////////
	// App-defined properties
	//
	private String statementText;		// Inline statement text.
	private StringPair nextConnector = null;	// Next command to execute
	private StringPair errorConnector = null;	// OnError - Next command to execute
	private boolean showParamError;	// Show server error replies to the user.
	private boolean hasStatement;	// True if an "st" (statement text) property was loaded.
	private boolean anonymous = false;		// true skips the authentication check before execution.
	private String countVar;				// Variable to receive updated/deleted/inserted row count (optional)
	private String trackingReference;		// Tracking reference formula text
	//
	// End App-defined properties
	///////////////////////////////////////////////////////////
	
	
	///////////////////////////////////////////////////////////
	// Runtime for each execution
	//
	private StringBuilder traceLog = new StringBuilder();		// accumulate trace info during process execution
	/**
	 * Built by render, one holder per entry of paramFormulas in the same order. execute indexes it
	 * by position, so render must run after load and before execute, or the two lists fall out of
	 * step.
	 */
	private ArrayList<ItemHolder> paramExpressions;		// compiled formulas, one for each entry of paramFormulas
	private ArrayList<String> paramFormulas;	
		// List of formulas whose results are passed as parameters of the SQL statement, in list order.
	private ItemHolder formula;	// Formula to evaluate to the tracking reference string
	//
	// End Runtime
	///////////////////////////////////////////////////////////
	

	/**
	* Construct a SqlStatement instance.
	* @param name Optional name property (comment) from the app
	* @param guid The guid for this object (AKA "key")
	*/
	public SqlStatement(String itemId, String itemName) {
		super(itemId, itemName);
		
		// Properties
		this.statementText = "";
		this.paramFormulas = new ArrayList<String>();
		this.formula = new ItemHolder();
	}
	
	
	/**
	* Get the next target formatted for validation messages.
	*/
	private String getNextTarget() {					
		return nextConnector == null ? "" : nextConnector.label; 
	}
	
	
	/**
	* Get the error target formatted for validation messages.
	*/
	private String getErrorTarget() {
		return errorConnector == null ? "" : errorConnector.label;
	}
	
	
	/**
	* Full validation of the item.
	* @return Error messages, if any, otherwise empty.
	*/
	@Override
	public String render(AppDefinition appDef, String context, String location, int subroutine) {
		StringBuilder errors = new StringBuilder();
			
		///////////////////////////////////////////////////////////
		// Compile all the formulas
		//
		IntHolder position = new IntHolder();
		IntHolder evalStatus = new IntHolder();
		int createRc;
		
		// Statement tracking reference formula
		createRc = FormulaParser.parseCore(appDef, this.trackingReference, null, formula, position, evalStatus);
		if (createRc == 1) {
			// Return code 1: use the definition's default formula instead
			formula.item = appDef.evalContext.item;
		}
		else if (createRc != 0) {						
			AppDefinition.appendFormulaError(errors, context, location, this.getTypeName(), this.getName(), Messages.get("FormulaTrackingReference"), createRc, this.trackingReference, position.value, evalStatus.value);
		}			
			
		// Parameter formulas
		paramExpressions = new ArrayList<ItemHolder>(paramFormulas.size());
		ItemHolder holder;
		for (int i = 0; i < paramFormulas.size(); i++) {			
			holder = new ItemHolder();
			createRc = FormulaParser.parseCore(appDef, paramFormulas.get(i), null, holder, position, evalStatus);
			if (createRc != 0) {						
				AppDefinition.appendFormulaError(errors, context, location, this.getTypeName(), this.getName(), Messages.get("FormulaSubstitution"), createRc, paramFormulas.get(i), position.value, evalStatus.value);
			}
			else {					
				// Require the result to be a string (result type 1).
				if (holder.item.getResultType() != Value.TEXT) {
					String[] args = new String[3];
					args[0] = Messages.get("FormulaSubstitution");
					// Positions are 1-based in messages, e.g. the first formula is reported as 1.
					args[1] = String.valueOf(i + 1);
					args[2] = Messages.get("TypeString");
					AppDefinition.appendValidationError(errors, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.get("ValidErr_SpecFormulaResWrongType"), args));
				}
			}
			// The holder is added even when parsing failed, so index i here always matches
			// paramFormulas index i.
			paramExpressions.add(holder);
		}
		//
		// End Compile all the formulas
		///////////////////////////////////////////////////////////
		
		// Validate that the count variable exists and is a number
		if (!StringUtils.isEmpty(this.countVar)) {
			// Any item type can be found by this name. Only a VariableItem with dataType 2 passes.
			FlowItem entry = appDef.items.findByHandle(this.countVar);
			if (entry == null) {
				// The referenced count variable is missing.
				AppDefinition.appendValidationError(errors, context, location, this.getTypeName(), this.getName(), Messages.get("ValidErr_CountVarNotExist"));
			}
			else {
				if (entry instanceof VariableItem) {
					VariableItem refVar = ((VariableItem)entry);
					if (refVar.dataType != 2) {
						// It's not a number.
						AppDefinition.appendValidationError(errors, context, location, this.getTypeName(), this.getName(), Messages.get("ValidErr_CountVarNotNumber"));
					}
				}
				else {								
					// The referenced count variable is not valid.						
					String[] args = new String[2];
					args[0] = "Variable";
					args[1] = "Parameter";
					AppDefinition.appendValidationError(errors, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.get("ValidErr_CountVarWrongItem"), args));
				}
			}
		}
		
		// Validate the next/error connectors
		AppDefinition.validateItemReference(appDef, errors, context, location, this.getTypeName(), this.getName(), getNextTarget(), Messages.get("NextItem_Next"), subroutine);		
		// The error target is validated the same way as the next target; an absent connector is
		// passed as "".
		AppDefinition.validateItemReference(appDef, errors, context, location, this.getTypeName(), this.getName(), getErrorTarget(), Messages.get("NextItem_Err"), subroutine);
		
		return errors.toString();
	}

	/**
	* Provides step detail when writing the history log
	*/
	@Override
	public String getDetail() {
		return this.traceLog.toString();
	}

	/**
	* Unpack data values from name-value pairs into item properties.
	* @param session The current state of scripting variables and other runtime-circumstances.
	* @param fields List of strings, each one a name-value pair in the form "name: value"
	* @return True if no errors or if errors are recovered
	*/
	@Override
	public boolean load(ClientSession session, ArrayList<String> fields) {
		
		String name;
		String value;
		String lcName;
		int colonAt;
		
		for (int i = 0; i < fields.size(); i++) {
			name = fields.get(i);						// Full name-value pair
			colonAt = name.indexOf(':');
			// The value is not trimmed, so "next: A" yields " A". Example skips: "st:" (empty
			// value), ":x" (empty name).
			if (colonAt < 1 || colonAt == name.length() - 1)
				continue;	// skip anything without a ':', with a null-length name, or with a null-length value
			lcName = name.substring(0, colonAt).toLowerCase();
			value = name.substring(colonAt + 1);
			
			// Each "prm" line appends to the list, so several lines accumulate. A repeated "st" or
			// "tref" overwrites the earlier value.
			if (lcName.equals("prm")) {
				// ";"-delimited list of parameter formulas. 
				ArrayList<String> formulaArray = new ArrayList<String>();
				// A split failure is ignored and leaves formulaArray empty, so that "prm" line
				// adds nothing.
				try {
					formulaArray = AppDefinition.splitFields(value, ';');
				} catch (Exception x) {
				}
				for (int f = 0; f < formulaArray.size(); f++) {
					String formula = formulaArray.get(f);
					paramFormulas.add(AppDefinition.unquote(formula));
				}
			} 
			else if (lcName.equals("se")) {
				// Show server error replies to the user.
				this.showParamError = AppDefinition.parseYesNo(value, false);
			} 
			else if (lcName.equals("next")) {
				this.nextConnector = FlowItem.parseConnector(value, "NextConnector");
			}
			else if (lcName.equals("errnext")) {
				this.errorConnector = FlowItem.parseConnector(value, "OnErrorConnector");
			} 
			else if (lcName.equals("cv")) {
				// Count variable name
				this.countVar = value;
			} 
			else if (lcName.equals("st")) {
				// SQL text
				this.statementText = AppDefinition.unquote(value);
				this.hasStatement = true;
			} 
			else if (lcName.equals("anon")) {
				// Anonymous: this command can proceed without the authentication check.
				this.anonymous = AppDefinition.parseYesNo(value, false);
			} 
			else if (lcName.equals("tref")) {
				// Tracking reference formula
				this.trackingReference = AppDefinition.unquote(value);
			} 
			else if (lcName.equals("met")) {
				// Metrics: true to send usage metrics.
				metricsEnabled = AppDefinition.parseYesNo(value, true);		// default is true
			}
		}
		
		return true;
	}

	/**
	* Execute the item, either against the local database or through a message exchange with the host.
	* @param session The current state of scripting variables and other runtime-circumstances.
	* @return true if assigned next item for flow of execution is valid, otherwise false.
	*/
	@Override
	public boolean execute(ClientSession session, AppDefinition appDef) {
		boolean useMetrics = shouldLogMetric(appDef);
		Stopwatch stopwatch = new Stopwatch(useMetrics);
		
		// Stays null for local execution and for every early return, and is recorded as null in
		// the metrics.
		String transactionId = null;	// only set when the statement is sent to the host
		
		try {	
			///////////////////////////////////////////////////////////
			// Presets
			//
			String[] params = new String[this.paramFormulas.size()];
			PageHolder formulaResult = new PageHolder();
					
			// getDetail reports only the most recent execution.
			traceLog.setLength(0);	// Reset the trace log detail for each execution
			traceLog.append(String.format("OnError GOTO ID [%s];", getErrorTarget()));
			//
			// Presets
			///////////////////////////////////////////////////////////
			
			///////////////////////////////////////////////////////////
			// Should we execute the SQL statement?
			//
			if (!Services.fileOptions.hasVoiceCapability() && !hasStatement) {
				// No statement text to execute. Go on to the error target.
				session.clientState.token = this.getErrorTarget();
				// No result code is set on this path, only the error target.
				return true;
			}
			
			// Evaluate the parameter formulas
			for (int i = 0; i < this.paramFormulas.size(); i++) {
				// formulaResult is shared by every formula, so each value is copied into params
				// before the next calculate overwrites it.
				if (paramExpressions.get(i).item.calculate(session, formulaResult) != 0) {
					String[] args = new String[2];
					args[0] = Messages.get("FormulaLine");
					args[1] = String.valueOf(i + 1);
					session.addErrorLine(StringUtils.format(Messages.get("EvalFormulaErrSpec"), args));									
					// A formula failure returns false and stops the flow. Runtime SQL or comm
					// failures instead return true with the error target.
					return false;
				}
				traceLog.append(String.format("Replacement result formula[%s]; Replacement result value [%s];", paramFormulas.get(i), formulaResult.page.text));
				params[i] = formulaResult.page.text;		// Copy the result into the parameter for transmission 
			}
			
			// Get the tracking reference text
			if (formula.item.calculate(session, formulaResult) != 0) {
				session.addErrorLine(StringUtils.formatString(Messages.getText(0, "EvalFormulaErr"), Messages.getText(0, "FormulaTrackingReference")));
				return false;
			}
			String trackingRef = formulaResult.page.text;
			
			// Unless anonymous, do not execute when authentication is needed and has not succeeded.
			if (!this.anonymous && session.isReservedUser() && !session.isHostActive()) {
				// Authentication is checked only after all formulas have been evaluated.
				session.clientState.setError(ErrorCode.AuthenticationFailed, Messages.get("AuthenticationCanceledError"));
				session.clientState.token = this.getErrorTarget();
				return true;
			}
			//
			// Ready to execute the SQL statement.
			///////////////////////////////////////////////////////////
			
			
			///////////////////////////////////////////////////////////
			// Execute the statement locally
			//
			if (hasStatement) {
				
				if (session.tracer.isTypeEnabled(TraceCategory.SQL)) {
					session.tracer.traceFormatted(TraceCategory.SQL, "Local SQL command: %s", this.statementText);
					for (int i = 0; i < this.paramFormulas.size(); i++) {
						ItemHolder thisParam = this.paramExpressions.get(i);		// The formula, via the item holder
						session.tracer.traceFormatted(TraceCategory.SQL, "Parameter %d:  formula: [%s]  result: [%s]", i + 1, thisParam.item.getText(), params[i]);
					}
				}
				
				try {
					int rows;
					StringHolder errMsg = new StringHolder();

					Services.logger.resetProgress();
					rows = Services.localDbManager.requestFile(session.dbConnection, this.statementText, params, errMsg);
					Services.logger.endProgress();

					// Text reported alongside a non-failing row count is later cleared. The
					// message survives in resultText only on the -1 path.
					if (!StringUtils.isEmpty(errMsg.value)) {
						errMsg.value = StringUtils.replace(errMsg.value, "\r", "");
						// For example, "bad\r\ncolumn" becomes "bad - column".
						errMsg.value = StringUtils.replace(errMsg.value, "\n", " - ");	// keep multi-line errors on one line
						session.clientState.statusMessage = errMsg.value;
					}
					
					// A row count of -1 means the statement failed. The flow continues at the
					// error target rather than stopping.
					if (rows == -1) {
						session.tracer.traceFormatted(TraceCategory.SQL, "SQL command error: %s", errMsg.value);
						session.clientState.token = this.getErrorTarget();
						return true;
					}
				
					// Success!
					session.tracer.traceFormatted(TraceCategory.SQL, "Rows affected: %d", new Integer(rows));
				
					if (!StringUtils.isEmpty(this.countVar)) {
						// Optionally, return the number of rows affected
						try {
							// The local path stores the count as an Integer, while the host path
							// stores a Double.
							session.clientState.properties.put(this.countVar, new Integer(rows));		// Number of rows that were affected
						} catch (Exception x) {
							session.addErrorLine(Messages.get("NoAffectedRecCount"));
							return false;
						}
					}
					session.clientState.statusCode = 0;
					session.clientState.statusMessage ="";
					session.clientState.token = this.getNextTarget();
					
					return true;
				}
				catch (Exception x) {
					session.addErrorLine(Messages.get("LocalDB_ExecFailure"));
					return false;
				}
			}
			//
			// End Execute the statement locally
			///////////////////////////////////////////////////////////   
				
			
			// Without a local statement, the request is executed on the host.
			transactionId = Services.fileOptions.newGuid("N");
			// The same transaction id is kept for every resend in the loop below, so a retry
			// reaches the host as the same transaction.
			session.transactionGuid = transactionId;		// set the new transaction GUID
			StringHolder errText = new StringHolder();
			ArrayList<String> response = new ArrayList<String>();
			// The host receives the display label, not statementText, which is only loaded for
			// local execution.
			String sql = this.getDisplayLabel(session, appDef);
			ServerStatus status = session.client.download(session.dbConnection, session.serverUrl, session.serverPort, session.serverPath, sql, transactionId, params, errText, response, trackingRef);
			if (status != ServerStatus.OK) {
				session.tracer.traceFormatted(TraceCategory.Comm, "SQL Execute(): SQL %s:%s message status: %s", session.clientState.text, this.getLabel(), StatusMessages.getStatusDetail(status));
			}
			
			
			// Only CannotConnect and CommTimeOut with a confirmed retry go round again. Every
			// other branch returns, so the loop ends as soon as the user declines or a non-comm
			// status arrives.
			while (true) {
				if (status == ServerStatus.CannotConnect || status == ServerStatus.CommTimeOut) {																						
					// If the user accepts to retry, send the message again.					
					if (session.ask(StringUtils.formatString(Messages.get("CommFailed_Retry"), this.getTypeName()))) {
						// Re-send the message.  If it fails, then the loop will ask again.
						status = session.client.download(session.dbConnection, session.serverUrl, session.serverPort, session.serverPath, sql, transactionId, params, errText, response, trackingRef);
						if (status != ServerStatus.OK) {
							session.tracer.traceFormatted(TraceCategory.Comm, "SQL Execute(): re-send SQL %s:%s message status: %s", session.clientState.text, this.getLabel(), StatusMessages.getStatusDetail(status));
						}
						continue;
					}
					else {
						// Retry abandoned: continue at the error target.
						session.clientState.token = this.getErrorTarget();
						// Result codes: 0 success, 1.0 server error reply, 2.0 retry abandoned.
						session.clientState.statusCode = 2.0;														
						session.clientState.statusMessage ="";
						// This overwrites errText, so resultText ends as the joined response
						// lines.
						joinLines(response, errText);
						session.clientState.statusMessage = errText.value;
						return true;								
					}
				}
				else if (status == ServerStatus.ErrorReply) {
					// A server or SQL error.
					
					// Combine response lines
					joinLines(response, errText);
					
					session.clientState.statusCode = 1.0;
					session.clientState.statusMessage = errText.value;					
					if (showParamError) {
						session.logEntry(errText.value, StringUtils.formatString(Messages.get("Param+Error"),this.getTypeName()));
					}
					session.clientState.token = this.getErrorTarget();
					return true;
				}
				else {
					// Any other status is treated as success.					
					if (!StringUtils.isEmpty(this.countVar)) {
						try {						
							// On success the host's reply text carries the row count, e.g. "3"
							// becomes 3.0. An empty or non-numeric reply stops the flow with a
							// message.
							double updateCount = Double.parseDouble(errText.value);
							session.clientState.properties.put(this.countVar, new Double(updateCount));		// save the count where the user wants it
						} catch (Exception x) {
							session.addErrorLine(Messages.get("NoAffectedRecCount"));
							return false;
						}
					}
					
					session.clientState.statusCode = 0;
					session.clientState.statusMessage = "";
					session.clientState.token = this.getNextTarget();
					return true;
				}			
			}
			
		} // try	
		finally {
			// Runs on every exit, including early returns and exceptions, so failed attempts are
			// timed too.
			if (useMetrics) {
				final long time = stopwatch.elapsedMillis();
				String transactionID = transactionId;
				Log.d("SQL", "Exec time is " + time + ". transactionGUID is " + transactionID);
				Metrics.writeAppItemRecord(ActionType.SQL, AppDefinition.unquote(getName()), null, null, String.valueOf(time), transactionID);
			}
		}
	}
	
	
	///////////////////////////////////////////////////////////
	// Implementation-defined methods
	//
		
	// Joins the response lines with "\r" into mainLine.
	private void joinLines(ArrayList<String> additionalLines, StringHolder mainLine) {
		
		// An empty or null list yields "". For example, ["a","b"] gives "a\rb".
		mainLine.value = "";
		
		if (additionalLines != null) {
			for (int i = 0; i <= additionalLines.size() - 1; i++) {
				if (i > 0) {
					mainLine.value += "\r";
				}
				mainLine.value += additionalLines.get(i);
			}
		}
		
	}
	
	//
	// End Implementation-defined methods
	///////////////////////////////////////////////////////////



	@Override
	public boolean validate(ClientSession session, ArrayList<String> fields) {
		// All item checks happen in render; this always accepts.
		return true;
	}



	@Override
	public String getTypeName() {
		return "SQL";
	}

}
