/*
 * Flow step that shows a modal message dialog and branches on the button pressed. load reads the
 * header, message and image-source texts. Each validate call reads one button's entries and
 * appends that button. render parses each text and every button label as a formula into its
 * ItemHolder and reports parse errors or non-text results. execute evaluates those formulas, shows
 * the dialog through sess.showPopup and sets the session token from the chosen button's connector.
 * render must parse the formulas before execute runs, because execute calls calculate on the held
 * items.
 */
package app.flow.step;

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
import app.util.StringHolder;
import app.util.StringUtils;
import com.brinetia.mobileclient.ui.view.MessageDialog;
import java.util.ArrayList;
import java.util.HashMap;

public class ModalDialogItem extends FlowItem {
    /**
     * One dialog button: its raw label formula text, its default and cancel flags, its target
     * connector, and the parsed label formula that render fills in.
     */
    class ModalButton {
        private String label;
        private boolean selected;
        private boolean cancel;
        private StringPair nextConnector;
        private ItemHolder buttonFormula;

        public ModalButton(String labelA, boolean selectedA, boolean cancelA, StringPair nextConnectorA) {
            label = labelA;
            selected = selectedA;
            cancel = cancelA;
            nextConnector = nextConnectorA;
            buttonFormula = new ItemHolder();
        }
    }

    private String headerText;
    private String messageText;
    private String imageSource;
    private StringHolder messageFormatter;
    private ItemHolder headerFormula;
    private ItemHolder messageFormula;
    private ItemHolder imageFormula;

    private StringPair nextConnector;
    private ArrayList<ModalButton> buttons;

    public ModalDialogItem(String itemId, String itemName) {
        super(itemId, itemName);
        messageFormatter = new StringHolder();
        headerFormula = new ItemHolder();
        messageFormula = new ItemHolder();
        imageFormula = new ItemHolder();
        // Buttons keep the order in which validate added them. That order is also the index the
        // dialog returns.
        buttons = new ArrayList<ModalButton>(3);
        new HashMap<>(3);
    }

    /**
     * Returns the connector label of the first button flagged as cancel ("esc"), or "" when no
     * button has that flag. execute uses it when the dialog reports -1.
     */
    private String getSelectedResult() {
        for (ModalButton button : buttons) {
            if (button.cancel) {
                return button.nextConnector.label;
            }
        }
        return "";
    }

    private String getNextName() {
        return nextConnector == null ? "" : nextConnector.label;
    }

	@Override
	public boolean execute(ClientSession sess, AppDefinition app) {

        PageHolder header = new PageHolder();
        PageHolder content = new PageHolder();
        PageHolder image = new PageHolder();

        // calculate returns 0 on success. Any nonzero result stops execute with false before the
        // dialog is shown.
        if (0 != headerFormula.item.calculate(sess, header)) {
            sess.addErrorLine(StringUtils.formatString(Messages.getMessage("EvalFormulaErr"), Messages.getMessage("FormulaField")));
            return false;
        }

        if (0 != messageFormula.item.calculate(sess, content)) {
            sess.addErrorLine(StringUtils.formatString(Messages.getMessage("EvalFormulaErr"), Messages.getMessage("FormulaField")));
            return false;
        }

        if (0 != imageFormula.item.calculate(sess, image)) {
            sess.addErrorLine(StringUtils.formatString(Messages.getMessage("EvalFormulaErr"), Messages.getMessage("FormulaField")));
            return false;
        }

        // Built in the same order as buttons, so dialog index i maps back to buttons.get(i).
        ArrayList<MessageDialog.ButtonInfo> buttArray = new ArrayList<>(3);
        for (ModalButton button : buttons) {
            if (0 != button.buttonFormula.item.calculate(sess)) {
                sess.addErrorLine(StringUtils.formatString(Messages.getMessage("EvalFormulaErr"), Messages.getMessage("FormulaField")));
                return false;
            }
            // The evaluated label text, not the raw formula, is what the dialog shows.
            buttArray.add(new MessageDialog.ButtonInfo(button.buttonFormula.item.getText(), button.selected, button.cancel));
        }

        // showPopup gets the image, message and header texts in that order and returns the pressed
        // button's index, or -1.
        int selected = sess.showPopup(new MessageDialog(image.page.text, content.page.text, header.page.text, buttArray));
        // A result of -1 routes to the first cancel button's connector, or to "" when there is
        // none.
        if (selected == -1)
            sess.clientState.token = getSelectedResult();
        else {
            // An index outside the list, or a button with no connector, throws. The error is
            // logged and the flow falls back to the item's next connector.
            try {
                ModalButton butt = buttons.get(selected);
                if (butt != null)
                    sess.clientState.token = butt.nextConnector.label;
            } catch (Exception ex) {
                Services.fileOptions.logError(1, "Error Occured in ModalDialog ", ex);
                sess.clientState.token = getNextName();
            }
        }
        
        return true;
    }

