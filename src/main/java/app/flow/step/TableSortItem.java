/*
 * Implements a flow step that sorts an open record set backed by a table item and can report the
 * time taken and the number of rows sorted as a metric. load() reads the data source handle, the
 * next connector and the metrics flag. render() checks that the handle names a TableItem in
 * appDef.items and validates the next connector. execute() looks up the record set, requires a
 * TableItem list object, an empty table id and an open set, sorts it and then sets the client
 * token. When metrics are on, its finally block writes a metric record on every exit, including
 * failures.
 */
package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.ObjectHolder;
import app.util.StringHolder;
import app.util.Stopwatch;
import app.util.StringUtils;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

/** Backing object for TableSort action step. */
public class TableSortItem extends FlowItem {

    /**
     * Data source handle. render() resolves it with appDef.items.findByHandle, and execute()
     * resolves it with RecordSet.lookupRecordSet.
     */
    private String dataSourceId;
    private StringPair nextLink;
    
    public TableSortItem(String itemId, String itemName) {
        super(itemId, itemName);
    }

    @Override
    public String getTypeName() {
        return "TableSort";
    }

    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {
        StringBuilder rcvr = new StringBuilder();

        if (StringUtils.isEmpty(dataSourceId)) {
            AppDefinition.appendValidationError(rcvr, context, location, this.getTypeName(), "",
                    Messages.getMessage("ValidErr_DataSourceNotDefined"));
        } else {
            FlowItem targetTask = appDef.items.findByHandle(dataSourceId);
            if (targetTask == null) {
                AppDefinition.appendValidationError(rcvr, context, location, this.getTypeName(), this.getName(),
                        Messages.getMessage("ValidErr_DataSourceUnrecognized"));
            } else {
                // The handle resolves to an item, but it must be a TableItem; any other item type
                // is reported as the wrong kind.
                if (!(targetTask instanceof TableItem)) {
                    String[] args = { dataSourceId, "Table" };
                    AppDefinition.appendValidationError(rcvr, context, location, this.getTypeName(), this.getName(), 
                            StringUtils.format(Messages.getMessage("ValidErr_ItemNotOneItem"), args));
                }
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
    public boolean load(ClientSession session, ArrayList<String> stepParams) {

        // Uses the same entry rules as other steps: entries with an empty key or empty value are
        // skipped, keys are lowercased and the value is everything after the first colon. There is
        // no catch, so the method returns true whenever it completes.
        for (int cursor = 0; cursor < stepParams.size(); cursor++) {
            String thisParam = stepParams.get(cursor);
            // check delimiter
            int pos = thisParam.indexOf(':');
            if (pos < 1 || pos == thisParam.length() - 1) {
                // bad - ignore
            } else {
                String key = thisParam.substring(0, pos).toLowerCase();
                String value = thisParam.substring(pos + 1);
                if (key.equals("ds")) {
                    dataSourceId = value;
                } else if (key.equals("next")) {
                    nextLink = FlowItem.parseConnector(value, "NextConnector");
                } else if (key.equals("met")) {
                    // Sets the inherited metricsEnabled flag, with true passed as parseYesNo's
                    // default.
                    metricsEnabled = AppDefinition.parseYesNo(value, true);
                }
            }
        }
        return true;
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition appDef) {
        
        // Computed once, so the stopwatch, the row count and the finally block all use the same
        // decision.
        boolean shouldLogMetric = shouldLogMetric(appDef);
        
        Stopwatch sw = new Stopwatch(shouldLogMetric);
        long rowsSorted = 0;

        try {
            ObjectHolder recordList = new ObjectHolder();
            StringHolder tableId = new StringHolder();

            // get RecordSet object
            RecordSet rcdSet = RecordSet.lookupRecordSet(session, dataSourceId, recordList, tableId);
            // lookupRecordSet also fills recordList and tableId as out-parameters, and the checks
            // below read both.
            if (rcdSet == null) {
                session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "InvalidRecSet"),
                        dataSourceId));
                return false;
            }

            if (!(recordList.value instanceof TableItem)) {
                session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "ItemNotATable"),
                        dataSourceId));
                return false;
            }

            // A non-empty table id is rejected with the same InvalidRecSet message that a failed
            // lookup uses.
            if (!StringUtils.isEmpty(tableId.value)) {
                session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "InvalidRecSet"),
                        dataSourceId));
                return false;
            }

            if (!rcdSet.isOpen()) {
                session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "RecordSetNotOpen"),
                        dataSourceId));
                return false;
            }

            RecordSet.ResultCode tResult;

            tResult = rcdSet.sort(session);
            // Only fileError aborts the step, with no error line added here; any other result code
            // counts as success.
            if (tResult == RecordSet.ResultCode.fileError) { return false; }

            if (shouldLogMetric) {
                // rowsSorted stays 0 unless metrics are logged, and it also stays 0 when a check
                // above returns early.
                rowsSorted = rcdSet.sortedCount;
            }

            session.clientState.token = getNextName();
            return true;
        } finally {
            // Because this runs on every return, a failed execution is still recorded. For
            // example, a set that is not open produces data1 "0" and the elapsed time as the
            // duration.
            if (shouldLogMetric) {
                long execTime = sw.elapsedMillis();
                Log.d("TableSort", "Exec time is " + execTime + "rowsSorted value is " + rowsSorted);
                String actionName = AppDefinition.unquote(getName());
                String data1 = String.valueOf(rowsSorted);
                String duration = String.valueOf(execTime);
                Metrics.writeAppItemRecord(ActionType.TableSort, actionName, null, data1, duration, null);
            }
        }
    }

    @Override
    public String getDetail() {
        // For ds "orders" this gives "Source Table ID [orders];". A missing handle is formatted as
        // "null".
        return String.format("Source Table ID [%s];", dataSourceId);
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> fields) {
        return true;
    }


}
