/*
 * Implements a flow step that checks a named form control through the session and then moves to
 * the next step. load() reads the target ("dtrfs"), the next connector ("next") and the header
 * flag ("rh"). render() looks up the target among the controls of the first FormItem in
 * appDef.items and validates the next connector. execute() passes the target and flag to
 * session.isPropertySet, fails with an error line when that returns false, and otherwise sets the
 * client token to the next label.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.StringUtils;

import java.util.ArrayList;

/** Action step that refreshes a target control */
public final class RefreshControlItem extends FlowItem {

    /** (DTRFS) explicit definition of refresh target - the form item(s) to refresh.*/
    private String refreshTarget;
    
    /** (NEXT) explicit definition of the step to go to next */
    private StringPair nextLink;
    
    /** text returned by getDetail() */
    private String emptyText = "";

    /**
     * Set from the "rh" parameter (parseYesNo with default false) and passed to
     * session.isPropertySet together with the target.
     */
    private boolean refreshHeaders = false;

    public RefreshControlItem(String itemId, String itemName) {
        super(itemId, itemName);
    }

    @Override
    public String getTypeName() {
        return "RefreshControl";
    }

    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {

        StringBuilder rcvr = new StringBuilder();

        // find section to check against 
        FlowItem tagetSectionStep = null;  
        // Only the first FormItem found is searched, so a control that exists only in a later
        // FormItem is reported as unrecognized.
        for (int ii = 0; ii < appDef.items.size(); ii++) {
            FlowItem ai = appDef.items.elementAt(ii);
            if (ai instanceof FormItem){
                tagetSectionStep = appDef.items.elementAt(ii);
                break;
            }
        }
        // When there is no FormItem at all, the same unrecognized-target error is reported.
        if (tagetSectionStep == null) {
            AppDefinition.appendValidationError(rcvr, context, location, this.getTypeName(), this.getName(),
                    Messages.getMessage("ValidErr_UnrecogTarget"));
        } else {
            FormItem section = (FormItem) tagetSectionStep;  
            if (section.findControl(refreshTarget) == null) {
                AppDefinition.appendValidationError(rcvr, context, location, this.getTypeName(), this.getName(),
                        Messages.getMessage("ValidErr_UnrecogTarget"));
            }
        }
        
        // next connector
        AppDefinition.validateItemReference(appDef, rcvr, context, location, this.getTypeName(), this.getName(),
                getNextName(), Messages.getMessage("NextItem_Next"), subroutine);

        return rcvr.toString();
    }
    
    private String getNextName() {
        if (nextLink == null) { return ""; }
        return nextLink.label;
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition appDef) {
        
        // A false result ends the step with an error line that names the target, and the client
        // token is left unchanged.
        if (!session.isPropertySet(refreshTarget, refreshHeaders)) {
            session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "RefreshingControl"),
                    refreshTarget));
            return false;
        }
        
        session.clientState.token = nextLink.label;
        return true;
    }

    @Override
    public String getDetail() {
        return emptyText;
    }
    
    @Override
    public boolean validate(ClientSession session, ArrayList<String> fields) {
        return true;
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> stepParams) {
        int cursor = 0;
        try {
            while (cursor < stepParams.size()) {
                String thisParam = stepParams.get(cursor);
                // check delimiter
                int pos = thisParam.indexOf(':'); 
                // An entry is skipped when it has no colon, starts with one (empty key) or ends
                // with one (empty value), so ":x" and "next:" are both ignored. Only the first
                // colon splits, so "dtrfs:a:b" gives the value "a:b". Keys are lowercased, so
                // "DTRFS" matches.
                if (pos < 1 || pos == thisParam.length() - 1) {
                    // The cursor advances in both branches; otherwise a bad entry would repeat
                    // forever.
                    cursor++;
                    // bad - ignore
                } else {
                    String key = thisParam.substring(0, pos).toLowerCase();
                    String value = thisParam.substring(pos + 1);
                    if (key.equals("dtrfs")) {
                        refreshTarget = value;
                    } else if (key.equals("next")) {
                        nextLink = FlowItem.parseConnector(value, "NextConnector");
                    } else if (key.equals("rh")) {
                        refreshHeaders = AppDefinition.parseYesNo(value, false);
                    }
                    cursor++;
                }
            }

        } catch (Exception ex) {
            session.addErrorLine(ex.getMessage());
            session.addErrorLine(StringUtils.format(Messages.getMessage(0, "LoadingItem2Param"), 
                    new String[] { getTypeName(), getLabel() }));
            return false;
        }

        return true;
    }

}
