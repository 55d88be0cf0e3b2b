/*
 * Starts a wire from a flow step. load reads the wid and orn parameters, and execute passes a
 * WireHandle built from wireId, orientation and wireTarget to session.launchWire, returning its
 * result. render produces an empty report, so this element adds no validation errors.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.form.controls.ControlEvent;
import app.login.ClientSession;
import app.util.IntHolder;

import java.util.ArrayList;
import java.util.HashMap;

public final class WireItem extends FlowItem {
    public static String loadKey = "Load";
    private String detail = "";
    private String wireId;
    /**
     * This default applies when no orn parameter is loaded, and parseOrientation maps it to 10.
     */
    private String orientation = "b";
    /**
     * Not assigned anywhere in this class, so callers must set it before execute for it to reach
     * the WireHandle.
     */
    public String wireTarget;
    /**
     * Created with loadKey, so every instance starts with a "Load" event.
     */
    public ControlEvent holder = new ControlEvent(loadKey);

    public WireItem(String itemId, String itemName) {
        super(itemId, itemName);
    }

    /**
     * Maps "l" to 0 and "p" to 1; every other value, "b" included, to 10.
     */
    public static int parseOrientation(String ori) {
        switch (ori) {
            case "l":
                return 0;
            case "p":
                return 1;
        }
        return 10;
    }

    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {
        StringBuilder report = new StringBuilder();
        final HashMap<String, String> errorMessages = new HashMap<String, String>();
        final IntHolder x = new IntHolder();
        final IntHolder y = new IntHolder();
        return report.toString();
    }

    @Override
    public String getDetail() {
        return detail;
    }

    public String getWireId() {
        return wireId;
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> parms) {
        for (int i = 0; i < parms.size(); i++) {
            String parm = parms.get(i);
            int colonPos = parm.indexOf(':');
            // Keys are matched case-sensitively, unlike the other items, which lowercase them. A
            // missing wid leaves wireId null, and the value keeps all text after the first colon.
            if (colonPos > -1) {
                final String key = parm.substring(0, colonPos);
                final String val = parm.substring(colonPos + 1);
                if (key.equals("wid")) {
                    wireId = val;
                } else if (key.equals("orn")) {
                    orientation = val;
                }
            }
        }

        return true;
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition appDef) {
        return session.launchWire(new WireHandle(wireId, orientation, wireTarget));
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> fields) {
        return true;
    }

    @Override
    public String getTypeName() {
        return "Wire";
    }
}
