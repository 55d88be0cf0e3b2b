/*
 * Builds and runs a StartActivity flow step that sets the metrics action id for what follows. load
 * reads "key:value" lines into the private fields; render parses the id and data formulas into
 * ItemHolder references and returns any validation messages as text; execute evaluates those
 * references. Because formulaRef is created only in render, render must run before execute when
 * the result type is "pr". execute then optionally records a start metric with two data strings
 * and hands control to the next connector's label.
 */
package app.flow.step;

import app.cache.list.SessionTracer.TraceCategory;
import app.device.ActionCategory;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringUtils;
import com.brinetia.mobileclient.shared.metrics.Metrics;
import java.util.ArrayList;

/**
 * StartActivity interaction item.
 */
public class StartActivityItem extends FlowItem {

	public StartActivityItem(String itemId, String itemName) {
		super(itemId, itemName);
	}

	@Override
	public String getTypeName() {
		return "StartActivity";
	}

	@Override
	public boolean load(ClientSession session, ArrayList<String> lines) {

		for (String rawLine : lines) {
			try {
				// The key is the text before the first colon, lowercased. Lines with no key or an
				// empty value are skipped; for example, "ids:pr" gives key "ids" and value "pr".
				int i = rawLine.indexOf(':');
				if (i < 1 || i == rawLine.length() - 1)
					continue;
				String key = rawLine.substring(0, i).toLowerCase();
				String val = rawLine.substring(i + 1);
				if (key.equals("ids"))
					resultType = val;
				else if (key.equals("pactid")) {
					// pactid is kept only when an earlier ids line set the result type to "pr", so
					// the ids line must come before it.
					if (!StringUtils.isEmpty(resultType))
						if (resultType.equals("pr"))
							formula = AppDefinition.unquote(val);
				} else if (key.equals("dt1"))
					startData1 = AppDefinition.unquote(val);
				else if (key.equals("dt2"))
					startData2 = AppDefinition.unquote(val);
				else if (key.equals("met"))
					metricsEnabled = AppDefinition.parseYesNo(val, true);
				else if (key.equals("next"))
					nextConnector = parseConnector(val, "NextConnector");
			} catch (Exception ex) {
				// Any exception, such as one from parseConnector, stops loading after two error
				// lines and fails the whole load.
				session.addErrorLine(ex.getMessage());
				String[] args = {getTypeName(), getLabel()};
				session.addErrorLine(StringUtils.format(Messages.getString(0, "LoadingItem2Param"), args));
				return false;
			}
		}

		return true;
	}

	protected void logStartEvent(String data1, String data2) {
		Metrics.writeRawRecord(ActionCategory.ELEMENT, "StartActivity", "StartActivity", data1, data2, null);
	}

	@Override
	protected String getDetail() {
		return log.toString();
	}

	@Override
	public boolean validate(ClientSession session, ArrayList<String> fields) {
		return true;
	}

	public String getNextName() {
		return nextConnector == null ? "" : nextConnector.label;
	}

