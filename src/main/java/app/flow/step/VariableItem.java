/*
 * Flow step that declares a session variable under the step's label and stores its starting value.
 * load reads the type code, the initial value text and the next connector. render checks the type
 * and parses the initial value into the formula holder, which execute then relies on, so render
 * must run before execute for the formula to be used. execute stores either the evaluated formula
 * result or a type default in session.clientState.properties and moves the client token to the
 * next step.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Declares a variable and sets its initial value
 */
public class VariableItem extends FlowItem {
	private String summary = "";

	/**
	 * Parsed initial value formula
	 */
	private ItemHolder formula;

	/**
	 * Data type: 1 string, 2 number, 3 date
	 */
	public int dataType = 0;

	/**
	 * Initial value formula text
	 */
	private String initialValue;

	private StringPair nextConnector;

	public VariableItem(String itemId, String itemName) {
		super(itemId, itemName);
		formula = new ItemHolder();
		initialValue = "";
	}

	private String getNextLabel() {
		if (nextConnector == null) {
			return "";
		} else {
			return nextConnector.label;
		}
	}

	@Override
	public String getDetail() {
		return summary;
	}

	@Override
	public boolean validate(ClientSession session, ArrayList<String> fields) {
		// Accepts any fields; this step takes all its settings in load.
		return true;
	}

	@Override
	public boolean load(ClientSession session, ArrayList<String> fields) {
		// Parse parameters
		for (int i = 0; i < fields.size(); i++) {
			String t = fields.get(i);
			int pos = t.indexOf(':');
			if (pos < 1 || pos == t.length() - 1) {
				continue;
			}

			String key = t.substring(0, pos).toLowerCase(Locale.US);
			String val = t.substring(pos + 1);

			if (key.equals("type")) {
				// Only the first recognised type field counts: once dataType is non-zero, later
				// type entries are ignored, and codes other than s, n or d leave it at 0.
				if (dataType == 0) {
					if (val.equals("s")) {
						dataType = 1;
					} else if (val.equals("n")) {
						dataType = 2;
					} else if (val.equals("d")) {
						dataType = 3;
					}
				}
			} else if (key.equals("init")) {
				// The init text is unquoted and kept as formula source; it is parsed only in
				// render.
				initialValue = AppDefinition.unquote(val);
			} else if (key.equals("next")) {
				nextConnector = parseConnector(val, "NextConnector");
			}
		}
		return true;
	}

	@Override
	public String getTypeName() {
		return "Variable";
	}

	/**
	 * Returns the same name as getTypeName, but can be called without an instance.
	 */
	public static String getKind() {
		return "Variable";
	}

	@Override
	public String render(AppDefinition app, String context, String location, int subroutine) {
		int rc = 0;
		StringBuilder msg = new StringBuilder();
		IntHolder pos = new IntHolder();
		IntHolder len = new IntHolder();

		// Validate data type
		if (dataType != 1 && // String
				dataType != 2 &&
				dataType != 3) {
			// A type of 0, from a missing or unknown type field, is reported, and the initial
			// value is then not parsed.
			AppDefinition.appendValidationError(msg, context, location, this.getTypeName(), this.getName(),
					Messages.getMessage("ValidErr_VariableTypeInvalid"));
		} else {
			if (!StringUtils.isEmpty(initialValue)) {
				// On success parseCore leaves the parsed item in formula, which execute reuses; on
				// failure pos and len mark the bad span for the error.
				if ((rc = FormulaParser.parseCore(app, initialValue, null, formula, pos, len)) != 0) {
					AppDefinition.appendFormulaError(msg, context, location, this.getTypeName(), this.getName(),
							Messages.getMessage("FormulaInitialValue"),
							rc, initialValue, pos.value, len.value);
				} else {
					// Validate initial value result data type matches expected variable type
					if (formula.item.getResultType() != dataType) {
						// The formula's result type code is compared directly with dataType, so a
						// number formula on a string variable, 2 against 1, is reported with the
						// expected type's name.
						String typeName = "";
						switch (dataType) {
							case 1:
								typeName = Messages.getMessage("TypeString");
								break;

							case 2:
								typeName = Messages.getMessage("TypeNumber");
								break;

							case 3:
								typeName = Messages.getMessage("TypeDate");
								break;
						}

						String[] errMsgParams = { Messages.getMessage("FormulaInitialValue"),
								typeName };
						AppDefinition
								.appendValidationError(
										msg,
										context,
										location,
										this.getTypeName(),
										this.getName(),

										StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"),
												errMsgParams));
					}
				}
			}
		}

		// Validate next link
		AppDefinition.validateItemReference(app, msg, context, location, this.getTypeName(), this.getName(), this.getNextLabel(),
				Messages.getMessage("NextItem_Next"), subroutine);

		return msg.toString();
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition app) {
		// The summary starts from the configured text; e.g. type 2 with init 5 gives "DataType
		// [2];Initial Value [5];".
		summary = StringUtils.format("DataType [{0}];{1} [{2}];",
				String.valueOf(dataType), "Initial Value", initialValue);

		// No initial value formula: store the type's default value
		if (formula.item == null) {
			// Defaults are an empty string, 0.0 or the current date; with dataType 0 nothing is
			// stored.
			switch (dataType) {
				case 1:
					// Removing and then putting replaces any earlier value stored under the same
					// label.
					if (session.clientState.properties.containsKey(this.getLabel())) {
						session.clientState.properties.remove(this.getLabel());
					}
					session.clientState.properties.put(this.getLabel(), "");
					break;

				case 2:
					if (session.clientState.properties.containsKey(this.getLabel())) {
						session.clientState.properties.remove(this.getLabel());
					}
					session.clientState.properties.put(this.getLabel(),
							new Double(0d));
					break;

				case 3:
					if (session.clientState.properties.containsKey(this.getLabel())) {
						session.clientState.properties.remove(this.getLabel());
					}
					session.clientState.properties
							.put(this.getLabel(), new Date());
					break;

				default:
					break;
			}
		} else {
			// Evaluate the initial value formula
			if (formula.item.calculate(session) != 0) {
				// A failed evaluation returns before storing anything or moving the token.
				session.addErrorLine(StringUtils.formatString(
						Messages.getMessage(0, "EvalFormulaErr"),
						Messages.getMessage(0, "FormulaInitialValue")));
				return false;
			}

			switch (dataType) {
				case 1:
					if (session.clientState.properties.containsKey(this.getLabel())) {
						session.clientState.properties.remove(this.getLabel());
					}
					session.clientState.properties.put(this.getLabel(),
							formula.item.getText());
					break;

				case 2:
					if (session.clientState.properties.containsKey(this.getLabel())) {
						session.clientState.properties.remove(this.getLabel());
					}
					// Number results are boxed as Double, matching the default stored for this
					// type.
					session.clientState.properties.put(this.getLabel(),
							Double.valueOf(formula.item.getNumber()));
					break;

				case 3:
					if (session.clientState.properties.containsKey(this.getLabel())) {
						session.clientState.properties.remove(this.getLabel());
					}
					session.clientState.properties.put(this.getLabel(),
							formula.item.getDate());
					break;

				default:
					break;
			}
		}

		// Step to next node
		session.clientState.token = getNextLabel();

		// The summary ends with the initial value text again, not the computed result.
		String[] summaryParams = { "Current Value", initialValue };
		summary += StringUtils.format("{0} [{1}];", summaryParams);

		return true;
	}

}
