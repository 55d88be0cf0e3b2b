/*
 * Clears a referenced data object: load reads the data source handle and next connector, render
 * reports a missing or unknown data source and checks the next link, and execute asks the named
 * ObjectReferenceStep's mapper to refresh that handle before moving on. The data source must name
 * an ObjectReferenceStep whose load has built its reference mapper.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

public final class ObjectClearStep extends FlowItem {

    private StringPair nextLink;
    private String dataSource;

    public ObjectClearStep(String itemId, String itemName) {
        super(itemId, itemName);
    }

    private String getNextId() {
        // With no next connector loaded, the next id is "".
        return (this.nextLink == null) ? "" : this.nextLink.label;
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> params) {
        for(int lp = 0; lp < params.size(); lp++) {
            String entry = params.get(lp);
            int pos = entry.indexOf(':');
            // Any entry with no ':', a ':' first or a ':' last fails the whole load with a
            // BadParamFmt line naming that entry; fields set from earlier entries keep their
            // values.
            if(pos < 1 || pos == entry.length() - 1) {
                String message = StringUtils.formatString(Messages.getMessage("BadParamFmt"), entry);
                session.addErrorLine(message);
                return false;
            }
            // Prefixes are lower-cased with Locale.US, so matching does not depend on the device
            // locale.
            String mode = entry.substring(0, pos).toLowerCase(Locale.US);
            String value = entry.substring(pos + 1);
            if(mode.equals("ds")) {
                this.dataSource = value;
            } else if(mode.equals("next")) {
                this.nextLink = parseConnector(value, "NextConnector");
            }
        }
        return true;
    }

    @Override
    protected String getDetail() {
        return "ObjectClearObject ID :" + this.dataSource;
    }

    @Override
    public String getTypeName() {
        return "ObjectClear";
    }

    @Override
    public String render(AppDefinition app, String context, String location, int subroutine) {
        StringBuilder sb;
        sb = new StringBuilder();
        //validate dataSource
        if(StringUtils.isEmpty(this.dataSource)) {
            // An empty data source and an unknown handle are reported separately; the next link is
            // checked in either case.
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(),
                    Messages.getMessage("ValidErr_DataSourceNotDefined"));
        } else if (app.items.findByHandle(this.dataSource) == null) {
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(),
                    StringUtils.formatString(Messages.getMessage("ValidErr_ItemDoesNotExist"), this.dataSource));
        }

        //validate next status
        AppDefinition.validateItemReference(app, sb, context, location, this.getTypeName(), this.getName(), this.getNextId(),
                Messages.getMessage("NextItem_Next"), subroutine);

        return sb.toString();
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> params) {
        return true;
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition app) {
        // A missing item, or one that is not an ObjectReferenceStep, fails without a message.
        FlowItem item = app.items.findByHandle(this.dataSource);
        if (!(item instanceof ObjectReferenceStep)) {
            return false;
        }
        ObjectReferenceStep objReference = (ObjectReferenceStep) item;
        // The refresh receives the data source handle itself, and only then does the token move to
        // the next connector.
        objReference.reference.refreshField(session, dataSource);
        session.clientState.token = getNextId();
        return true;
    }

}
