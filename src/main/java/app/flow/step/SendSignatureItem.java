/*
 * A flow step that sends a signature to the server through the session's client. load() turns
 * "key:value" fields into a source name, four formula texts, two connectors and two flags. At
 * design time, render() checks these and, in formula mode (source "*"), parses each formula into
 * its ItemHolder. execute() calculates those parsed items, or takes the signature from a form
 * control or a stored result, and then checks the connection and authentication. It then sends
 * with user-confirmed retries and sets the session token to the next or error connector; a metric
 * record is written on every exit.
 */
package app.flow.step;

import android.util.Log;

import app.comm.status.ServerStatus;
import app.comm.status.StatusMessages;
import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.form.controls.SignatureEntry;
import app.cache.list.SessionTracer;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.login.LoginInfo;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringUtils;
import app.util.Stopwatch;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

public final class SendSignatureItem extends FlowItem {

	/**
	 * Connector read by execute: next on success, error on connection, authentication or server
	 * failures.
	 */
	private StringPair nextConnector;
	private StringPair errorConnector;
	/**
	 * Formula source texts for file name, signature data and two extra values; an empty text is
	 * compiled as an empty string literal by render.
	 */
	private String formulaFileName;
	private String formulaSigData;
	private String formulaData1;
	private String formulaData2;
	/**
	 * "*" selects formula mode; any other value names a flow item handle or a form control holding
	 * the signature.
	 */
	private String sourceName;
	/**
	 * When true, execute skips the reserved-user host check.
	 */
	private boolean anonymous = false;
	
	/**
	 * Filled by render's parseCore calls and calculated by execute in formula mode, so render's
	 * parsing must have happened before execute reads the items.
	 */
	private ItemHolder fileFormula;
	private ItemHolder sigFormula; 
	private ItemHolder data1Formula;
	private ItemHolder data2Formula;

	// log tag for this operation
	private static final String TAG = "SendSignature";
	
	/**
	 * Returns "" when no next connector was loaded, so validation and token assignment get an
	 * empty name instead of failing on null.
	 */
	private String getNextConnectorName() {
		return nextConnector == null ? "" : nextConnector.label;
	}

	private String getErrorConnectorName() {
		return errorConnector == null ? "" : errorConnector.label;
	}

	public SendSignatureItem(String itemId, String itemName) {
		super(itemId, itemName);
		fileFormula = new ItemHolder();
		sigFormula = new ItemHolder();
		data1Formula = new ItemHolder();
		data2Formula = new ItemHolder();
		formulaFileName = "";
		formulaData1 = "";
		formulaData2 = "";
		formulaSigData = "";
		// Default source "*" means a new item starts in formula mode until load reads a "src"
		// field.
		sourceName = "*";
	}

	@Override
	public String getTypeName() {
		return "SendSignature";
	}
	
	@Override
	public String getDetail() {
		return "";
	}

