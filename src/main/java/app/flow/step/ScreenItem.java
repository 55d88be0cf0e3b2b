/*
 * Flow step that writes a set of formula-driven lines to the client screen, optionally clearing
 * it, playing a tone and then waiting. validate is called once per screen line and adds one line
 * spec, while load reads the screen-wide options. render reports configuration errors. execute
 * evaluates each line and writes it either at a row and column or as appended text, then applies
 * the wait mode and finally points the client token at the next step. Parsed line formulas are
 * cached in session.clientState.passwordErrors under the step label plus line index.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.Counter;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.StringUtils;
import java.util.ArrayList;

/**
 * FlowScreen Entity
 */
public final class ScreenItem extends FlowItem {

	public ScreenItem(String itemId, String itemName) {
		super(itemId, itemName);
	}

	/// <summary>
	/// Selectively clear screen
	/// </summary>
	private boolean clearDisplay = false;

	public boolean modal = false;

	// Screen line parameter values section
	/// <summary>
	/// Lines are placed by row and column
	/// </summary>
	private boolean hasRowPosition = false;
	/**
	 * Line specs in the order validate added them; a spec's index forms its formula cache key in
	 * execute.
	 */
	private ArrayList<ParamSpec> lines = new ArrayList<ParamSpec>();

	// 0 = continue, 1 = prompt, 2 = delay
	/// <summary>
	/// Wait mode
	/// </summary>
	private int waitMode = 0;

	/// <summary>
	/// Delay duration in seconds
	/// </summary>
	private int waitDelay = 0;

	private StringPair nextConnector;

	private String getNextLabel() {
		if (nextConnector == null) {
			return "";
		} else {
			return nextConnector.label;
		}
	}

	/// <summary>
	/// Tone: 0 none, 1 negative, 2 positive, 3 attention, 4 click, 5 vibrate
	/// </summary>
	private int toneMode = 0;

	/**
	 * Text built by execute describing the options it applied; empty until execute runs.
	 */
	private String summary = "";

	@Override
	public String getDetail() {
		return summary;
	}

