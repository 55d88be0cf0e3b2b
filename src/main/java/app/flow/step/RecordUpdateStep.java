/*
 * Flow step that updates the current record of a record set and then moves to the next target.
 * load reads the data source reference, the next connector and the metrics flag. render checks
 * that the reference's item part names a download, query or table item, and, when a field path
 * follows a period, that the path resolves in that item's columns. execute looks up the record set
 * at run time and refuses when the lookup fails, reports a name, finds the set closed or finds no
 * records. It then calls updateRecord and sets the token to the next target.
 */
package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.ObjectHolder;
import app.util.StateHolder;
import app.util.StringHolder;
import app.util.StringUtils;
import app.util.Stopwatch;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

public final class RecordUpdateStep extends FlowItem {

    /**
     * Read from the ds line: an item handle, optionally followed by a period and a field path. For
     * example, "Orders.Lines.Qty" splits at the first period into item "Orders" and path
     * "Lines.Qty" in render.
     */
    private String sourceId;
    private StringPair nextConnector;

    public RecordUpdateStep(String itemId, String itemName) {
        super(itemId, itemName);
    }

    private String nextTarget() {

        if (this.nextConnector == null)
            return "";

        return nextConnector.label;
    }

    @Override
    public String getTypeName() {
        return "RecordUpdate";
    }

    @Override
    public String getDetail() {

        String result;

        // String.format prints a null sourceId as "null", so the detail is still produced before
        // load sets it.
        result = String.format("Source ID [%s];", this.sourceId);

        return result;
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

            if (name.equals("ds"))
                sourceId = value;

            else if (name.equals("next")) {
                nextConnector = FlowItem.parseConnector(value, "NextConnector");
            } else if (name.equals("met")) {
                metricsEnabled = AppDefinition.parseYesNo(value, true);
            }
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
            ObjectHolder recordSetItem = new ObjectHolder();
            StringHolder recordSetName = new StringHolder();
            RecordSet recordSet;

            // The two holders are output arguments to the lookup; only recordSetName is read
            // afterwards.
            recordSet = RecordSet.lookupRecordSet(session, this.sourceId, recordSetItem, recordSetName);
            if (recordSet == null) {

                String errorMessage;

                errorMessage = StringUtils.formatString(Messages.getLocalizedText(0, "InvalidRecSet"), sourceId);
                session.addErrorLine(errorMessage);

                return false;
            }

            // A non-empty name from the lookup is treated as an invalid record set and reported
            // with the same message as a failed lookup.
            if (!StringUtils.isEmpty(recordSetName.value)) {

                String errorMessage;

                errorMessage = StringUtils.formatString(Messages.getLocalizedText(0, "InvalidRecSet"), sourceId);
                session.addErrorLine(errorMessage);

                return false;
            }

            if (!recordSet.isOpen()) {

                String errorMessage;

                errorMessage = StringUtils.formatString(Messages.getLocalizedText(0, "NoCurrentRecordToUpdate"), sourceId);
                session.addErrorLine(errorMessage);

                return false;
            }

            // An open set with a recordCount below 1 gets the same no-current-record message as a
            // closed set.
            if (recordSet.recordCount < 1) {

                String errorMessage;

                errorMessage = StringUtils.formatString(Messages.getLocalizedText(0, "NoCurrentRecordToUpdate"), sourceId);
                session.addErrorLine(errorMessage);

                return false;
            }

            // A false from updateRecord returns without adding an error line here and without
            // advancing the token.
            if (!recordSet.updateRecord(session))
                return false;

            session.clientState.token = nextTarget();
        } finally {
            if (logMetrics) {
                long elapsedNanos = stopwatch.elapsedMillis();
                long execTime = elapsedNanos;
                Log.d("RecordUpdate", "Exec time is " + execTime);

                Metrics.writeAppItemRecord(ActionType.RecordUpdate,  AppDefinition.unquote(getName()), null, null, String.valueOf(execTime),  null);
            }
        }

        return true;

    }

    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {

        StringBuilder rendered = new StringBuilder();

        if (StringUtils.isEmpty(this.sourceId)) {

            String errorMessage;

            errorMessage = Messages.getText("ValidErr_DataSourceNotDefined");
            AppDefinition.appendValidationError(rendered, context, location, getTypeName(), "", errorMessage);
        } else {
            FlowItem flowItem;
            ColumnSet columns;
            int periodIndex = this.sourceId.indexOf('.');

            String itemName = periodIndex == -1 ? this.sourceId : this.sourceId.substring(0, periodIndex);
            flowItem = appDef.items.findByHandle(itemName);
            if (flowItem == null) {

                String errorMessage;

                errorMessage = Messages.getText("ValidErr_DataSourceUnrecognized");
                AppDefinition.appendValidationError(rendered, context, location, getTypeName(), getName(), errorMessage);

                columns = null;
            } else if (flowItem instanceof DownloadCommand) {
                columns = ((DownloadCommand) flowItem).columns;
            } else if (flowItem instanceof QuerySource) {
                columns = ((QuerySource) flowItem).columns;
            } else if (flowItem instanceof TableItem) {
                columns = ((TableItem) flowItem).fieldList;
            } else {

                String errorMessage;

                errorMessage = Messages.getText("ValidErr_DataSourceNotDataSource");
                AppDefinition.appendValidationError(rendered, context, location, getTypeName(), getName(), errorMessage);

                columns = null;
            }

            // The path after the period must resolve in those columns. If the resolved field's
            // state is non-null and its type is not 3, the not-a-data-source message is added.
            if ((columns != null) && (periodIndex > -1)) {
                StateHolder field;

                field = new StateHolder();
                if (!columns.resolveFieldPath(sourceId.substring(periodIndex + 1), field)) {

                    String errorMessage;

                    errorMessage = Messages.getText("ValidErr_DataSourceUnrecognized");
                    AppDefinition.appendValidationError(rendered, context, location, getTypeName(), getName(), errorMessage);
                }

                if (field.state != null && field.state.type != 3) {

                    String errorMessage;

                    errorMessage = Messages.getText("ValidErr_DataSourceNotDataSource");
                    AppDefinition.appendValidationError(rendered, context, location, getTypeName(), getName(), errorMessage);
                }
            }
        }

        // Checked even when sourceId is missing, so a bad next target is reported together with
        // the data source errors.
        AppDefinition.validateItemReference(appDef, rendered, context, location, getTypeName(), getName(), nextTarget(), Messages.getText("NextItem_Next"), subroutine);
        return rendered.toString();
    }

}
