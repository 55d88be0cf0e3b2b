/*
 * Flow step that prompts for a user ID as an electronic signature, stores it in a client-state
 * property and routes to a next or cancel target. load reads name:value lines into the variable
 * name, prompt text, connectors and metrics flag. render checks the target variable, parses the
 * prompt text into the formula holder and checks both connectors. execute evaluates that parsed
 * formula for the prompt, requests the signature through the session and sets the session token
 * from the result. When formula.item is null, execute uses the fixed "Enter User ID:" prompt
 * instead.
 */
package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.Stopwatch;
import app.util.StringUtils;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

public class ElectronicSignatureStep extends FlowItem {

    /**
     * Key under which execute stores the accepted value in clientState.properties; render requires
     * it to name a VariableItem whose dataType is 1, and reports any other type with the
     * not-string message.
     */
    private String userIdVar;

    private StringPair cancelConnector;
    private StringPair nextConnector;

    private String promptText; // Text that will be used when prompting the user for an electronic signature.
    /**
     * Returned by getDetail; execute rebuilds it at the start of each run, so it describes the
     * latest execution and is empty before the first.
     */
    private String statusText = "";
    /**
     * Receives the formula that render parses from promptText; execute evaluates formula.item only
     * when it is non-null.
     */
    private ItemHolder formula = new ItemHolder();

    public ElectronicSignatureStep(String itemId, String itemName) {
        super(itemId, itemName);
    }

    /**
     * Gives an empty label instead of null when no cb line was loaded, so validation and the token
     * never receive null.
     */
    private String cancelConnect() {

        if (cancelConnector == null)
            return "";

        return cancelConnector.label;
    }

    private String nextConnect() {

        if (nextConnector == null)
            return "";

        return nextConnector.label;
    }

    @Override
    public String getTypeName() {
        return "ElectronicSignature";
    }

    @Override
    public String getDetail() {
        return statusText;
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> loadLines) {

        String line;

        for (int index = 0; index < loadLines.size(); index++) {
            int x;

            String name;
            String value;

            line = loadLines.get(index);
            x = line.indexOf(':');

            if (x < 1)
                continue;

            if (x == line.length() - 1)
                continue;

            name = line.substring(0, x).toLowerCase();
            value = line.substring(x + 1);

            if (name.equals("lv"))
                userIdVar = value;

            else if (name.equals("p"))
                promptText = AppDefinition.unquote(value);

            else if (name.equals("next"))
                nextConnector = FlowItem.parseConnector(value, "NextConnector");

            else if (name.equals("cb"))
                cancelConnector = FlowItem.parseConnector(value, "CancelConnector");

            else if (name.equals("met"))
                metricsEnabled = AppDefinition.parseYesNo(value, true);

        }

        return true;
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> fields) {

        return true;
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition appDef) {

        boolean logMetrics = shouldLogMetric(appDef);
        Stopwatch stopwatch = new Stopwatch(logMetrics);
        try {
            statusText = StringUtils.format("Executing {0};{1} [{2}];Prompt [{3}];", getTypeName(), "User Target ID", userIdVar, promptText);

            session.signaturePrompt = "Enter User ID:";
            if (formula.item != null) {

                String formulaErrorMessage;

                // A nonzero result from calculate is treated as an evaluation failure.
                if (formula.item.calculate(session) != 0) {

                    formulaErrorMessage = StringUtils.formatString(Messages.getLocalizedText(0, "EvalFormulaErr"), Messages.getLocalizedText(0, "FormulaPrompt"));
                    session.addErrorLine(formulaErrorMessage);

                    return false;
                }
                session.signaturePrompt = formula.item.getText();
            }
            // Cleared before the request, so a value left by an earlier signature cannot be read
            // as this request's answer.
            session.signatureValue = "";
            session.requestSignature();

            statusText = statusText + StringUtils.formatString("Signature Input Variable [{0}]", session.signatureValue);

            if (session.signatureAccepted) {

                if (!StringUtils.isEmpty(session.signatureValue)) {

                    // If we successfully received the UserID, store it and continue to the Next destination.
                    session.clientState.properties.put(userIdVar, session.signatureValue);
                    session.clientState.token = nextConnect();
                }
                else {
                    // If this failed, we'll have to go to the Cancel destination.
                    session.clientState.token = cancelConnect();
                }
            }
            else {
                // If this failed, we'll have to go to the Cancel destination.
                session.clientState.token = cancelConnect();
            }
        }
        finally {
            if (logMetrics) {
                // The elapsedMillis reading is both logged and passed to Metrics as a string.
                long elapsedNanos = stopwatch.elapsedMillis();
                long execTime = elapsedNanos;
                Log.d("ElectronicSignature", "Exec time is " + execTime);

                Metrics.writeAppItemRecord(ActionType.ElectronicSignature, AppDefinition.unquote(getName()), null, null, String.valueOf(execTime), null);
            }
        }
        return true;
    }

    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {

        String errorMessage;
        IntHolder errorPos = new IntHolder();
        IntHolder errorLen = new IntHolder();
        StringBuilder rendered = new StringBuilder();
        int errorCode;
        FlowItem item;


        if (StringUtils.isEmpty(userIdVar)) {

            errorMessage = Messages.getText("ValidErr_UserIDVarNotExist");
            AppDefinition.appendValidationError(rendered, context, location, getTypeName(), getName(), errorMessage);
        }
        else {

            item = appDef.items.findByHandle(userIdVar);
            if (item == null) {

                errorMessage = Messages.getText("ValidErr_UserIDVarNotExist");
                AppDefinition.appendValidationError(rendered, context, location, getTypeName(), getName(), errorMessage);
            }
            else {

                if (!(item instanceof VariableItem)) {

                    errorMessage = StringUtils.format(Messages.getText("ValidErr_UserIDVarWrongItem"), VariableItem.getKind(), ParameterItem.getKind());
                    AppDefinition.appendValidationError(rendered, context, location, getTypeName(), getName(), errorMessage);
                }
                else {

                    if (((VariableItem) item).dataType != 1) {

                        errorMessage = Messages.getText("ValidErr_UserIDVarNotString");
                        AppDefinition.appendValidationError(rendered, context, location, getTypeName(), getName(), errorMessage);
                    }
                }
            }
        }

        if (!StringUtils.isEmpty(promptText)) {
            // parseCore stores the parsed formula in the formula holder and, on failure, fills
            // errorPos and errorLen for the error message. A nonzero errorCode means the parse
            // failed.
            errorCode = FormulaParser.parseCore(appDef, promptText, null, formula, errorPos, errorLen);
            if (errorCode != 0) {

                errorMessage = Messages.getText("FormulaPrompt");
                AppDefinition.appendFormulaError(rendered, context, location, getTypeName(), getName(), errorMessage, errorCode, promptText, errorPos.value, errorLen.value);
            }
            else if (formula.item.getResultType() != Value.TEXT) {

                String names[] = new String[2];
                names[0] = Messages.getText("FormulaPrompt");
                names[1] = Messages.getText("TypeString");
                errorMessage = StringUtils.format(Messages.getText("ValidErr_FormulaResWrongType"), names);
                AppDefinition.appendValidationError(rendered, context, location, getTypeName(), getName(), errorMessage);
            }
        }

        AppDefinition.validateItemReference(appDef, rendered, context, location, getTypeName(), getName(), nextConnect(), Messages.getText("NextItem_Next"), subroutine);
        AppDefinition.validateItemReference(appDef, rendered, context, location, getTypeName(), getName(), cancelConnect(), Messages.getText("NextItem_Cancel"), subroutine);

        return rendered.toString();
    }

}