	/**
	 * Builds a text of validation messages; each check appends to the builder, so the result stays
	 * empty when nothing is reported.
	 */
	@Override
	public String render(AppDefinition app, String context, 
		String location, int subroutine) { 
		StringBuilder builder = new StringBuilder();
		IntHolder start = new IntHolder();
		IntHolder length = new IntHolder();

		if (StringUtils.isEmpty(sourceName))
			AppDefinition.appendValidationError(builder, context, location, 
				getTypeName(), getName(), 
				Messages.getMessage("ValidErr_NoTarget"));
		else if (! sourceName.equals("*")){ //Validate that target item exists and is of type Signature Control
			// A flow item is tried first; only when no item has this handle is the name looked up
			// as a form control.
			FlowItem target = app.items.findByHandle(sourceName);
			if (target == null){ 
				FormItem targetForm = null;
				// Only the first FormItem in the item list is searched, so a control on a later
				// form is reported as a missing target.
				for (int i = 0; i < app.items.size(); i++) { // look for the first form item
					FlowItem fitem = app.items.elementAt(i);
					if (fitem instanceof FormItem) { 
						targetForm = (FormItem)fitem;
						break;
					}
				}
				if (targetForm == null){
					AppDefinition.appendValidationError(builder, context, location, 
						getTypeName(), getName(), 
						Messages.getMessage("ValidErr_NoTarget"));
				}
				else{
					ItemBase item = targetForm.findControl(sourceName); // Search for signature control on form
					if (item == null){
						AppDefinition.appendValidationError(builder, context, location, 
							getTypeName(), getName(), 
							Messages.getMessage("ValidErr_NoTarget"));
					}
					else if (!(item instanceof SignatureEntry)){
						// Message arguments: the source name and the two accepted kinds of
						// signature source.
						String[] args = {sourceName, "FCSignatureEntry",
							"SignatureCapture"};
						AppDefinition.appendValidationError(builder, context, location, 
								getTypeName(), getName(),
								StringUtils.format(Messages.getMessage("ValidErr_ItemNotTwoItems"),
										args));
					}
				}
			}
			else{
				// A flow item found by handle is accepted only if it implements SignatureTarget.
				if (!(target instanceof SignatureTarget)){
					String[] args = {sourceName, "FCSignatureEntry",
							"SignatureCapture"};
						AppDefinition.appendValidationError(builder, context, location, 
								getTypeName(), getName(),
								StringUtils.format(Messages.getMessage("ValidErr_ItemNotTwoItems"),
										args));
				}
			}
		}
		else{ //Render Manual Setup of formulas
			/* File Name */
			int errCode;
			// Parsing the literal "\"\"" still puts a formula in the holder, so execute can
			// calculate an empty text without a null check.
			if (StringUtils.isEmpty(formulaFileName)) {
				FormulaParser.parseCore(app, "\"\"", null, fileFormula, start, 
					length);
			}
			else {
				errCode = FormulaParser.parseCore(app, formulaFileName, null, 
					fileFormula, start, length);
				if (errCode != 0)
					AppDefinition.appendFormulaError(builder, context, 
						location, getTypeName(), getName(),
						Messages.getMessage("FormulaFileName"), 
						errCode, formulaFileName, start.value, length.value);
				else if (fileFormula.item.getResultType() != Value.TEXT) {
					String[] args = new String[] {
						Messages.getMessage("FormulaFileName"),
						Messages.getMessage("TypeString") };
					AppDefinition.appendValidationError(builder, context, 
						location, getTypeName(), getName(), 
						StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"),
						args));
				}
			}

			/* Signature Data*/
			length.value = 0;
			// start and length receive the error position from parseCore, so they are reset before
			// each formula to keep a previous failure's position from leaking into the next
			// report.
			start.value = 0;
			if (StringUtils.isEmpty(formulaSigData)) {
				FormulaParser.parseCore(app, "\"\"", null, sigFormula, start, 
					length);
			}
			else {
				errCode = FormulaParser.parseCore(app, formulaSigData, null, 
					sigFormula, start, length);
				if (errCode != 0)
					AppDefinition.appendFormulaError(builder, context, 
						location, getTypeName(), getName(), 
						Messages.getMessage("FormulaSigData"), 
						errCode, formulaSigData, start.value, length.value);
				else if (sigFormula.item.getResultType() != Value.TEXT) {
					String[] args = new String[] {
						Messages.getMessage("FormulaSigData"),
						Messages.getMessage("TypeString") };
					AppDefinition.appendValidationError(builder, context, 
						location, getTypeName(), getName(), 
						StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"),
							args));
				}
			}
			
