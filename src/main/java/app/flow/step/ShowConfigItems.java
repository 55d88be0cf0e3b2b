/*
 * Routes the flow according to the value returned by session.getHostState(). A value of 0 makes
 * execute return false without setting a token, 1 selects the cancel connector, and any other
 * value selects the next connector. load reads the next, cancel and unsup connectors from
 * "key:value" parameters. render always checks the next and cancel targets, and checks the
 * unsupported target only when an unsup parameter was loaded.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ShowConfigItems extends FlowItem {

    private StringPair nextConnector;
    private StringPair cancelConnector;
    private StringPair unsupportedConnector;


    public ShowConfigItems(String itemId, String itemName) {
        super(itemId, itemName);
    }

    private String getCancelTarget() {
        return cancelConnector == null ? "" : cancelConnector.label;
    }

    private String getNextTarget() {
        return nextConnector == null ? "" : nextConnector.label;
    }

    private String getUnsupportedTarget() {
        return unsupportedConnector == null ? "" : unsupportedConnector.label;
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition appDef) {
        // The host state drives the branch. Example: 1 stores cancelConnector.label in the token,
        // while 2 or -5 fall to the default and store nextConnector.label.
        int option = session.getHostState();

        switch (option) {
            case 0:
                return false;
            case 1:
                session.clientState.token = cancelConnector.label;
                return true;
            default:
                session.clientState.token = nextConnector.label;
                return true;
        }
    }

    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {
        StringBuilder report = new StringBuilder();
        AppDefinition.validateItemReference(appDef, report, context, location, getTypeName(), getName(), getNextTarget(), Messages.getString("NextItem_Next"), subroutine);
        AppDefinition.validateItemReference(appDef, report, context, location, getTypeName(), getName(), getCancelTarget(), Messages.getString("NextItem_Cancel"), subroutine);
        if (unsupportedConnector != null) {
            AppDefinition.validateItemReference(appDef, report, context, location, getTypeName(), getName(), getUnsupportedTarget(), Messages.getString("NextItem_Unsupported"), subroutine);
        }
        return report.toString();
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> parms) {
        try {
            for (int i = 0; i < parms.size(); i++) {
                String parm = parms.get(i);

                int colonPos = parm.indexOf(':');
                // A colon at position 0 or at the end means an empty key or value, and such
                // parameters are skipped. Examples: ":x" and "next:" are ignored, while "next:e~A"
                // is parsed.
                if ((colonPos >= 1)
                    && (colonPos != parm.length() - 1)) {

                    // Lowercasing with Locale.US makes the key match the same way whatever the
                    // device locale is.
                    final String key = parm.substring(0, colonPos).toLowerCase(Locale.US);
                    final String val = parm.substring(colonPos + 1);

                    if (key.equals("next")) {
                        nextConnector = parseConnector(val, "NextConnector");
                    } else if (key.equals("cancel")) {
                        cancelConnector = parseConnector(val, "CancelConnector");
                    } else if (key.equals("unsup")) {
                        unsupportedConnector = parseConnector(val, "UnsupportedConnector");
                    }
                }
            }
        } catch (Exception e) {
            session.addErrorLine(e.getMessage());
            final String[] args = {getTypeName(), getLabel()};
            session.addErrorLine(StringUtils.format(Messages.getMessage(0, "LoadingItem2Param"), args));
            return false;
        }

        return true;
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> fields) {
        return true;
    }

    @Override
    public String getTypeName() {
        return "ShowConfigItems";
    }

    @Override
    protected String getDetail() {
        // describeExecution formats this value with %s, so its detail part reads "null".
        return null;
    }
}