	@Override
	public boolean validate(ClientSession session, ArrayList<String> fields) {
		String d = "";
		String v = "";
		// Column and row default to 0 when absent, and row 0 marks the line as unpositioned.
		int c = 0;
		int r = 0;
		boolean a = false;

		for (int i = 0; i < fields.size(); i++) {
			String t = fields.get(i);
			int pos = t.indexOf(':');
			// Entries without a key or without a value are skipped.
			if (pos < 1 || pos == t.length() - 1) {
				continue;
			}

			String key = t.substring(0, pos).toLowerCase();
			String val = t.substring(pos + 1);

			if (key.equals("d")) {
				d = AppDefinition.unquote(val);
			} else if (key.equals("v")) {
				v = AppDefinition.unquote(val);
			} else if (key.equals("c")) {
				try {
					// A non-numeric column rejects the whole line with an error, and nothing is
					// added.
					c = Integer.valueOf(val);
				}
				catch (Exception ex) {
					session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "ScreenColNotNumber"), val));
					return false;
				}
			} else if (key.equals("r")) {
				try {
					r = Integer.valueOf(val);
				}
				catch (Exception ex) {
					session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "ScreenRowNotNumber"), val));
					return false;
				}
			} else if (key.equals("a")) {
				char[] ach = val.toCharArray();
				for (int idx = 0; idx < ach.length; idx++) {
					// Any 'r' among the attribute characters marks the line hidden, e.g. "a:br"
					// sets it.
					if (ach[idx] == 'r') {
						a = true;
						break;
					}
				}
			}
		}
		// One line is added per validate call, only after all fields are read; addLine may still
		// refuse it if its positioning mode differs from earlier lines.
		addLine(c, r, d, v, a);

		return true;
	}

	@Override
	public boolean load(ClientSession session, ArrayList<String> fields) {
		// Display and interaction options
		ArrayList<String> valParts = null;
		for (int i = 0; i < fields.size(); i++) {
			String valPart = fields.get(i);
			try {
				valParts = AppDefinition.splitFields(valPart, ':');
			}
			catch (Exception ex) {
				// the previous parts stay in use
			}

			if (valParts != null && valParts.size() < 2) {
				continue;
			}
			// Keys are matched exactly here, unlike in validate, so "WD" must be upper case.
			String key = valParts.get(0);
			String val = valParts.get(1);

			if (key.equals("clear")) {
				clearDisplay = AppDefinition.parseYesNo(val, false);
			} else if (key.equals("wait")) {
				// Wait codes map A to 0 (repaint and continue), D to 2 (delay) and N to 1 (wait
				// for action); other codes leave the mode unchanged.
				if (val.equals("A")) {
					waitMode = 0;
				} else if (val.equals("D")) {
					waitMode = 2;
				} else if (val.equals("N")) {
					waitMode = 1;
				}
			} else if (key.equals("WD")) {
				// Integer.valueOf throws NumberFormatException for a non-numeric value, and
				// nothing here catches it.
				waitDelay = Integer.valueOf(val);
			} else if (key.equals("tone")) {
				// Tone codes map 0 to none, P to positive, N to negative, C to click and A to
				// attention.
				if (val.equals("0")) {
					toneMode = 0;
				} else if (val.equals("P")) {
					toneMode = 2;
				} else if (val.equals("N")) {
					toneMode = 1;
				} else if (val.equals("C")) {
					toneMode = 4;
				} else if (val.equals("A")) {
					toneMode = 3;
				}
			} else if (key.equals("next")) {
				nextConnector = parseConnector(val, "NextConnector");
			}
		}
		return true;
	}

	private boolean addLine(int column, int row, String formula, String value, boolean hidden) {
		ParamSpec s = new ParamSpec(column, row, formula, value, hidden);

		// Cannot mix line positioning modes (screen lines should all
		// have position specified or none at all)
		boolean pos = (row == 0 ? false : true);
		// The first line fixes the mode: if the first line is at row 3, a later line with row 0
		// gives pos false against hasRowPosition true and is refused.
		if (lines.size() > 0 && pos != hasRowPosition) {
			return false;
		}

		hasRowPosition = pos;
		lines.add(s);

		return true;
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition app) {
		boolean rc = true;
		ItemHolder formula = new ItemHolder();

		String[] summaryParams = { String.valueOf(clearDisplay),
				String.valueOf(waitMode), String.valueOf(toneMode) };
		// The summary is rebuilt on each run; e.g. a cleared screen with delay and click tone
		// gives "Clear Display Option [true];Wait Option [2];Sound Value [4]".
		summary = StringUtils.format("Clear Display Option [{0}];Wait Option [{1}];Sound Value [{2}]", summaryParams);

		try {
			if (clearDisplay) {
				session.clearScreen();
			}

			if (toneMode != 0) {
				// The sound file is reset first, so an unmatched tone value leaves it empty;
				// hostFocus then runs for every non-zero tone.
				session.soundFile = "";
				switch (toneMode) {
					case 0:
						// none
						session.soundFile = "none";
						break;

					case 1:
						// negative
						session.soundFile = "negative.wav";
						break;

					case 2:
						// positive
						session.soundFile = "positive.wav";
						break;

					case 3:
						// attention
						session.soundFile = "attention.wav";
						break;

					case 4:
						// click
						session.soundFile = "click.wav";
						break;

					case 5:
						// vibrate
						session.soundFile = "vibrate";
						break;

					default:
						break;
				}

				// May want to check if exists
				session.hostFocus();
			}

			if (lines.size() > 0) {
				String key;
				// Positioning is read from the first line only, which addLine keeps consistent
				// with the rest.
				boolean mapped = (lines.get(0).row == 0 ? false : true);
				for (int i = 0; i < lines.size(); i++) {
					ParamSpec line = lines.get(i); // if not specifying rows just append

					// The key is the label, '+', then the line index, e.g. "Main+0" for the first
					// line of a step labelled Main.
					key = getLabel() + String.valueOf('+') +
							String.valueOf(i);
					if (session.clientState.passwordErrors.containsKey(key)) {
						formula.item = session.clientState.passwordErrors
								.get(key);
					} else {
						FormulaParser.parse(app, line.formula, null, formula);
						if (formula.item != null) {
							session.clientState.passwordErrors
									.put(key, formula.item);
						}
					}

					if (formula.item != null) {
						// A failed line stops the whole step with a one-based line number in the
						// message, and the token is not moved to the next step.
						if (formula.item.calculate(session) != 0) {
							String[] errMsgParams = { Messages.getMessage(0, "FormulaLine"),
									String.valueOf(i + 1) };
							session.addErrorLine(StringUtils.format(Messages.getMessage(0, "EvalFormulaErrSpec"),
									errMsgParams));
							return false;
						}

						// Send result to display
						if (mapped) {
							// Rows and columns are one-based in the spec and zero-based on the
							// session, so r:1 c:1 writes at 0,0; the last argument is 2 for hidden
							// lines and 1 otherwise.
							session.writeText(line.row - 1, line.column - 1,
									formula.item.getText(),
									(line.hidden == true ? (char) 2
											: (char) 1));
						} else {
							session.writeLines(formula.item.getText(),
									(line.hidden == true ? (char) 2
											: (char) 1));
						}
					} else {
						// A line with no parsed formula is still written, as empty text, at the
						// same place or in the same order.
						if (mapped) {
							session.writeText(line.row - 1, line.column - 1, "",
									(line.hidden == true ? (char) 2
											: (char) 1));
						} else {
							session.writeLines("", (line.hidden == true ? (char) 2
									: (char) 1));
						}
					}
				}
			}

			switch (waitMode) {
				case 2:
					session.hostReset();
					// The delay is in seconds, so WD:3 sleeps 3000 ms after hostReset; an
					// interrupt lands in the catch below.
					Thread.sleep(waitDelay * 1000);
					break;

				case 1:
					// Wait for action
					break;

				case 0:
					// Update screen
					session.hostRepaint();
					rc = true;
					break;

				default:
					break;
			}
		}
		catch (Exception ex) {
			// Any exception, including one from the sleep, is reported and turns the result false,
			// but the token update below still runs.
			session.addErrorLine(ex.getMessage());
			rc = false;
		}

		// After screen display update next active prompt label
		session.clientState.token = getNextLabel();

		return rc;
	}

	@Override
	public String getTypeName() {
		return "Screen";
	}

	@Override
	public String render(AppDefinition app, String context, String location, int subroutine) {
		int rc = 0;
		StringBuilder msg = new StringBuilder();
		IntHolder msgPos = new IntHolder();
		IntHolder msgLen = new IntHolder();
		Counter counter = new Counter();

		// Validate wait delay
		if (waitMode == 2 && waitDelay < 0) {
			AppDefinition.appendValidationError(msg, context, location, this.getTypeName(), this.getName(),
					StringUtils.formatInt(Messages.getMessage("ValidErr_WaitDelayInvalid"), waitDelay));
		}

		// Validate formulas
		int pIndex = 0;
		String f = null;
		for (int i = 0; i < lines.size(); i++) {
			ParamSpec par = lines.get(i);

			// check value is correct format
			pIndex = par.row; // ordinal
			f = par.formula;
			if (!StringUtils.isEmpty(f)) {
				// parseCounting returns non-zero on a parse error and puts the position and length
				// in msgPos and msgLen; a successful parse whose counter is not 1 is reported as a
				// wrong result type against the string type.
				if ((rc = FormulaParser.parseCounting(app, f, "", counter, msgPos, msgLen)) != 0) {
					AppDefinition.appendFormulaError(msg, context, location, this.getTypeName(), this.getName(),
							Messages.getMessage("FormulaLine"), rc, f, msgPos.value, msgLen.value);
				} else if (counter.count != 1) {
					String[] errMsgParams = { Messages.getMessage("FormulaLine"),
							Messages.getMessage("TypeString") };
					AppDefinition.appendValidationError(msg, context, location, this.getTypeName(), this.getName(),
							StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"),
									errMsgParams));
				}
			}

			// check value is correct format
			f = par.value;
			if (!StringUtils.isEmpty(f)) {
				if ((rc = FormulaParser.parseCounting(app, f, null, counter, msgPos, msgLen)) != 0) {
					AppDefinition.appendFormulaError(msg, context, location, this.getTypeName(), this.getName(),
							Messages.getMessage("FormulaSpokenText"), rc, f, msgPos.value, msgLen.value);
				} else if (counter.count != 1) {
					String[] errMsgParams = { Messages.getMessage("FormulaSpokenText"),
							Messages.getMessage("TypeString") };
					AppDefinition.appendValidationError(msg, context, location, this.getTypeName(), this.getName(),
							StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"),
									errMsgParams));
				}
			}

			// If row position specified, check row and column range
			if (hasRowPosition) {
				// Both bounds run from 1 to 80 inclusive and are checked only when lines carry
				// positions.
				if (par.row < 1 || par.row > 80) {
					AppDefinition.appendValidationError(msg, context, location, this.getTypeName(), this.getName(),
							StringUtils.formatInt(Messages.getMessage("ValidErr_LineRowOutOfRange"),
									80));
				}

				if (par.column < 1 || par.column > 80) {
					AppDefinition.appendValidationError(msg, context, location, this.getTypeName(), this.getName(),
							StringUtils.formatInt(Messages.getMessage("ValidErr_LineColOutOfRange"), 80));
				}
			}
		}

		// Validate next connector
		AppDefinition.validateItemReference(app, msg, context, location, this.getTypeName(), this.getName(),
				this.getNextLabel(), Messages.getMessage("NextItem_Next"), subroutine);

		return msg.toString();
	}
}