			/* Data1 */
			length.value = 0;
			// Same parse-and-type check as above, for the first extra value.
			start.value = 0;
			if (StringUtils.isEmpty(formulaData1)) {
				FormulaParser.parseCore(app, "\"\"", null, data1Formula, start, 
						length);
			}
			else {
				errCode = FormulaParser.parseCore(app, formulaData1, null, 
					data1Formula, start, length);
				if (errCode != 0)
					AppDefinition.appendFormulaError(builder, context, 
						location, getTypeName(), getName(), 
						Messages.getMessage("FormulaData1"), 
						errCode, formulaData1, start.value, length.value);
				else if (data1Formula.item.getResultType() != Value.TEXT) {
					String[] args = new String[] {
						Messages.getMessage("FormulaData1"),
						Messages.getMessage("TypeString") };
					AppDefinition.appendValidationError(builder, context, 
						location, getTypeName(), getName(), 
						StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"),
							args));
				}
			}
			
			/* Data2 */
			length.value = 0;
			// Same parse-and-type check, for the second extra value.
			start.value = 0;
			if (StringUtils.isEmpty(formulaData2)) {
				FormulaParser.parseCore(app, "\"\"", null, data2Formula, start, 
						length);
			}
			else {
				errCode = FormulaParser.parseCore(app, formulaData2, null, 
					data2Formula, start, length);
				if (errCode != 0)
					AppDefinition.appendFormulaError(builder, context, 
						location, getTypeName(), getName(), 
						Messages.getMessage("FormulaData2"), 
						errCode, formulaData2, start.value, length.value);
				else if (data2Formula.item.getResultType() != Value.TEXT) {
					String[] args = new String[] {
						Messages.getMessage("FormulaData2"),
						Messages.getMessage("TypeString") };
					AppDefinition.appendValidationError(builder, context, 
						location, getTypeName(), getName(), 
						StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"),
							args));
				}
			}
		}

		/* Render Connectors */
		AppDefinition.validateItemReference(app, builder, context, 
			location, getTypeName(), getName(), 
			getNextConnectorName(), Messages.getMessage(
			"NextItem_Next"), subroutine);
		// Both connectors are validated in every source mode.
		AppDefinition.validateItemReference(app, builder, context, 
			location, getTypeName(), getName(), 
			getErrorConnectorName(), Messages.getMessage(
			"NextItem_Err"), subroutine);
		return builder.toString();
	}

	@Override
	public boolean validate(ClientSession session, ArrayList<String> fields) {
		// No field checks are made before loading; load itself rejects a field only by throwing.
		return true;
	}

	@Override
	public boolean load(ClientSession session, ArrayList<String> fields) {
		// Each field is "key:value". p >= 1 demands a non-empty key and p != length-1 a non-empty
		// value, so "fn:" is skipped and keeps the default. Example: "SRC:Sig1" gives key "src"
		// and value "Sig1". Keys are case-insensitive, unknown keys are ignored, and only formula
		// values are unquoted.
		for (int i = 0; i < fields.size(); i++) {
			try {
				String step = fields.get(i);
				int p = step.indexOf(':');
				if (p >= 1 && p != step.length() - 1) {
					String cmd = step.substring(0, p).toLowerCase();
					String arg = step.substring(p + 1);
					if (cmd.equals("src"))
						sourceName = arg;
					else if (cmd.equals("fn"))
						formulaFileName = AppDefinition.unquote(arg);
					else if (cmd.equals("sig"))
						formulaSigData = AppDefinition.unquote(arg);
					else if (cmd.equals("d1"))
						formulaData1 = AppDefinition.unquote(arg);
					else if (cmd.equals("d2"))
						formulaData2 = AppDefinition.unquote(arg);
					else if (cmd.equals("next"))
						nextConnector = FlowItem.parseConnector(arg, 
							"NextConnector");
					else if (cmd.equals("errnext"))
						errorConnector = FlowItem.parseConnector(arg, 
							"OnErrorConnector");
					else if (cmd.equals("anon"))
						anonymous = AppDefinition.parseYesNo(arg, false);
					else if (cmd.equals("met"))
						metricsEnabled = AppDefinition.parseYesNo(arg, true);
				}
			}
			catch (Exception e) {
				// The first field that throws stops loading; the exception text and a line naming
				// this item's type and label are both reported.
				session.addErrorLine(e.getMessage());
				String[] args = new String[] { getTypeName(), getLabel() };
				session.addErrorLine(StringUtils.format(Messages.getMessage(
					0, "LoadingItem2Param"), args));
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition app) {
		
		// init metric vars
		boolean logger = shouldLogMetric(app);
		// The stopwatch only times when metric logging is enabled for this app.
		Stopwatch sw = new Stopwatch(logger);
        
		// Stays 0 when execute exits before a signature is obtained, so such runs log a zero size.
		long binarySize = 0;
		try {
			ArrayList<String> responseLines = new ArrayList<String>();

			LoginInfo signature = null;
			String fileName;
			String signatureData;
			String d1;
			String d2;

			if (sourceName.equals("*")) {
				PageHolder ph = new PageHolder();
				// A non-zero result means calculation failed; on success the text is in
				// ph.page.text.
				if (fileFormula.item.calculate(session, ph) != 0) {
					session.addErrorLine(StringUtils.formatString
							(
							Messages.getMessage(0, "EvalFormulaErr"),
							Messages.getMessage(0, "FormulaPathName")));
					return false;
				}

				fileName = ph.page.text;
				// The page is cleared so the next calculate fills the holder afresh.
				ph.page = null;

				if (sigFormula.item.calculate(session, ph) != 0) {
					session.addErrorLine(StringUtils.formatString
						(
						Messages.getMessage(0, "EvalFormulaErr"),
						Messages.getMessage(0, "FormulaPathName")));
					return false;
				}
				signatureData = ph.page.text;
				ph.page = null;

				if (data1Formula.item.calculate(session, ph) != 0) {
					session.addErrorLine(StringUtils.formatString
						(
						Messages.getMessage("EvalFormulaErr"),
						Messages.getMessage(0, "FormulaPathName")));
					return false;
				}
				d1 = ph.page.text;
				ph.page = null;

				if (data2Formula.item.calculate(session, ph) != 0) {
					session.addErrorLine(StringUtils.formatString
						(
						Messages.getMessage("EvalFormulaErr"),
						Messages.getMessage(0, "FormulaPathName")));
					return false;
				}
				d2 = ph.page.text;
				
				// The file name is not counted. Example: signature text of 1200 characters, d1 of
				// 10 and empty d2 give 1210.
				binarySize = totalLength(signatureData, d1, d2);
				
				// An empty signature or file name leaves signature null; that is rejected with
				// SigSourceEmpty only after the connection and authentication checks.
				if (signatureData.equals("") || fileName.equals(""))
					signature = null;
				else
					signature = new LoginInfo("", fileName, 
							signatureData, d1, d2);
			} else { // Signature source is obtained from the specified Signature Entry Control
				FlowItem sigControl = app.items.findByHandle(sourceName);

				// No flow item with this handle, so the name is looked up as a control on the
				// current form.
				if (sigControl == null) { // if null here we know its Control as this is already validated
					SignatureEntry sigEntry = null;
					if (app.form != null){ 
						ItemBase item = app.form.findControl(sourceName);
						if (item == null){
							session.addErrorLine(Messages.getMessage(0, "SigSourceEmpty"));
							return false;
						}
						// The cast assumes the control is a SignatureEntry, as render checks
						// against the first form.
						sigEntry = (SignatureEntry)item;
						signature = sigEntry.toSignature(session);
						if (signature == null){
							session.addErrorLine(Messages.getMessage(0, "SigSourceEmpty"));
							return false;
						}
						
						// Here the size counts companyCode, password and userName of the LoginInfo
						// from the control.
						binarySize = totalLength(signature.companyCode, 
								signature.password, signature.userName);
					}
					else {
						session.addErrorLine(Messages.getMessage(0, "SigSourceEmpty"));
						return false;
					}
				}
				else{ // Retrieve signature entity from item
					// The results map keyed by the source name supplies the LoginInfo stored for
					// that item.
					if (session.clientState.results.containsKey(sourceName)) {
						signature = session.clientState.results.get(sourceName);
						
						binarySize = totalLength(signature.companyCode, 
								signature.password, signature.userName);
					} else {
						session.addErrorLine(Messages.getMessage(0, "SigSourceEmpty"));
						return false;
					}
				}
				
			}

			// Without a socket the item still returns true, sending the flow down the error
			// connector with status code 2.
			if (!session.client.isSocketConnected()) {
				session.clientState.token = getErrorConnectorName();
				session.clientState.statusCode = 2;
				session.clientState.statusMessage = Messages.getMessage("CommNotEnabled");
				return true;
			}
			
			// A reserved user with no active host gets an authentication error and the error
			// connector; anonymous items skip this check.
			if (!anonymous && session.isReservedUser() && !session.isHostActive()) {
				session.clientState.setError(ErrorCode.AuthenticationFailed, 
					Messages.getMessage("AuthenticationCanceledError"));
				session.clientState.token = getErrorConnectorName();
				return true;
			}

			// Checked after the routing checks above, so a missing signature fails the item only
			// when sending would actually be attempted.
			if (signature == null
					|| StringUtils.isEmpty(signature.companyCode)) {
				session.addErrorLine(Messages.getMessage(0, "SigSourceEmpty"));
				return false;
			}
			ServerStatus status;
			try {
				// Paired with endProgress in the finally block, so the progress display is closed
				// even if sending throws.
				Services.logger.resetProgress();
				status = session.client
						.sendSignature(
								signature.instanceCode,
								signature.password,
								signature.userName,
								signature.companyCode,
								responseLines);
				if (status != ServerStatus.OK) {
					String msg = StatusMessages.getStatusDetail(status);
					session.tracer
							.traceFormatted(
									SessionTracer.TraceCategory.
										Comm,
									"Send Signature Execute(): SendSignature %s:%s message status: %s",
									session.clientState.text, getLabel(), msg);
				}
				// Only CannotConnect and CommTimeOut are retried, each after the user confirms;
				// declining takes the error connector with an empty message. Any other status
				// leaves the loop.
				while (status == ServerStatus.CannotConnect || status == ServerStatus.CommTimeOut) {
					if(!session.ask(StringUtils.formatString
							(
							Messages.getMessage(0, "CommFailed_Retry"),
							getTypeName())))	{
						session.clientState.token = getErrorConnectorName();
						session.clientState.statusCode = 2;
						session.clientState.statusMessage = "";
						return true;
					}
					status = session.client.sendSignature(signature.instanceCode, signature.password,
							signature.userName, signature.companyCode, responseLines);

					if (status != ServerStatus.OK) {
						String msg = StatusMessages.getStatusDetail(status);
						session.tracer
								.traceFormatted(
										SessionTracer.TraceCategory.
											Comm,
										"Send Signature Execute(): SendSignature %s:%s message status: %s",
										session.clientState.text,
										getLabel(), msg);
					}
				}
			} finally {
				Services.logger.endProgress();
			}
			// Any status still not OK after retries takes the error connector with the status
			// detail as message.
			if (status != ServerStatus.OK) {
				session.clientState.token = getErrorConnectorName();
				session.clientState.statusCode = 2;
				session.clientState.statusMessage = StatusMessages.getStatusDetail(status);
				return true;
			}
			// Success moves the flow to the next connector.
			session.clientState.token = nextConnector.label;
			return true;
		} finally {
			// log exec metric
			if(logger){
				long elapsed = sw.elapsedMillis();
				Log.d(TAG, "Exec time is " + elapsed + " Binary size is " + binarySize);
				Metrics.writeAppItemRecord(ActionType.SendSignature, TAG,
						String.valueOf(binarySize), null, String.valueOf(elapsed), null);
			}
		}
	}
	
	/**
	 * Sums lengths with null counted as 0, e.g. ("ab", null, "c") gives 3.
	 */
	private int totalLength(String s1, String s2, String s3)
	{
		int length = 0;
		length += (s1 != null ? s1.length() : 0);
		length += (s2 != null ? s2.length() : 0);
		length += (s3 != null ? s3.length() : 0);
		
		return length;
	}
}
