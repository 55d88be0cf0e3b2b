/*
 * A form step: it holds form-level settings (title, background color, scrolling, orientation lock,
 * size guides) and a tree of controls. load reads the form settings from "prop:value" fields, and
 * validate builds one control per field list and attaches it at the top level or under a parent
 * path. render checks the title and background formulas, control name clashes and each control's
 * formulas, and returns the errors as text. execute evaluates both formulas, sets up the sizes
 * once, and hands the form to the session. In design mode, load reads only the view size guide,
 * and validate only links dimensions onto controls that already exist.
 */
package app.flow.step;

import app.form.controls.AnalyticsView;
import app.form.controls.ButtonView;
import app.form.controls.ChartDefinition;
import app.form.controls.CheckBoxControl;
import app.form.controls.CompositeControl;
import app.form.controls.ControlEvent;
import app.form.controls.ControlProperty;
import app.form.controls.DatePickerControl;
import app.form.controls.DropDownList;
import app.form.controls.FormComponent;
import app.form.controls.FormTab;
import app.form.controls.FormTabContainer;
import app.form.controls.FormTextBox;
import app.form.controls.FormWebView;
import app.form.controls.FormulaIndexedLabel;
import app.form.controls.FormulaLabel;
import app.form.controls.FormulaPanel;
import app.form.controls.ImageControl;
import app.form.controls.ListBoxControl;
import app.form.controls.ListViewControl;
import app.form.controls.RadioButtonControl;
import app.form.controls.ScrollViewControl;
import app.form.controls.SignatureEntry;
import app.engine.AppDefinition;
import app.formula.FormulaParser;
import app.formula.Value;
import app.marker.Messages;
import app.login.ClientSession;
import app.login.ProfileItem;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringUtils;
import android.util.Size;
import com.brinetia.mobileclient.appmain.AppMain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FormItem extends FlowItem implements NamedSelector {

	/**
	 * Parsed from the title and backgroundColor text by render and evaluated by execute.
	 */
	private ItemHolder titleFormula;
	private ItemHolder backgroundColorFormula;

	public boolean lockOrientation;
	private Size sizeGuide;
	private Size portraitSize;
	/**
	 * Loaded only in design mode from "vsg"; outside design mode the same key fills viewSize
	 * instead.
	 */
	private Size viewSizeGuide;
	private Size viewSize;
	public boolean titleVisible;
	private String detail;
	/**
	 * Holds formula text after load; execute replaces it with the evaluated result.
	 */
	public String backgroundColor;

	public ArrayList<ControlEvent> events;
	public boolean scrollHorizontal;
	public boolean scrollVertical;

	private ArrayList<ItemBase> controls;
	/**
	 * Starts true and is cleared by the first execute, so updateSizes and its dimension swap run
	 * at most once.
	 */
	private boolean needsInit;
	private boolean designMode;
	public ArrayList<ControlProperty> properties;

	/**
	 * Holds the formula source after load and the evaluated text after execute.
	 */
	public String title;

	public FormItem(String itemId, String itemName) {
		super(itemId, itemName);
		needsInit = true;
		lockOrientation = true;
		titleVisible = true;
		title = ""; // this is the displayed value
		detail = "";
		backgroundColor = "";
		designMode = false;
		titleFormula = new ItemHolder();
		backgroundColorFormula = new ItemHolder();

		// new form control properties
		properties = new ArrayList<ControlProperty>();
		properties.add(new ControlProperty("Title", 6, 0));
		properties.add(new ControlProperty("ScrollBarHorizontal", 3, 0));
		properties.add(new ControlProperty("ScrollBarVertical", 3, 0));
		properties.add(new ControlProperty("LockOrientation", 3, 0));
		properties.add(new ControlProperty("TitleVisible", 3, 0));
		properties.add(new ControlProperty("BackgroundColor", 6, 0));
		// select reports the fired flag of these events by name.
		events = new ArrayList<ControlEvent>();
		events.add(new ControlEvent("Load"));
		events.add(new ControlEvent("Unload"));
		events.add(new ControlEvent("Click"));
		events.add(new ControlEvent("GotFocus"));
		events.add(new ControlEvent("LostFocus"));
		events.add(new ControlEvent("KeyPress"));
		events.add(new ControlEvent("Resize"));
		events.add(new ControlEvent("OrientationChange"));
		controls = new ArrayList<ItemBase>();
	}

	/**
	 * Splits on 'x'. The first part becomes the height and the second the width, so "600x400"
	 * gives width 400 and height 600. Fewer than two parts returns null, a non-numeric part is
	 * logged and returns null, and any extra parts are ignored.
	 */
	private Size parseSize(String sizeLiteral) {

		String[] parts = StringUtils.splitByChar(sizeLiteral, 'x');

		if (parts.length < 2) {
			return null;
		}

		Size size = null;

		try {
			int a = Integer.parseInt(parts[1]);
			int b = Integer.parseInt(parts[0]);
			size = new Size(a, b);
		} catch (Exception ex) {
			Services.fileOptions.logError(1, "Size guide parse exception", ex);
		}

		return size;
	}

	/**
	 * Fills a missing portraitSize from sizeGuide and a missing viewSize from portraitSize. Only a
	 * view size guide that is wider than tall causes a change. For example, 800x480 (width 480)
	 * does not swap, while a guide of width 800 and height 480 swaps with viewSize. A square or
	 * upright guide returns unchanged.
	 */
	private void updateSizes() {

		if (portraitSize == null) {
			portraitSize = sizeGuide;
		}


		if (viewSize == null) {
			viewSize = portraitSize;
		}
		
		
		if (viewSizeGuide == null) {
			return;
		}

		if (viewSizeGuide.getHeight() >= viewSizeGuide.getWidth()) {
			return;
		}

		// flip the guides, indicate this is landscape
		Size t = viewSize;
		viewSize = viewSizeGuide;
		viewSizeGuide = t;

		// Only top-level controls are asked to swap; the form does not recurse into children here.
		for (ItemBase ib : controls) {
			ib.swapDimensions();
		}

		return;

	}

	public void setDesignMode(boolean design) {
		designMode = design;
	}

	/**
	 * Option 1 always gives viewSize; any other option prefers viewSizeGuide and falls back to
	 * viewSize when no guide is set.
	 */
	public Size getSize(int displayOption) {
		if (displayOption == 1) {
			return viewSize;
		} else {
			return viewSizeGuide == null ? viewSize : viewSizeGuide;
		}
	}

	/**
	 * Checks only top-level FormComponent controls. Every one that selects the name dispatches a
	 * ProfileItem keyed by its label, with no stop at the first match. Returns whether at least
	 * one matched.
	 */
	public boolean notifyControl(String controlName) {

		boolean gotOne = false;

		for (ItemBase ib : controls) {

			if (ib instanceof FormComponent) {

				boolean hasIt = ib.select(controlName);

				if (hasIt) {
					String key = ib.getLabel();
					ProfileItem profileItem = new ProfileItem(key, controlName);
					AppMain.appRepository.dispatchItem(profileItem);
					gotOne = true;
				}
			}

		}

		return gotOne;

	}

	@Override
	public String getDetail() {
		return detail;
	}

	@Override
	public String getTypeName() {
		return "Form";
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public Size getSizeGuide() {
		return sizeGuide;
	}

	public List<ItemBase> getControls() {
		return controls;
	}

	public Size getPortraitSize() {
		return portraitSize;
	}

	public boolean isDesignMode() {
		return designMode;
	}
	
	
	
	/**
	 * A square size counts as not landscape; the answer reads viewSize, which load or updateSizes
	 * sets.
	 */
	public boolean isLandscape() {
		return viewSize.getWidth() > viewSize.getHeight();
	}
	

	@Override
	public String render(AppDefinition appDef, String context, String location, int subroutine) {

		StringBuilder errors = new StringBuilder();
		HashMap<String, Integer> controlNames = new HashMap<String, Integer>();

		IntHolder errorPos = new IntHolder();
		IntHolder errorLen = new IntHolder();

		final String propBKC = "bkc";

		int expressionResultType = 0;

		// Result 1 takes the parsed formula from the eval context. Any other non-zero result is a
		// parse error reported with its position and length. 0 means the existing formula is checked for
		// result type 1, reported as string.
		expressionResultType = FormulaParser.parseCore(appDef, backgroundColor, null, backgroundColorFormula, errorPos, errorLen);

		if (expressionResultType == 1) {

			backgroundColorFormula.item = appDef.evalContext.item;

		} else if (expressionResultType != 0) {

			AppDefinition.appendFormulaError(errors, context, "", getTypeName(), appDef.getKey(),
					StringUtils.formatString(Messages.get("FormulaSpecProperty"), propBKC), expressionResultType, backgroundColor,
					errorPos.value, errorLen.value);

		} else if (backgroundColorFormula.item.getResultType() != Value.TEXT) {

			String[] args = new String[] { StringUtils.formatString(Messages.get("FormulaSpecProperty"), propBKC),
					Messages.get("TypeString") };
			AppDefinition.appendValidationError(errors, context, "", getTypeName(), appDef.getKey(),
					StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), args));
		}

		final String propTITLE = "Title";

		// errorPos and errorLen are reused from the background check and are overwritten by this
		// parse.
		expressionResultType = 0;

		expressionResultType = FormulaParser.parseCore(appDef, title, null, titleFormula, errorPos, errorLen);

		if (expressionResultType == 1) {

			titleFormula.item = appDef.evalContext.item;

		} else if (expressionResultType != 0) {

			AppDefinition.appendFormulaError(errors, context, "", getTypeName(), appDef.getKey(),
					StringUtils.formatString(Messages.get("FormulaSpecProperty"), propTITLE), expressionResultType, title,
					errorPos.value, errorLen.value);

		} else if (titleFormula.item.getResultType() != Value.TEXT) {

			String[] args = new String[] { StringUtils.formatString(Messages.get("FormulaSpecProperty"), propTITLE),
					Messages.get("TypeString") };
			AppDefinition.appendValidationError(errors, context, "", getTypeName(), appDef.getKey(),
					StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), args));
		}

		// Each control adds its name counts into controlNames; the next loop treats a count above
		// 1 as a duplicate.
		for (int i = 0; i < controls.size(); i++) {

			ItemBase ib = controls.get(i);
			ib.countName(controlNames);

		}

		// A name can be reported twice, once for clashing with a flow item handle and once for
		// repeating. These errors carry the location, unlike the formula errors above, which pass
		// an empty one.
		for (Map.Entry<String, Integer> entry : controlNames.entrySet()) {

			// if the control name is the same as an existing item name, generate an
			// error
			FlowItem existingItem = appDef.items.findByHandle(entry.getKey());

			if (existingItem != null) {
				String[] args = new String[] { entry.getKey(), existingItem.getTypeName() };
				AppDefinition.appendValidationError(errors, context, location, getTypeName(), appDef.getKey(),
						StringUtils.format(Messages.get("ValidErr_ControlIDIsItemID"), args));
			}

			if (entry.getValue().intValue() > 1) {
				String[] args = new String[] { entry.getKey(), String.valueOf(entry.getValue().intValue()) };
				AppDefinition.appendValidationError(errors, context, location, getTypeName(), appDef.getKey(),
						StringUtils.format(Messages.get("ValidErr_ControlIDDuplicated"), args));
			}

		}

		// Each control's own formula errors are appended, separated from earlier errors by a
		// newline.
		for (int i = 0; i < controls.size(); i++) {

			ItemBase ib = controls.get(i);
			String controlValidateErrors = ib.checkFormulas(appDef, context);

			if (!StringUtils.isEmpty(controlValidateErrors)) {

				if (errors.length() > 0) {
					errors.append('\n');
				}

				Services.fileOptions.logError(3, "@@@@@@@controlValidateErrors==" + controlValidateErrors, null);

				errors.append(controlValidateErrors);
			}

		}

		// An empty string means the form and all its controls passed.
		return errors.toString();
	}

	@Override
	public boolean validate(ClientSession session, ArrayList<String> fields) {

		for (int i = 0; i < fields.size(); i++) {

			String field = fields.get(i);
			int p = field.indexOf(':');

			if (p < 1 || p == field.length() - 1) {
				continue;
			}

			// Property names match case-insensitively, but type codes do not: "ctrl:BTN" is an
			// unknown type.
			String prop = field.substring(0, p).toLowerCase();
			String value = field.substring(p + 1);

			if (prop.equals("ctrl")) {

				ItemBase newControl;

				if (value.equals("btn")) {
					newControl = new ButtonView();
					newControl.loadProperties(fields);

				} else if (value.equals("chk")) {
					newControl = new CheckBoxControl();
					newControl.loadProperties(fields);

				} else if (value.equals("dtpick")) {
					newControl = new DatePickerControl();
					newControl.loadProperties(fields);

				} else if (value.equals("ddl")) {
					newControl = new DropDownList();
					newControl.loadProperties(fields);

				} else if (value.equals("im")) {
					newControl = new ImageControl();
					newControl.loadProperties(fields);

				} else if (value.equals("lbl")) {
					newControl = new FormulaLabel();
					newControl.loadProperties(fields);

				} else if (value.equals("lb")) {
					newControl = new ListBoxControl();
					newControl.loadProperties(fields);

				} else if (value.equals("lv")) {
					newControl = new ListViewControl();
					newControl.loadProperties(fields);

				} else if (value.equals("lvl")) {
					newControl = new FormulaIndexedLabel();
					newControl.loadProperties(fields);

				} else if (value.equals("svw")) {
					newControl = new ScrollViewControl();
					newControl.loadProperties(fields);

				} else if (value.equals("wv")) {
					newControl = new FormWebView();
					newControl.loadProperties(fields);

				} else if (value.equals("av")) {
					newControl = new AnalyticsView();
					newControl.loadProperties(fields);

				} else if (value.equals("pnl")) {
					newControl = new FormulaPanel();
					newControl.loadProperties(fields);

				} else if (value.equals("rbtn")) {
					newControl = new RadioButtonControl();
					newControl.loadProperties(fields);

				} else if (value.equals("sig")) {
					newControl = new SignatureEntry();
					newControl.loadProperties(fields);

				} else if (value.equals("tc")) {
					newControl = new FormTabContainer();
					newControl.loadProperties(fields);

				} else if (value.equals("tab")) {
					newControl = new FormTab();
					newControl.loadProperties(fields);

				} else if (value.equals("txt")) {
					newControl = new FormTextBox();
					newControl.loadProperties(fields);

				} else if (value.equals("chart")) {
					newControl = new ChartDefinition();
					newControl.loadProperties(fields);

				} else if (value.equals("fcp")) {
					newControl = new FormComponent();
					newControl.loadProperties(fields);

				} else {

					return false;
				}

				// In design mode the new control is never stored; it only links its dimensions
				// onto an existing control with the same name, if one is found.
				if (designMode) {
					ItemBase existingControl = designMode ? findControl(newControl.name) : null;
					if (existingControl != null) {
						existingControl.linkDimensions(newControl);
					}
				} else {

					// An empty label means a top-level control; otherwise the label is the
					// parent's path. If the parent is missing, or is neither composite nor a list
					// view, the control is not stored.
					if (StringUtils.isEmpty(newControl.label)) {
						controls.add(newControl);
					} else {

						ItemBase parentControl = findControlByPath(controls, newControl.label);

						if (parentControl != null) {
							if (parentControl instanceof CompositeControl) {
								((CompositeControl) parentControl).getChildren().add(newControl);
							} else if (parentControl instanceof ListViewControl) {
								((ListViewControl) parentControl).getLabels().add(newControl);
							}
						}

					}

				}

				// only one control is taken per field list
				return true;

			} else if (prop.equals("lvgr")) {

				ListViewControl lvc = (ListViewControl) findControlByPath(controls, value);
				lvc.parseGroupSection(true, fields);

			} else if (prop.equals("lvgl")) {

				ListViewControl lvc = (ListViewControl) findControlByPath(controls, value);
				lvc.parseGroupSection(false, fields);

			}

		}

		return true;

	}

	@Override
	public boolean load(ClientSession session, ArrayList<String> fields) {

		for (int i = 0; i < fields.size(); i++) {

			String field = fields.get(i);
			int p = field.indexOf(':');

			if (p <= -1) {
				continue;
			}

			String prop = field.substring(0, p);
			String value = field.substring(p + 1);

			if (designMode) {

				if (prop.equals("vsg")) {
					viewSizeGuide = parseSize(AppDefinition.unquote(value));
				}

			} else {

				if (prop.equals("Title")) {
					title = AppDefinition.unquote(value);
				} else if (prop.equals("sbh")) { // Horiz scrollbar visible?
					scrollHorizontal = (AppDefinition.parseYesNo(value, false));
				} else if (prop.equals("sbv")) { // Vertical scrollbar visible?
					scrollVertical = (AppDefinition.parseYesNo(value, false));
				} else if (prop.equals("lkor")) {
					lockOrientation = (AppDefinition.parseYesNo(value, true));
				} else if (prop.equals("sg")) {
					sizeGuide = parseSize(AppDefinition.unquote(value));
				} else if (prop.equals("bsg")) {
					sizeGuide = parseSize(AppDefinition.unquote(value));
				} else if (prop.equals("psg")) {
					portraitSize = parseSize(AppDefinition.unquote(value));
				} else if (prop.equals("vsg")) {
					viewSize = parseSize(AppDefinition.unquote(value));
				} else if (prop.equals("tv")) {
					titleVisible = (AppDefinition.parseYesNo(value, true));
				} else if (prop.equals("bkc")) {
					backgroundColor = AppDefinition.unquote(value);
				}

			}

		}

		return true;

	}

	@Override
	public boolean execute(ClientSession session, AppDefinition appDef) {

		PageHolder pageH = new PageHolder();

		// A form never rendered gets empty title and background color formulas.
		if (titleFormula.item == null) {
			titleFormula.item = new FormulaParser();
		}
		if (backgroundColorFormula.item == null) {
			backgroundColorFormula.item = new FormulaParser();
		}

		// Sizes are set up on the first execute, after load has supplied every size field.
		if (needsInit) {
			updateSizes();
			needsInit = false;
		}

		// The title is evaluated first; if it fails, the method returns false before the
		// background is evaluated.
		int errorCode = titleFormula.item.calculate(session, pageH);

		if (errorCode != 0) {
			// couldn't update
			session.addErrorLine(
					StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"),
							StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "Title")));
			return false;
		} else {
			title = pageH.page.text;
		}

		errorCode = backgroundColorFormula.item.calculate(session, pageH);

		if (errorCode != 0) {
			// couldn't update
			session.addErrorLine(
					StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"),
							StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "bkc")));
			return false;
		} else {
			backgroundColor = pageH.page.text;
		}

		// If the session rejects the form, done is not set.
		if (!session.handleObject(this)) {
			return false;
		}

		session.clientState.done = true;

		return true;

	}

	public ItemBase findControl(String name) {
		return findControlByPath(controls, name);
	}

	/**
	 * For "a.b", only the direct children of a composite named "a" are checked for the exact name
	 * "b". For a plain name, the first match that is not a FormTab is returned, and a tab with
	 * that name is passed over. The search goes depth-first in list order, recursing into each
	 * composite with the full path, so "a.b" also resolves when "a" is nested.
	 */
	private ItemBase findControlByPath(List<ItemBase> controlList, String path) {

		String name;
		String children = "";
		int p = path.indexOf('.');

		if (p == -1) {
			name = path;
		} else {
			name = path.substring(0, p);
			children = path.substring(p + 1);
		}

		for (int i = 0; i < controlList.size(); i++) {

			ItemBase ib = controlList.get(i);

			if (ib.name.equals(name)) {

				if (!StringUtils.isEmpty(children)) {

					if (ib instanceof CompositeControl) {
						for (int j = 0; j < ((CompositeControl) ib).getChildren().size(); j++) {
							ItemBase cib = ((CompositeControl) ib).getChildren().get(j);
							if (cib.name.equals(children)) {
								return cib;
							}
						}
					}

				} else {

					if (ib instanceof FormTab) {
						continue;
					}

					return ib;
				}

			}

			if (ib instanceof CompositeControl) {
				ItemBase ca = findControlByPath(((CompositeControl) ib).getChildren(), path);
				if (ca != null) {
					return ca;
				}
			}

		}

		return null;
	}

	/**
	 * Name matching is case-sensitive; an unknown event name gives false.
	 */
	@Override
	public boolean select(String key) {

		for (ControlEvent ce : events) {
			if (ce.name.equals(key)) {
				return ce.fired;
			}
		}

		return false;
	}

}
