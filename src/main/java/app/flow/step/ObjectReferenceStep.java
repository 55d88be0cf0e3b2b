/*
 * Holds a data-object reference inside a flow: load parses a field layout and next connector, then
 * builds an ItemDataMapper over that layout in the public reference field, which ObjectClearStep
 * uses to refresh the object. Executing the step only moves the token to the next connector, while
 * render reports an empty field layout and checks the next link.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;

import java.util.ArrayList;
import java.util.Locale;

public class ObjectReferenceStep extends FlowItem {

    private StringPair next;

    private ColumnSet dataField;

    /**
     * Set only at the end of a successful load; it stays null if load throws or never runs.
     */
    public ItemDataMapper reference = null;


    public ObjectReferenceStep(String itemId, String itemName) {
        super(itemId, itemName);
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition app) {
        session.clientState.token = getNextId();
        return true;
    }

    @Override
    protected String getDetail() {
        return "ObjectReferenceObject ID :" + this.getLabel();
    }

    @Override
    public String getTypeName() {
        return "ObjectReference";
    }

    protected String getNextId() {
        return (this.next == null) ? "" : this.next.label;
    }

    @Override
    public String render(AppDefinition app, String context, String location, int subroutine) {
        StringBuilder sb;
        sb = new StringBuilder();

        String keyName = Messages.getMessage("NextItem_Next");

        AppDefinition.validateItemReference(app, sb, context, location, this.getTypeName(), this.getName(), this.getNextId(),
                keyName, subroutine);

        // Relies on load having set dataField; after a successful load it is not null, because a
        // missing fld entry falls back to new ColumnSet(1).
        if (this.dataField.fields.isEmpty()) {
            keyName = Messages.getMessage("ValidErr_TargetDataSetNotDefined");
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(), keyName);
        }

        return sb.toString();
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> params) {
        int lp = 0;
        try {
            for(lp=0; lp<params.size(); lp++) {
                String entry = params.get(lp);
                int pos = entry.indexOf(':');
                // Entries with no ':' or that start with ':' are skipped. Any exception fails the
                // load without a message.
                if(pos == -1 || pos == 0)
                    continue;
                // Unlike in other loaders, an entry ending in ':' is still read here, with an
                // empty value.
                String mode = entry.substring(0, pos).toLowerCase(Locale.US);
                String value = entry.substring(pos + 1);
                if(mode.equals("fld")) {
                    this.dataField = ColumnSet.parseLayout(session, value);
                } else if(mode.equals("next")) {
                    this.next = parseConnector(value, "NextConnector");
                }
            }
        } catch(Exception ex) {
            return false;
        }
        // Runs after the loop, so dataField is set whenever load succeeds and the mapper below is
        // built over the final layout; with several fld entries the last one wins.
        if(this.dataField==null) this.dataField = new ColumnSet(1);

        reference = new ItemDataMapper(this.dataField);
        return true;
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> params) {
        return true;
    }
}
