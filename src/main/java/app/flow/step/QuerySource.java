/*
 * Defines the FunctionCall flow item. load reads "key:value" lines into a column layout, a mapper
 * flag, a next connector and a metrics flag, and then builds an ItemDataMapper over the layout.
 * render checks the next reference against the application definition. execute passes the next
 * connector's label to the session's client state.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Function call data source ("fcall"): a record layout taken from "fld" whose record set the
 * engine opens for the subroutine, or, with "map" set, a data object built by its mapper.
 */
public final class QuerySource extends FlowItem {
    /**
     * Stays null when no "next" line is loaded, and getNextTarget then gives an empty label.
     */
    private StringPair next;
    public ColumnSet columns = null;
    public boolean useMapper = false;
    public ItemDataMapper dataMapper = null;

    public QuerySource(String itemId, String itemName) {
        super(itemId, itemName);
    }

    private String getNextTarget() {
        return this.next == null ? "" : this.next.label;
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int pos = line.indexOf(':');
            // Lines whose colon is missing, first or last are skipped, so an empty key or empty
            // value never reaches the branches below; keys are matched in lower case.
            if (pos >= 1 && pos != line.length() - 1) {
                String key = line.substring(0, pos).toLowerCase(Locale.US);
                String value = line.substring(pos + 1);
                if (key.equals("fld")) {
                    try {
                        this.columns = ColumnSet.parseLayout(session, value);
                    } catch (Exception e) {
                        this.columns = null;
                    }
                    // A layout that parseLayout rejects, by returning null or throwing, makes load
                    // return false at once, and later lines are not read.
                    if (this.columns == null) {
                        return false;
                    }
                } else if (key.equals("map")) {
                    this.useMapper = AppDefinition.parseYesNo(value, false);
                } else if (key.equals("next")) {
                    this.next = parseConnector(value, "NextConnector");
                } else if (key.equals("met")) {
                    this.metricsEnabled = AppDefinition.parseYesNo(value, true);
                }
            }
        }
        // Without a "fld" line the layout is empty with base offset 1, so the data mapper is
        // always built over a non-null layout.
        if (this.columns == null) {
            this.columns = new ColumnSet(1);
        }
        this.dataMapper = new ItemDataMapper(this.columns);
        return true;
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> lines) {
        return true;
    }

    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {
        StringBuilder sb = new StringBuilder();
        AppDefinition.validateItemReference(appDef, sb, context, location, getTypeName(), getName(), getNextTarget(), app.marker.Messages.getMessage("NextItem_Next"), subroutine);
        return sb.toString();
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition appDef) {
        // Stores the next connector's label, or an empty string, as the session token and always
        // reports success.
        session.clientState.token = getNextTarget();
        return true;
    }

    @Override
    public String getTypeName() {
        return "FunctionCall";
    }

    @Override
    protected String getDetail() {
        return "";
    }
}