    @Override
    public boolean load(ClientSession sess, ArrayList<String> data) {

        // Keys match case-insensitively, and values are unquoted. Entries without a key or value
        // are skipped silently, so load always returns true.
        for (int ii=0; ii<data.size(); ii++) {
            String item = data.get(ii);
            int sep = item.indexOf(':');
            if (sep >= 1 && sep != item.length() - 1) {
                String param = item.substring(0,sep).toLowerCase();
                String value = item.substring(sep+1);
                if (param.equals("hdr"))
                    headerText = AppDefinition.unquote(value);
                else if (param.equals("msg"))
                    messageText = AppDefinition.unquote(value);
                else if (param.equals("img"))
                    imageSource = AppDefinition.unquote(value);
            }
        }

        return true;
    }

	@Override
	public boolean validate(ClientSession sess, ArrayList<String> data) {
        // Each validate call defines exactly one button. The defaults are an empty label, not
        // selected, not cancel and no connector.
        String buttonText = "";
        boolean isSelected = false;
        boolean isCancel = false;
        StringPair nextConnector = null;

        for (int ii=0; ii<data.size(); ii++) {
            String item = data.get(ii);
            int sep = item.indexOf(':');
            if (sep >= 1 && sep != item.length() - 1) {
                String param = item.substring(0,sep).toLowerCase();
                String value = item.substring(sep+1);
                if (param.equals("d"))
                    buttonText = AppDefinition.unquote(value);
                else if (param.equals("sel"))
                    isSelected = AppDefinition.parseYesNo(value, false);
                else if (param.equals("esc"))
                    isCancel = AppDefinition.parseYesNo(value, false);
                else if (param.equals("t"))
                    nextConnector = parseConnector(value, String.format("DLB_%d", ii));
            }
        }
        // The button is added even when no entry matched, so every validate call grows the list.
        addButton(buttonText, isSelected, isCancel, nextConnector);

		 return true;
	}
	
	@Override
	protected String getDetail() {
		 return messageFormatter.value;
	}

    private void addButton(String label, boolean selected, boolean cancel, StringPair nextConnector) {
        ModalButton button = new ModalButton(label, selected, cancel, nextConnector);
        buttons.add(button);
    }

