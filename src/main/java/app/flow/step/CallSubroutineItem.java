/*
 * Flow step that enters a subroutine and then chooses its next step from a return code. load reads
 * the subroutine handle (subid) and the default next connector, and validate turns each rcl line
 * into a return-code branch. render reports configuration errors: a missing handle, a handle that
 * names no item or names an item that is not a SubroutineStep, a return code of Default or one
 * used more than once, and unresolved targets. execute pushes this step's label onto the client
 * state and makes the subroutine handle the token. selectBranch maps session.pendingSelection to a
 * branch target and falls back to the next connector.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.StringHolder;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class CallSubroutineItem extends FlowItem {
    /**
     * Default continuation used by selectBranch when no branch code matches; its label is the
     * target, and the target is empty when the connector is unset.
     */
    private StringPair nextConnector;
    private StringHolder description;
    /**
     * Return-code branches in the order validate read them; each pair's getValue() is the return
     * code and its label is the target item.
     */
    private ArrayList<StringPair> branches;
    /**
     * Handle of the subroutine item, empty until load sees subid; execute hands it to the client
     * state as the token.
     */
    private String subroutineName;

    public CallSubroutineItem(final String itemId, final String itemName) {
        super(itemId, itemName);
        this.description = new StringHolder();
        this.branches = new ArrayList<StringPair>();
        this.subroutineName = "";
    }

    private String getNextTarget() {
        return (this.nextConnector == null) ? "" : this.nextConnector.label;
    }

    @Override
    public String render(final AppDefinition appDef, final String context, final String location, final int subroutine) {
        final StringBuilder fileBuilder = new StringBuilder();
        if (StringUtils.isEmpty(this.subroutineName)) {
            AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), Messages.getString("ValidErr_SubIDMissing"));
        } else {
            final FlowItem item = appDef.items.findByHandle(this.subroutineName);
            if (item == null) {
                AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), StringUtils.formatString(Messages.getString("ValidErr_ItemDoesNotExist"), this.subroutineName));
            } else if (!(item instanceof SubroutineStep)) {
                final String[] args = {this.subroutineName, "Subroutine"};
                AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.getString("ValidErr_ItemNotOneItem"), args));
            }
        }
        // Tallies how often each return code occurs. For codes A, B, A the map ends as A=2, B=1,
        // so only A is reported as a duplicate, with count 2. HashMap iteration order decides the
        // order of these messages.
        final HashMap<String, Integer> counts = new HashMap<String, Integer>(this.branches.size());
        for (int i = 0; i < this.branches.size(); ++i) {
            final StringPair pair = this.branches.get(i);
            if (counts.containsKey(pair.getValue())) {
                final Integer count = counts.get(pair.getValue());
                counts.put(pair.getValue(), count + 1);
            } else {
                counts.put(pair.getValue(), new Integer(1));
            }
        }
        for (final Map.Entry<String, Integer> entry : counts.entrySet()) {
            // A code literally equal to Default is reported even if it appears only once. When the
            // NextItem_RetCode language string is absent, a stale-strings message is emitted
            // instead of the real one.
            if (entry.getKey().equals("Default")) {
                if (Messages.hasString(0, "NextItem_RetCode")) {
                    AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), StringUtils.formatString(Messages.getString("ValidErr_RetCodeValueIsDefault"), entry.getKey()));
                } else {
                    AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), StringUtils.formatString("Language strings are not current.  Missing string ID '{0}'.", "NextItem_RetCode"));
                }
            } else if (entry.getValue() > 1) {
                if (Messages.hasString(0, "NextItem_RetCode")) {
                    final String[] args = {entry.getKey(), String.valueOf(entry.getValue())};
                    AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.getString("ValidErr_RetCodeValueMultiRef"), args));
                } else {
                    AppDefinition.appendValidationError(fileBuilder, context, location, this.getTypeName(), this.getName(), StringUtils.formatString("Language strings are not current.  Missing string ID '{0}'.", "NextItem_RetCode"));
                }
            }
        }
        // The default next target is always checked. Branch targets are checked only when
        // NextItem_RetCode exists, because its text labels each branch with its return code.
        AppDefinition.validateItemReference(appDef, fileBuilder, context, location, this.getTypeName(), this.getName(), this.getNextTarget(), Messages.getString("NextItem_Next"), subroutine);
        if (Messages.hasString(0, "NextItem_RetCode")) {
            for (int j = 0; j < this.branches.size(); ++j) {
                final StringPair pair2 = this.branches.get(j);
                AppDefinition.validateItemReference(appDef, fileBuilder, context, location, this.getTypeName(), this.getName(), pair2.label, StringUtils.formatString(Messages.getString("NextItem_RetCode"), pair2.getValue()), subroutine);
            }
        }
        return fileBuilder.toString();
    }

    @Override
    public boolean validate(final ClientSession session, final ArrayList<String> lines) {
        ArrayList<String> branchParts = new ArrayList<String>();
        for (int i = 0; i < lines.size(); ++i) {
            final String line = lines.get(i);
            // 58 is ':'. A line counts only when the colon has at least one character before it
            // and one after it, so "rcl:" and ":x" are ignored.
            final int colonIndex = line.indexOf(58);
            if (colonIndex >= 1 && colonIndex != line.length() - 1) {
                final String property = line.substring(0, colonIndex).toLowerCase();
                final String value = line.substring(colonIndex + 1);
                if (property.equals("rcl")) {
                    try {
                        // A line whose fields cannot be split is logged on the session and
                        // skipped; the method still returns true.
                        branchParts = AppDefinition.splitFields(value, ';');
                    } catch (Exception ex) {
                        session.addErrorLine(ex.getMessage());
                        continue;
                    }
                    // Each rcl line yields at most one branch; a repeated n or t part overwrites
                    // the earlier one.
                    String returnCode = "";
                    String returnTarget = "";
                    for (int j = 0; j < branchParts.size(); ++j) {
                        final String branchPart = branchParts.get(j);
                        // 126 is '~'. The n~ part gives the code, passed through unquote, and the
                        // t~ part gives the target as written, so rcl:n~X;t~Step5 adds a branch
                        // from code X to target Step5.
                        final int branchIndex = branchPart.indexOf(126);
                        if (branchIndex >= 1 && branchIndex != branchPart.length() - 1) {
                            final String prop = branchPart.substring(0, branchIndex).toLowerCase();
                            final String branchValue = branchPart.substring(branchIndex + 1);
                            if (prop.equals("n")) {
                                returnCode = AppDefinition.unquote(branchValue);
                            } else if (prop.equals("t")) {
                                returnTarget = branchValue;
                            }
                        }
                    }
                    // A branch without a target is dropped. A branch with an empty return code is
                    // kept and can only match an empty pendingSelection.
                    if (!StringUtils.isEmpty(returnTarget)) {
                        branches.add(new StringPair(returnCode, null, returnTarget));
                    }
                }
            }
        }
        return true;
    }

    @Override
    public String getTypeName() {
        return "CallSubroutine";
    }

    @Override
    public String getDetail() {
        return this.description.value;
    }

    @Override
    public boolean load(final ClientSession session, final ArrayList<String> lines) {
        try {
            for (int i = 0; i < lines.size(); ++i) {
                final String line = lines.get(i);
                // Uses the same colon rule as validate. Property names are compared in lower case,
                // and the subid value is stored as written, without unquoting.
                final int colonIndex = line.indexOf(58);
                if (colonIndex < 1 || colonIndex == line.length() - 1) {
                    continue;
                }
                final String property = line.substring(0, colonIndex).toLowerCase();
                final String value = line.substring(colonIndex + 1);
                if (property.equals("subid")) {
                    this.subroutineName = value;
                } else {
                    if (!property.equals("next")) {
                        continue;
                    }
                    this.nextConnector = parseConnector(value, "NextConnector");
                }
            }
        } catch (Exception ex) {
            // Any failure while parsing adds the exception message and a LoadingItem2Param line
            // naming the type and label, and load returns false.
            session.addErrorLine(ex.getMessage());
            final String[] args = {this.getTypeName(), this.getLabel()};
            session.addErrorLine(StringUtils.format(Messages.lookupString(0, "LoadingItem2Param"), args));
            return false;
        }
        return true;
    }

    @Override
    public boolean execute(final ClientSession session, final AppDefinition appDef) {
        // Pushes this step's label onto the client state first, then replaces the token with the
        // subroutine handle.
        session.clientState.pushState(this.getLabel());
        session.clientState.token = this.subroutineName;
        return true;
    }

    /**
     * The first branch whose code equals session.pendingSelection wins. With no match, including a
     * null selection, the token becomes the next connector's target, which is empty if the
     * connector is unset. pendingSelection is cleared on both paths, so a selection is used once.
     */
    public void selectBranch(final ClientSession session) {
        for (int i = 0; i < this.branches.size(); ++i) {
            final StringPair pair = this.branches.get(i);
            if (pair.getValue().equals(session.pendingSelection)) {
                session.clientState.token = pair.label;
                session.pendingSelection = "";
                return;
            }
        }
        session.clientState.token = this.getNextTarget();
        session.pendingSelection = "";
    }
}
