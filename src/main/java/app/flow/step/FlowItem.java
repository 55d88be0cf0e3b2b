package app.flow.step;

import android.util.Log;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import com.brinetia.mobileclient.appmain.AppMain;

import java.util.ArrayList;

/**
 * Covers all command elements that can appear in a flow.
 */
public abstract class FlowItem {
    private String itemId = "";  // Item label

    private String name = "";
    /**
     * Stays 0 until setOrder is called.
     */
    private int order;

    /**
     * Flag indicates if this element will be measured for user experience
     */
    protected boolean metricsEnabled = true;

    protected FlowItem(String itemId, String itemName) {
        this.itemId = itemId;
        this.name = itemName;
    }

    /**
     * We assume that the content is of the form
     * e~label, with further entries separated by ';'.
     */
    protected static StringPair parseConnector(String content, String connectorName) {
        // The result always carries connectorName and is never null. Only a pair whose code is
        // exactly "e" sets the label, and the last one wins: "e~A;e~B" gives "B". Other codes are
        // ignored, and a split failure is swallowed.
        StringPair result = new StringPair(connectorName);
        try {
            ArrayList<String> pairs = AppDefinition.splitFields(content, ';');
            for (int i = 0; i < pairs.size(); i++) {
                ArrayList<String> codeLabel = AppDefinition.splitFields(pairs.get(i), '~');
                if (codeLabel.size() == 2
                    && codeLabel.get(0).equals("e")) {
                    result.label = codeLabel.get(1);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    protected String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public String getLabel() {
        return itemId;
    }

    public String getDisplayLabel(ClientSession session, AppDefinition appDef) {
        final String emptyString = new String();

        // With no entry on the stack the bare label is returned. Otherwise the current entry id is
        // prefixed, with a leading "@" when a form or start wire exists. Entry "E1" and label "L7"
        // give "E1.L7" or "@E1.L7".
        if (session.entryStack.size() == 0) {
            return getLabel();
        }
        return (appDef.form == null) && (appDef.startWire == null)
            ? (session.clientState.text + "." + getLabel())
            : ("@" + session.clientState.text + "." + getLabel())
                   ;
    }

    public void setOrder(int value) {
        order = value;
    }

    /**
     * Show ID/detail during execution.  Append'l detail is contributed by the subclass.
     */
    public final String describeExecution() {
        // Subclasses may return null detail, which String.format prints as text. ID "X" then gives
        // "Executing ID [X];null".
        return String.format("Executing ID [%s];%s", itemId, getDetail());
    }

    public abstract String render(AppDefinition appDef, String context, String location, int subroutine);

    public abstract boolean execute(app.login.ClientSession session, AppDefinition appDef);

    public abstract boolean load(ClientSession session, ArrayList<String> parms);

    public abstract boolean validate(ClientSession session, ArrayList<String> fields);

    public abstract String getTypeName();

    protected abstract String getDetail();

    /**
     * Check whether or not we need to log metrics:
     * End user allow opt-in for metrics
     * Element filter is enabled
     * App admin option is AllOn, we log, OR
     * App admin option is Per Element, then we lookup inside the step
     */
    protected boolean shouldLogMetric(AppDefinition appDef) {

        // All conditions must hold to log: user opt-in, the element filter, and either AllOn or
        // ByElement with this element's flag set. Any other metric option never logs.
        boolean shouldLog = false;

        Log.d("shouldLogElementMetricInApp", "User opt in for metrics: " + !AppMain.appRepository.securityProfile.userOptOutPlatformMetrics);
        if (!AppMain.appRepository.securityProfile.userOptOutPlatformMetrics) {

            Log.d("shouldLogElementMetricInApp", "Element Filter is set to: " + AppMain.appRepository.securityProfile.platformMetricsLogElement);
            if (AppMain.appRepository.securityProfile.platformMetricsLogElement) {

                Log.d("shouldLogElementMetricInApp", "App Level platformMetricOption is set to: " + appDef.metricOption);
                if (appDef.metricOption == AppDefinition.PlatformMetricOption.PlatformMetricOption_AllOn) {
                    Log.d("shouldLogElementMetricInApp", "App Level platformMetricOption is set to AllOn, we log");
                    shouldLog = true;
                } else if (appDef.metricOption == AppDefinition.PlatformMetricOption.PlatformMetricOption_ByElement) {
                    Log.d("shouldLogElementMetricInApp", "After App Level platformMetricOption which is set to By Element and Element checkbox is: " + metricsEnabled);
                    if (metricsEnabled) {
                        shouldLog = true;
                    }
                }
            }
        }

        Log.d("shouldLogElementMetricInApp", "Should we log? " + shouldLog);
        return shouldLog;
    }

}