    // Parse result 1 takes the item from the evaluation context, 0 means no error;
    // result type 1 is the string type.
    @Override
    public String render(AppDefinition app, String context, String location, int subroutine) {
        // Errors from all fields are appended to rslt, so one render reports every bad field. An
        // empty result means all checks passed.
        StringBuilder rslt = new StringBuilder();
        // offset and length are shared across every parse. Each error report reads the positions
        // left by the parse just before it.
        IntHolder offset = new IntHolder();
        IntHolder length = new IntHolder();
        int parseResult = FormulaParser.parseCore(app, headerText, null, headerFormula, offset, length);
        if (parseResult == 1) {
            headerFormula.item = app.evalContext.item;
        }
        else if (parseResult != 0) {
            AppDefinition.appendFormulaError(rslt, context, location, getTypeName(), getLabel(), 
                    Messages.getMessage("FormulaDialogBoxHeaderText"), parseResult, headerText, offset.value, length.value);
        }
        else {
            // A formula that parses cleanly is still rejected unless its result type is text.
            if (headerFormula.item.getResultType() != Value.TEXT) {
                String[] args = { Messages.getMessage("FormulaDialogBoxHeaderText"), Messages.getMessage("TypeString") };
                AppDefinition.appendValidationError(rslt, context, location, getTypeName(), getLabel(),
                        StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), args));
            }
        }

        parseResult = FormulaParser.parseCore(app, messageText, null, messageFormula, offset, length);
        // For the message text, result 1 takes the item from the evaluation context, and any other
        // nonzero result is reported as a formula error.
        if (parseResult == 1) {
            messageFormula.item = app.evalContext.item;
        }
        else if (parseResult != 0) {
            AppDefinition.appendFormulaError(rslt, context, location, getTypeName(), getLabel(), 
                    Messages.getMessage("FormulaDialogBoxMessageText"), parseResult, messageText, offset.value, length.value);
        }
        else {
            if (messageFormula.item.getResultType() != Value.TEXT) {
                String[] args = { Messages.getMessage("FormulaDialogBoxMessageText"), Messages.getMessage("TypeString") };
                AppDefinition.appendValidationError(rslt, context, location, getTypeName(), getLabel(),
                        StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), args));
            }
        }

        // The image source goes through the same parse, adopt-on-1 and text-type checks as the
        // header and message.
        parseResult = FormulaParser.parseCore(app, imageSource, null, imageFormula, offset, length);
        if (parseResult == 1) {
            imageFormula.item = app.evalContext.item;
        }
        else if (parseResult != 0) {
           AppDefinition.appendFormulaError(rslt, context, location, getTypeName(), getLabel(), 
                   Messages.getMessage("FormulaDialogBoxImageSource"), parseResult, imageSource, offset.value, length.value);
        }
        else {
            if (imageFormula.item.getResultType() != Value.TEXT) {
                String[] args = { Messages.getMessage("FormulaDialogBoxImageSource"), Messages.getMessage("TypeString") };
                AppDefinition.appendValidationError(rslt, context, location, getTypeName(), getLabel(),
                        StringUtils.format(Messages.getMessage(0, "ValidErr_FormulaResWrongType"), args));
            }
        }

        for(ModalButton button : buttons) {

            // Each button label is parsed into its own holder, so execute can evaluate every label
            // separately.
            parseResult = FormulaParser.parseCore(app, button.label, null, button.buttonFormula, offset, length);
            if (parseResult == 1) {
                button.buttonFormula.item = app.evalContext.item;
            }
            else if (parseResult != 0) {
                AppDefinition.appendFormulaError(rslt, context, location, getTypeName(), getLabel(),
                        Messages.getMessage("FormulaDialogBoxButtonText"), parseResult, button.label, offset.value, length.value); 
            }
            else {
                if (button.buttonFormula.item.getResultType() != Value.TEXT) {
                    String[] args = { Messages.getMessage("FormulaDialogBoxButtonText"), Messages.getMessage("TypeString") };
                    AppDefinition.appendValidationError(rslt, context, location, getTypeName(), getLabel(),
                            StringUtils.format(Messages.getMessage(0, "ValidErr_FormulaResWrongType"), args));
                }
            }
            String desc = getName();
            // The reference check runs once per button and passes "" for a button without a
            // connector. A dialog with no buttons checks no reference at all.
            AppDefinition.validateItemReference(app, rslt, context, location, getTypeName(), desc, button.nextConnector == null ? "" : button.nextConnector.label, Messages.getMessage("NextItem_Next"), subroutine);
        }
        return rslt.toString();
    }

	@Override
	public String getTypeName() {
		return "ModalDialog";
	}
}
