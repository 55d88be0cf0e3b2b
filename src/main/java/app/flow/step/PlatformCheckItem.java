/*
 * Sends the flow down one of two connectors depending on whether the device platform appears in a
 * configured list. load reads "key:value" parameters: plt gives a ';'-separated list of platform
 * codes, and true and false give connectors through parseConnector. execute compares each code
 * with the session's platform id and stores the matching connector label in clientState.token.
 * render checks that both targets name valid items. load has to run before execute, because
 * execute reads only the list and connectors that load fills.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;

import java.util.ArrayList;

/**
 * Routes to the true connector when the device platform is in the
 * configured list, otherwise to the false connector.
 */
public final class PlatformCheckItem extends FlowItem {

    private String detail = "";

    private StringPair trueConnector;
    private StringPair falseConnector;

    /**
     * A list of platform codes that this element detects.
     */
    private ArrayList<String> platforms = new ArrayList<String>();

    public PlatformCheckItem(String itemId, String itemName) {
        super(itemId, itemName);
    }

    /**
     * A connector that was never loaded yields an empty target, which render and execute use as
     * is.
     */
    private String getFalseTarget() {
        return falseConnector == null ? "" : falseConnector.label;
    }

    private String getTrueTarget() {
        return trueConnector == null ? "" : trueConnector.label;
    }

    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {
        StringBuilder report = new StringBuilder();
        AppDefinition.validateItemReference(appDef, report, context, location, getTypeName(), getName(), getTrueTarget(), Messages.getString("NextItem_True"), subroutine);
        AppDefinition.validateItemReference(appDef, report, context, location, getTypeName(), getName(), getFalseTarget(), Messages.getString("NextItem_False"), subroutine);
        return report.toString();
    }

    @Override
    public String getDetail() {
        return detail;
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> parms) {
        ArrayList<String> tokens = null;

        for (int i = 0; i < parms.size(); i++) {
            String parm = parms.get(i);

            int colonPos = parm.indexOf(':');

            // Parameters without a colon are skipped. The value keeps everything after the first
            // colon, so "plt:a:b" yields "a:b".
            if (colonPos > -1) {
                String key = parm.substring(0, colonPos);
                String val = parm.substring(colonPos + 1);

                // Keys are lowercased before comparison, so "PLT", "True" and "FALSE" match as
                // well.
                if (key.toLowerCase().equals("plt")) {
                    try {
                        tokens = AppDefinition.splitFields(val, ';');
                    } catch (Exception e1) {
                    }
                    final int numTokens = tokens.size();
                    // Each code is unquoted before storing. A second plt parameter appends to the
                    // same list rather than replacing it.
                    for (int j = 0; j < numTokens; j++) {
                        platforms.add(AppDefinition.unquote(tokens.get(j)));
                    }
                } else if (key.toLowerCase().equals("true")) {
                    trueConnector = parseConnector(val, "TrueConnector");
                } else if (key.toLowerCase().equals("false")) {
                    falseConnector = parseConnector(val, "FalseConnector");
                }
            }
        }
        return true;
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition appDef) {

        // Linear search in which index ends at -1 when no code matches. Example: with platforms
        // ["ios", "android"] and a platform id of "Android", index stops at 1 and the true target
        // is chosen. With an empty list, index becomes -1 at once, so the false target is chosen.
        int index = 0;
        final int size = platforms.size();
        while (true) {
            if (index >= size) {
                // Platform not found
                index = -1;
                break;
            }
            // Both sides are uppercased, which makes the comparison case-insensitive.
            if (platforms.get(index).toUpperCase().equals(session.configStore.getPlatformId().toUpperCase())) {
                break;
            }
            index++;
        }
        if (index == -1) {
            session.clientState.token = getFalseTarget();
        } else {
            session.clientState.token = getTrueTarget();
        }

        return true;

    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> fields) {
        return true;
    }

    @Override
    public String getTypeName() {
        return "PlatformCheck";
    }
}