	@Override
	public String render(AppDefinition appDef, String context, String location, int subroutine) {
		StringBuilder messages = new StringBuilder();
		IntHolder pos = new IntHolder();
		IntHolder len = new IntHolder();
		int errcode;

		// "pr" takes the activity id from a formula that must yield text. "sg" needs no parsing,
		// and a null result type is accepted; any other value is reported as the wrong result
		// type.
		if ("pr".equals(resultType)) {
			if (formula == null) {
				AppDefinition.appendFormulaError(messages, context, location, getTypeName(), getName(),
						Messages.get("FormulaActivityGUID"), 1, formula, pos.value, len.value);
			} else {
				// execute reads this reference, so a "pr" item that has not been rendered has no
				// formula to evaluate.
				formulaRef = new ItemHolder();
				errcode = FormulaParser.parseCore(appDef, formula, null, formulaRef, pos, len);
				if (errcode != 0)
					AppDefinition.appendFormulaError(messages, context, location, getTypeName(), getName(),
							Messages.get("FormulaActivityGUID"), errcode, formula, pos.value, len.value);
				else {
					if (formulaRef.item.getResultType() != Value.TEXT) {
						String[] words = {Messages.get("FormulaActivityGUID"), Messages.get("ValidErr_FormulaResWrongType")};
						AppDefinition.appendValidationError(messages, context, location, getTypeName(), getName(),
								StringUtils.format(Messages.get("TypeString"), words));
					}
				}
			}
		} else if (resultType != null && !resultType.equals("sg")) {
			String[] words = {Messages.get("FormulaActivityGUID"), Messages.get("ValidErr_FormulaResWrongType")};
			AppDefinition.appendValidationError(messages, context, location, getTypeName(), getName(),
					StringUtils.format(Messages.get("TypeString"), words));
		}

		if (!StringUtils.isEmpty(startData1)) {
			// The data references are created only for non-empty formulas; execute checks for null
			// and skips evaluation when they are absent.
			startData1Ref = new ItemHolder();
			errcode = FormulaParser.parseCore(appDef, startData1, null, startData1Ref, pos, len);
			// result 1: use the definition's default formula
			if (errcode == 1)
				startData1Ref.item = appDef.evalContext.item;
			else if (errcode != 0) {
				AppDefinition.appendFormulaError(messages, context, location, getTypeName(), getName(),
						Messages.get("FormulaStartActData1"), errcode, startData1, pos.value, len.value);
			} else {
				if (startData1Ref.item.getResultType() != Value.TEXT) {
					String[] words = {Messages.get("FormulaStartActData1"), Messages.get("ValidErr_FormulaResWrongType")};
					AppDefinition.appendValidationError(messages, context, location, getTypeName(), getName(),
							StringUtils.format(Messages.get("TypeString"), words));
				}
			}
		}

		if (!StringUtils.isEmpty(startData2)) {
			startData2Ref = new ItemHolder();
			errcode = FormulaParser.parseCore(appDef, startData2, null, startData2Ref, pos, len);
			// result 1: use the definition's default formula
			if (errcode == 1)
				startData2Ref.item = appDef.evalContext.item;
			else if (errcode != 0) {
				AppDefinition.appendFormulaError(messages, context, location, getTypeName(), getName(),
						Messages.get("FormulaStartActData2"), errcode, startData2, pos.value, len.value);
			} else {
				if (startData2Ref.item.getResultType() != Value.TEXT) {
					String[] words = {Messages.get("FormulaStartActData2"), Messages.get("ValidErr_FormulaResWrongType")};
					AppDefinition.appendValidationError(messages, context, location, getTypeName(), getName(),
							StringUtils.format(Messages.get("TypeString"), words));
				}
			}
		}

		// Checks that the next connector's label, or "" when there is none, names a valid item
		// within the given subroutine.
		AppDefinition.validateItemReference(appDef, messages, context, location, getTypeName(), getName(), getNextName(),
				Messages.get("NextItem_Next"), subroutine);

		return messages.toString();
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition appDef) {
		String data1 = null;
		String data2 = null;
		// When metric logging is off, the data formulas are never evaluated and no start event is
		// written.
		boolean logging = shouldLogMetric(appDef);

		// Clearing the buffer keeps getDetail limited to the most recent execution.
		log.setLength(0);
		PageHolder ph = new PageHolder();

		if (!StringUtils.isEmpty(resultType)) {
			if (resultType.equals("pr")) {
				// A non-zero result from calculate means evaluation failed. On success the
				// computed text replaces formula, which then holds the activity id.
				if (formulaRef.item.calculate(session, ph) != 0) {
					session.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"),
							Messages.getString(0, "FormulaEventID")));
					return false;
				}
				formula = ph.page.text;
			} else if (resultType.equals("sg"))
				formula = Services.fileOptions.newGuid("N");
		}

		// With no result type and no stored formula, the current action id is left unchanged.
		if (formula != null)
			Metrics.setActionId(formula);

		if (logging) {
			if (startData1Ref != null && startData1Ref.item != null) {
				// The same PageHolder is reused, so each result's text is read right after its own
				// calculate call.
				if (startData1Ref.item.calculate(session, ph) != 0) {
					session.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"),
							Messages.getString(0, "FormulaData1")));
					return false;
				}

				data1 = ph.page.text;
			}

			if (startData2Ref != null && startData2Ref.item != null) {
				if (startData2Ref.item.calculate(session, ph) != 0) {
					session.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"),
							Messages.getString(0, "FormulaData2")));
					return false;
				}

				data2 = ph.page.text;
			}

			logStartEvent(data1, data2);
		}

		if (session.tracer.isTypeEnabled(TraceCategory.Application))
			log.append(StringUtils.format(" Activity GUID: {0} data1: {1}, data2: {2}", Metrics.getActionId(),
					data1, data2));

		// Control passes to the next connector's label, or to "" when no next connector was
		// loaded.
		session.clientState.token = getNextName();
		return true;
	}

	/**
	 * Holds "pr", "sg" or another code read from the ids line, or null when no such line was
	 * loaded.
	 */
	private String resultType;
	private String formula;
	private ItemHolder formulaRef;
	protected String startData1;
	private ItemHolder startData1Ref;
	protected String startData2;
	private ItemHolder startData2Ref;
	private StringPair nextConnector;
	private StringBuilder log = new StringBuilder();
}
