/*
 * Loads a line-based application definition into flow items, checks it, and runs it against a
 * shared ClientSession. runApplication drives this: it takes a definition from ResponseCache or
 * builds one through loadApplication, parseApplication and createItem, rejects it when validate
 * returns text, seeds a new ClientState through executeItems, binds parameters and hands control
 * to executeLoop, which runs items by the token held in that state. When an item sets appRef,
 * runApplication pushes a state, loads that subapplication and, once it ends, copies by-reference
 * parameters back and resumes the caller. Session flags, the state stack, item queues and record
 * sets are shared with the items and with other threads.
 */
package app.engine;

import android.util.Log;

import app.device.CryptoHelper;
import app.flow.step.AboutBoxItem;
import app.flow.step.AddEmailAttachmentItem;
import app.flow.step.AddToObjectItem;
import app.flow.step.FileLocation;
import app.flow.step.AssignmentCommand;
import app.flow.step.AudioOutputItem;
import app.flow.step.BusinessRuleAction;
import app.flow.step.BusinessRuleDecisionTableAction;
import app.flow.step.CallBusinessRuleItem;
import app.flow.step.CallFormStep;
import app.flow.step.CallSubappItem;
import app.flow.step.CallSubroutineItem;
import app.flow.step.CallWireItem;
import app.flow.step.CaptureImageItem;
import app.flow.step.CommentStatement;
import app.flow.step.ConditionalStep;
import app.flow.step.CustomApiItem;
import app.flow.step.DeleteFileStep;
import app.flow.step.DevicePrintingStep;
import app.flow.step.DisconnectStep;
import app.flow.step.DownloadCommand;
import app.flow.step.ElectronicSignatureStep;
import app.flow.step.EmailConnector;
import app.flow.step.ExitApplicationItem;
import app.flow.step.ExitFormItem;
import app.flow.step.ExitSubscriptAction;
import app.flow.step.ExportCsvStep;
import app.flow.step.ExitSubroutineStep;
import app.flow.step.ExternalAppItem;
import app.flow.step.FlowItem;
import app.flow.step.FormItem;
import app.flow.step.GetFileItem;
import app.flow.step.GetRepositoryFileStep;
import app.flow.step.ImportFromCsvActivity;
import app.flow.step.IndexedAssignmentCommand;
import app.flow.step.InputFieldItem;
import app.flow.step.IsConnectedStep;
import app.flow.step.ItemBase;
import app.flow.step.ItemDataMapper;
import app.flow.step.LocationCaptureStep;
import app.flow.step.LogMetricItem;
import app.flow.step.MarkNotificationItem;
import app.flow.step.MenuCommand;
import app.flow.step.ModalDialogItem;
import app.flow.step.MoveFileAction;
import app.flow.step.ObjectClearStep;
import app.flow.step.ObjectReferenceStep;
import app.flow.step.ObjectToStringItem;
import app.flow.step.ObjectToTableAction;
import app.flow.step.OpenFileItem;
import app.flow.step.ParameterItem;
import app.flow.step.PlatformCheckItem;
import app.flow.step.QuerySource;
import app.flow.step.QueueClearItem;
import app.flow.step.QueueMoveStep;
import app.flow.step.QueueOutputItem;
import app.flow.step.QueueTransmitStep;
import app.flow.step.RecordCountStep;
import app.flow.step.RecordListStep;
import app.flow.step.RecordMarkStep;
import app.flow.step.RecordNextStep;
import app.flow.step.RecordSeek;
import app.flow.step.RecordSet;
import app.flow.step.RecordUpdateStep;
import app.flow.step.RefreshControlItem;
import app.flow.step.ReplicateLocalDbCommand;
import app.flow.step.ScreenItem;
import app.flow.step.SelectStep;
import app.flow.step.SendFileItem;
import app.flow.step.SendNotificationItem;
import app.flow.step.SendSignatureItem;
import app.flow.step.ShellCommandItem;
import app.flow.step.ShowConfigItems;
import app.flow.step.ShowHelpUrlItem;
import app.flow.step.SignatureTarget;
import app.flow.step.SqlStatement;
import app.flow.step.StartActivityItem;
import app.flow.step.StartStep;
import app.flow.step.StopActivity;
import app.flow.step.SubroutineStep;
import app.flow.step.TableBuildFormula;
import app.flow.step.TableClearStep;
import app.flow.step.TableFromList;
import app.flow.step.TableRecordAddItem;
import app.flow.step.TableSortItem;
import app.flow.step.TableItem;
import app.flow.step.UpdateServerTableAction;
import app.flow.step.VariableItem;
import app.flow.step.WireItem;
import app.flow.step.WriteSignatureItem;
import app.form.controls.CompositeControl;
import app.form.controls.ControlEvent;
import app.form.controls.FormTabContainer;
import app.formula.FormulaError;
import app.formula.FormulaLiteral;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.login.ClientState;
import app.login.ProfileItem;
import app.marker.Messages;
import app.cache.list.SessionTracer;
import app.util.Counter;
import app.util.FileMode;
import app.util.FlagBox;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.Services;
import app.util.StringHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One loaded application: its items in file order, with ParameterItems kept at the front, plus
 * direct references to the form, wire and rule items that createItem or validate pick out. An
 * instance is stored in ResponseCache after its first successful preprocessing and reused on later
 * runs with the same key, so fields such as form, set while validating, stay with it.
 */
public class AppDefinition {
    /**
     * Unquoted value of the header's "over" field. validate requires it to parse with the counter
     * reporting exactly one; runApplication evaluates it only for the outermost app, logs the
     * result through addErrorLine after the app prefix, and aborts the run if calculate returns
     * non-zero.
     */
    public String overrideFormula;
    /**
     * Set from the header's key field by parseApplication and, for the outermost app, overwritten
     * with the appKey passed to loadApplication. executeItems shows the part before the first '+'
     * as the state text.
     */
    private String key;
    private String name;
    private String description;
    /**
     * From the header's custid field. runApplication refuses the run unless the user's client id
     * is "1" or equals this value, and copies it to clientSession.appCustomerId on a cache hit.
     */
    private String customerId;
    /**
     * Item id from the header's "start" field; runApplication stores it in clientState.token so
     * executeLoop begins there.
     */
    public String startItemId;
    public ItemHolder evalContext = new ItemHolder();
    /**
     * Set by createItem for a form line (a later id containing "form_av" reuses it in design mode)
     * or by validate when there is no start item. executeLoop runs its Unload handler and calls
     * hostClose when it is non-null, and registerItem accepts duplicate ids only while it is in
     * design mode.
     */
    public FormItem form = null;
    /**
     * Last wire item created, or the single wire chosen by validate; loadApplication uses it to
     * mark a Wire_Load subroutine as the wire's load target.
     */
    public WireItem startWire = null;
    /**
     * Set for a rule line; when non-null after the main scan, loadApplication reads and loads the
     * extra decision-table rows for this app.
     */
    public BusinessRuleAction decisionTable = null;
    public BusinessRuleDecisionTableAction decisionTableAction = null;
    /**
     * How platform metrics are handled, set from the header's pmoptions field; a nested app copies
     * it from the session's current definition instead.
     */
    public PlatformMetricOption metricOption;

    /**
     * The three metric modes; parseApplication maps "All_On", "All_Off" and "By_Element" to them
     * and treats any other pmoptions value as AllOn.
     */
    public enum PlatformMetricOption {
        PlatformMetricOption_ByElement,
        PlatformMetricOption_AllOn,
        PlatformMetricOption_AllOff
    }

    /**
     * Lookup is by handle (item label). Position matters: addParameter keeps ParameterItems first,
     * and validate numbers every item by how many SubroutineSteps precede it.
     */
    public PageList items = new PageList();

    /**
     * Seeds evalContext by parsing a constant text formula in this definition's context, and
     * starts with per-element metrics until a pmoptions field says otherwise.
     */
    public AppDefinition() {
        FormulaParser.parse(this, "\"\"", null, evalContext);
        metricOption = PlatformMetricOption.PlatformMetricOption_ByElement;
    }

    /**
     * Returns the default unless the first character contradicts it, case-insensitively: a default
     * of true turns false on 'n', a default of false turns true on 'y'. So parseYesNo("No", true)
     * is false, parseYesNo("maybe", true) stays true, and empty text returns the default. A null
     * text throws at length().
     */
    public static boolean parseYesNo(String text, boolean value) {
        if (text.length() > 0) {
            char lowerCase = Character.toLowerCase(text.charAt(0));
            if (value && lowerCase == 'n') {
                value = false;
            } else if (!value && lowerCase == 'y') {
                value = true;
            }
        }
        return value;
    }

    /**
     * Wraps text in double quotes for use as a formula literal, escaping each quote and backslash
     * with a backslash, so the text a"b\ becomes "a\"b\\". Null or empty text gives a bare pair of
     * quotes. unquote reverses the quote and backslash escapes.
     */
    public static String quoteString(String text) {
        if (StringUtils.isEmpty(text)) {
            return "\"\"";
        }
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append("\"");
        for (int i = 0; i < text.length(); i++) {
            char charAt = text.charAt(i);
            if (charAt == '\n') {
                sb.append("");
            } else if (charAt != '\r') {
                if (charAt == '\"') {
                    sb.append("\\\"");
                } else if (charAt == '\\') {
                    sb.append("\\\\");
                } else {
                    sb.append(text.charAt(i));
                }
            } else {
                sb.append("");
            }
        }
        sb.append("\"");
        return sb.toString();
    }

    /**
     * Stops the running app from any thread: sets exitAll and stopped, drops currentApp, then
     * notifies the itemQueues monitor so an executeLoop parked in its ten-second wait wakes and
     * sees stopped. notify must be called while holding that monitor, hence the synchronized
     * block. runApplication clears both flags on its next launch.
     */
    public static void signalStop() {
        ClientSession clientSession = AppMain.appRepository;
        clientSession.exitAll = true;
        clientSession.stopped = true;
        clientSession.currentApp = null;
        synchronized (clientSession.itemQueues) {
            AppMain.appRepository.itemQueues.notify();
        }
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Logs the new value at level 2 before storing it; parseApplication calls this only when the
     * desc formula evaluates to text.
     */
    public void setDescription(String description) {
        Services.fileOptions.logError(2, String.format("Setting applicatiion Description as %s", description), null);
        this.description = description;
    }

    /**
     * parseApplication calls this only for a key without '+', so for a compound key the name is
     * not set here.
     */
    public void setName(String name) {
        Services.fileOptions.logError(2, String.format("Setting applicatiion Name as %s", name), null);
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Runs this app's items until the session stops or clientState.connected becomes true. Each
     * pass runs the item whose id is in clientState.token, so whatever the item leaves in token
     * decides the next pass. While clientState.done is set, the next event is taken from the top
     * item queue instead. Returns true when it stops, pauses, hands off to a subapplication
     * through appRef, or finishes; false after a missing or failing item or an exception, each of
     * which also ends the host update and adds error lines.
     */
    private boolean executeLoop(ClientSession clientSession) {
        // Published first so items, and loadApplication when it reads metricOption for a nested
        // app, see the definition that is running.
        clientSession.appDefinition = this;
        FlowItem flowItem = null;
        try {
            while (!clientSession.stopped && !clientSession.clientState.connected) {
                if (clientSession.clientState.done) {
                    // Called on every idle pass, including passes that only find an empty queue.
                    clientSession.hostBeginUpdate();
                    synchronized (clientSession.itemQueues) {
                        // With no queue at all the loop goes straight back to the top without
                        // waiting.
                        int size = clientSession.itemQueues.size();
                        if (size == 0) {
                            continue;
                        }
                        // Only the last queue in itemQueues is read here.
                        ConcurrentLinkedQueue<ProfileItem> queue = clientSession.itemQueues.elementAt(size - 1);
                        if (queue.size() == 0) {
                            // Unlocks the form stack and waits on the monitor for up to 10
                            // seconds; the notify in signalStop ends the wait early. With
                            // waitOnEvents off the loop retries at once.
                            if (clientSession.waitOnEvents) {
                                try {
                                    setScreenLoading(true);
                                    clientSession.itemQueues.wait(10000L);
                                } catch (InterruptedException e) {
                                    // An interrupt is treated as a stop, so the loop condition
                                    // ends the run.
                                    clientSession.stopped = true;
                                }
                            }
                            continue;
                        }
                        // Takes the event; its value and title are only logged, and its key
                        // becomes the token of the handler to run.
                        clientSession.clientState.currentPage = queue.poll();
                        String eventText = clientSession.clientState.currentPage.getValue() + " for " + clientSession.clientState.currentPage.getTitle();
                        Services.fileOptions.logError(2, "Going to execute Event " + eventText + " ", null);
                        clientSession.clientState.token = clientSession.clientState.currentPage.getKey();
                        flowItem = this.items.findByHandle(clientSession.clientState.token);
                        // An event whose handler id is not an item of this app is dropped and the
                        // token cleared, so the loop keeps waiting rather than failing.
                        if (flowItem == null) {
                            clientSession.clientState.token = "";
                            continue;
                        }
                        // Cleared only once a runnable handler is found, so the following passes
                        // run its chain instead of reading the queue.
                        clientSession.clientState.done = false;
                    }
                }
                // A stop or pause seen here returns true at once with the token unchanged,
                // skipping the form close done on the normal exit path.
                if (clientSession.stopped || clientSession.paused) {
                    clientSession.hostEndUpdate();
                    return true;
                }
                ClientState entry = clientSession.clientState;
                // label keeps the id of the item about to run.
                entry.label = entry.token;
                flowItem = this.items.findByHandle(clientSession.clientState.token);
                // Reached when the start id or the token left by the previous item names no item;
                // loadState 0 marks the load as ended.
                if (flowItem == null) {
                    clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "Attempt to run non-existent item ID %s.", clientSession.clientState.token);
                    clientSession.addErrorLine(StringUtils.formatString(Messages.get("AttemptToRunNonExistItem"), clientSession.clientState.token));
                    clientSession.loadState = 0;
                    clientSession.hostEndUpdate();
                    return false;
                }
                clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "Before executing %s '%s'.", flowItem.getTypeName(), flowItem.getLabel());
                // The form stack stays locked while an item runs and is unlocked again whenever
                // the loop waits, fails or ends.
                setScreenLoading(false);
                // A false return from execute ends the app: the current app is cleared and an
                // error naming the item's type and label is added.
                if (!flowItem.execute(clientSession, this)) {
                    clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "Executing %s '%s' failed.", flowItem.getTypeName(), flowItem.getLabel());
                    clientSession.addErrorLine(StringUtils.format(Messages.get("ExecItemFailed"), flowItem.getTypeName(), flowItem.getLabel()));
                    clientSession.loadState = 0;
                    clientSession.hostEndUpdate();
                    clientSession.currentApp = null;
                    setScreenLoading(true);
                    return false;
                }
                clientSession.tracer.traceIf(SessionTracer.TraceCategory.Application, flowItem.describeExecution());
                // A non-empty appRef means the item asked for a subapplication; control returns to
                // runApplication, which loads it and later re-enters this loop with the caller's
                // state.
                if (!StringUtils.isEmpty(clientSession.appRef)) {
                    setScreenLoading(false);
                    return true;
                }
                ClientState clientState = clientSession.clientState;
                // Runs the form's Unload handler once when form.select("Unload") is true:
                // connected is reset so the loop goes on, unloadHandled prevents a second round,
                // and the token becomes the form label plus "_Unload". For a form labelled Main
                // the next item run is Main_Unload.
                if (clientState.connected && !clientState.unloadHandled) {
                    FormItem formItem = this.form;
                    if (formItem != null && formItem.select("Unload")) {
                        ClientState unloadEntry = clientSession.clientState;
                        unloadEntry.connected = false;
                        unloadEntry.unloadHandled = true;
                        unloadEntry.token = this.form.getLabel() + "_Unload";
                    }
                }
                // An empty token means the current chain ran out.
                if (StringUtils.isEmpty(clientSession.clientState.token)) {
                    // resume the subroutine call that is waiting for its callee to finish
                    String returnId = clientSession.clientState.popState();
                    // popState yields an empty id when no call is pending; otherwise the id must
                    // name a CallSubroutineItem, since the lookup result is cast to that type
                    // before its branch is selected.
                    if (!StringUtils.isEmpty(returnId)) {
                        ((CallSubroutineItem) this.items.findByHandle(returnId)).selectBranch(clientSession);
                    }
                }
            }
            // Normal exit once stopped or connected; a form-based app also closes its host view.
            setScreenLoading(true);
            if (this.form != null) {
                clientSession.hostClose();
            }
            return true;
        } catch (Exception e) {
            clientSession.addErrorLine(Messages.lookup(0, "") + e.getMessage());
            clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "Exception thrown: %s. Executing item: %s [%s]", e.getMessage(),
                    flowItem != null ? flowItem.getTypeName() : "", flowItem != null ? flowItem.getLabel() : "");
            clientSession.paused = false;
            if (flowItem != null) {
                clientSession.addErrorLine(StringUtils.format(Messages.get("ExecAppItem"), flowItem.getTypeName(), flowItem.getLabel()));
            }
            clientSession.hostEndUpdate();
            setScreenLoading(true);
            return false;
        }
    }

    /**
     * Linear search by label returning the first matching index or -1; addItem uses it for its
     * duplicate check.
     */
    public int indexOfItem(String id) {
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            if (this.items.elementAt(i).getLabel().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Strips surrounding double quotes and resolves backslash escapes: \r and \n become carriage
     * return and line feed, and any other escaped character stands for itself. So "a\"b" becomes
     * a"b. Text that does not both start and end with a quote is returned as is; null or empty
     * text gives empty text.
     */
    public static String unquote(String text) {
        int last;
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        int length = text.length();
        if (text.charAt(0) == '\"' && text.charAt(length - 1) == '\"') {
            // Without any backslash the inner text is returned directly.
            if (text.indexOf(92) < 0) {
                return text.substring(1, length - 1);
            }
            char[] chars = text.toCharArray();
            StringBuilder sb = new StringBuilder(length);
            int pos = 1;
            while (true) {
                last = length - 1;
                if (pos >= last) {
                    break;
                } else if (chars[pos] != '\\') {
                    sb.append(chars[pos]);
                    pos++;
                } else if (pos == last) {
                    sb.append(chars[pos]);
                    pos++;
                } else {
                    // The character after a backslash is consumed together with it, so an escaped
                    // quote is kept as a character and the loop moves on two places.
                    int next = pos + 1;
                    if (chars[next] == 'r') {
                        sb.append('\r');
                    } else if (chars[next] == 'n') {
                        sb.append('\n');
                    } else {
                        sb.append(chars[next]);
                    }
                    pos = next + 1;
                }
            }
            return sb.toString();
        }
        return text;
    }

    /**
     * Inserts without the duplicate check that addItem makes; addParameter uses it to keep
     * parameters ahead of other items.
     */
    public void insertItem(int index, FlowItem flowItem) {
        this.items.insertElementAt(flowItem, index);
    }

    /**
     * Throws on a duplicate label; addParameter swallows that exception.
     */
    public void addItem(FlowItem flowItem) throws Exception {
        if (indexOfItem(flowItem.getLabel()) >= 0) {
            throw new Exception("Cannot add an item with a duplicate id.");
        }
        this.items.addElement(flowItem);
    }

    /**
     * Membership by handle, used by registerItem.
     */
    private static boolean containsId(PageList pageList, String id) {
        return pageList.indexOfHandle(id) >= 0;
    }

    /**
     * Every item built while loading passes through here. An item without id is refused; a
     * duplicate id throws unless the form is in design mode, in which case the item is returned
     * but not added. After each add the new item count is recorded in ResponseCache under the
     * cache key.
     */
    private FlowItem registerItem(FlowItem flowItem, String cacheKey) throws Exception {
        if (StringUtils.isEmpty(flowItem.getLabel())) {
            throw new Exception("Item id is required.");
        }
        if (containsId(this.items, flowItem.getLabel())) {
            FormItem formItem = this.form;
            if (formItem == null || !formItem.isDesignMode()) {
                throw new Exception(String.format("ID [%s] already exists.", flowItem.getLabel()));
            }
        } else {
            this.items.addElement(flowItem);
            ResponseCache.getInstance().setHits(cacheKey, this.items.size());
        }
        return flowItem;
    }

    /**
     * Builds a new list of the ParameterItems in item order on each call; callers that loop on
     * getParams().size() rebuild it every iteration, and index i here matches the index given to
     * getParameter.
     */
    public ArrayList<ParameterItem> getParams() {
        int size = this.items.size();
        ArrayList<ParameterItem> params = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (this.items.elementAt(i) instanceof ParameterItem) {
                params.add((ParameterItem) this.items.elementAt(i));
            }
        }
        return params;
    }

    /**
     * Writes one trace line for a by-reference value copied back to a caller: strings and numbers
     * as such, dates as month/day/year, anything else with its class name.
     */
    private static void logReturnValue(String paramName, String targetName, Object value, ClientSession clientSession) {
        if (value instanceof String) {
            clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "  Parameter %s returned string %s to %s", paramName, (String) value, targetName);
        } else if (value instanceof Double) {
            clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "  Parameter %s returned number %f to %s", paramName, Double.valueOf(((Double) value).doubleValue()), targetName);
        } else if (value instanceof Date) {
            clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "  Parameter %1$s returned date %2$tm/%2$td/%2$tY to %3$s", paramName, (Date) value, targetName);
        } else {
            clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "  Parameter %s returned %s value %s to %s", paramName, value.getClass().getName(), value.toString(), targetName);
        }
    }

    /**
     * Runs an application and any subapplications it calls on this session, returning false if any
     * load, check or step fails. The outer loop handles one app per pass while appRef names one:
     * look it up in ResponseCache or load and validate it, check the customer, push a ClientState,
     * preallocate its objects with executeItems, bind parameters and run it with executeLoop. A
     * finished subapplication's state is popped and its caller resumed in the same inner loop.
     * Both the normal path and the Throwable handler unwind every remaining state, close record
     * sets, show errors and reset loadState and appPackage.
     */
    public static boolean runApplication(ClientSession clientSession, AppInfoWrapper appInfoWrapper) {
        // packageHolder starts with the session's package and can be updated by the cache lookup;
        // the other holders receive each parameter's name, type, by-reference flag and target name
        // from getParameter and lookupParameter.
        StringHolder packageHolder = new StringHolder(clientSession.appPackage);
        StringHolder paramName = new StringHolder();
        StringHolder targetName = new StringHolder();
        IntHolder paramType = new IntHolder();
        FlagBox passBack = new FlagBox();
        boolean result = true;
        // Back (signalStop) or a failed load in an earlier app of this log-on leaves these set.
        clientSession.stopped = false;
        clientSession.exitAll = false;
        try {
            // appPrefix is appRef up to the first '+', for example "Sales" for "Sales+v2", or all
            // of it when there is none.
            int indexOf = clientSession.appRef.indexOf(43);
            if (indexOf == -1) {
                clientSession.appPrefix = clientSession.appRef;
            } else {
                clientSession.appPrefix = clientSession.appRef.substring(0, indexOf);
            }
            // Brand, region and product from the wrapper go into the session, and brand and
            // product double as appVersion and dbConnection; all three feed the cache key built
            // for subapplications.
            clientSession.appBrand = appInfoWrapper.getBrand();
            clientSession.appRegion = appInfoWrapper.getRegion();
            clientSession.appProduct = appInfoWrapper.getProduct();
            clientSession.deviceId = appInfoWrapper.getPackage();
            clientSession.dbConnection = clientSession.appProduct;
            clientSession.appVersion = clientSession.appBrand;
            // The wrapper's key is the cache key of the first app; it is replaced by a built key
            // for each subapplication.
            String key = appInfoWrapper.getKey();
            // The definition that launched the current subapplication; the parameter checks use
            // its name and its variable items.
            AppDefinition parentHandler = null;
            // Labelled so failures deep inside the parameter and run loops can leave the whole
            // launch at once.
            appLoop:
            while (!StringUtils.isEmpty(clientSession.appRef)) {
                // loadState 2 covers loading and preprocessing; it becomes 3 just before items run
                // and 0 when the launch ends.
                clientSession.loadState = 2;
                IntHolder cacheState = new IntHolder();
                // Only set in 'r' load mode, where it names the matching identifier; it is passed
                // to both the cache lookup and the cache store.
                String referencedApp = findReferencedApp(appInfoWrapper, clientSession);
                AppDefinition handler = ResponseCache.getInstance().lookup(key, referencedApp, cacheState, packageHolder);
                int loadKind;
                // A miss loads the definition from the wrapper's lines. A failed load or
                // validation removes the key from the cache, clears currentApp and appRef, marks
                // the session stopped and pops a state.
                if (handler == null) {
                    handler = loadApplication(clientSession, appInfoWrapper, clientSession.appRef, key, new StringBuffer());
                    if (handler == null) {
                        clientSession.addErrorLine(StringUtils.formatString(Messages.get("LoadingApp+Param"), clientSession.appRef));
                        ResponseCache.getInstance().remove(key);
                        clientSession.currentApp = null;
                        clientSession.appRef = "";
                        clientSession.stopped = true;
                        clientSession.popClientState();
                        result = false;
                        break;
                    }
                    // validate returns all problems as newline-separated text; empty text means
                    // the definition may run.
                    String validationErrors = handler.validate(clientSession, "");
                    if (validationErrors.length() > 0) {
                        String[] lines = StringUtils.splitByChar(validationErrors, '\n');
                        // The lines are added from last to first, and the line naming the app
                        // follows them.
                        for (int lineIndex = StringUtils.lastIndex(lines, 0); lineIndex >= 0; lineIndex--) {
                            clientSession.addErrorLine(lines[lineIndex]);
                        }
                        clientSession.addErrorLine(StringUtils.formatString(Messages.get("ValidatingApp"), handler.name));
                        ResponseCache.getInstance().remove(key);
                        clientSession.currentApp = null;
                        clientSession.appRef = "";
                        clientSession.stopped = true;
                        clientSession.popClientState();
                        result = false;
                        break;
                    }
                    // loadKind 2 marks a fresh definition that is stored in, or removed from, the
                    // cache depending on what follows; 0 marks a cached one that is left in place
                    // on failure.
                    loadKind = 2;
                } else {
                    // A cached definition skips parseApplication, so the session's customer id is
                    // restored from it here.
                    clientSession.appCustomerId = handler.customerId;
                    loadKind = 0;
                }
                // Client id "1" may run any app; other users only apps whose customer id matches
                // theirs.
                if (!clientSession.getCurrentUser().getClientId().equals("1") && !clientSession.getCurrentUser().getClientId().equals(clientSession.appCustomerId)) {
                    clientSession.tracer.traceIf(SessionTracer.TraceCategory.Operations, "ApplicationExecute: User's CustomerID does not match application's CustomerID");
                    clientSession.addErrorLine(Messages.get("CustUserMismatch"));
                    ResponseCache.getInstance().remove(key);
                    clientSession.currentApp = null;
                    clientSession.appRef = "";
                    clientSession.stopped = true;
                    clientSession.popClientState();
                    result = false;
                    break;
                }
                // Cleared before running so that a non-empty appRef after executeLoop can only
                // mean a new subapplication request.
                clientSession.appRef = "";
                // callerEntry is null for the outermost app; for a subapplication it is the
                // caller's state, whose payload holds the CallSubappItem and whose passwordErrors
                // map holds the argument values.
                ClientState callerEntry = clientSession.clientState;
                clientSession.pushClientState();
                // The new state records its cache key so the definition can be fetched again when
                // a subapplication returns into it.
                clientSession.clientState.appKey = key;
                clientSession.clientState.currentPageName = appInfoWrapper.getIdentifier();
                // Package and override description apply only to the outermost app. An empty
                // session package takes the one from the cache lookup; otherwise the holder takes
                // the session's for the later cache store.
                if (callerEntry == null) {
                    if (StringUtils.isEmpty(clientSession.appPackage)) {
                        clientSession.appPackage = packageHolder.value;
                    } else {
                        packageHolder.value = clientSession.appPackage;
                    }
                    // The override formula is parsed in this definition's context and calculated;
                    // a non-zero result aborts the launch and drops a freshly loaded definition
                    // from the cache.
                    if (!StringUtils.isEmpty(handler.overrideFormula)) {
                        ItemHolder itemHolder = new ItemHolder();
                        FormulaParser.parseAndReport(clientSession, handler, handler.overrideFormula, null, itemHolder);
                        if (itemHolder.item.calculate(clientSession) != 0) {
                            clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalOverDesc"), handler.name));
                            if (loadKind == 2) {
                                ResponseCache.getInstance().remove(key);
                            }
                            result = false;
                            break;
                        }
                        clientSession.addErrorLine(StringUtils.format("{0}-{1}: ", clientSession.appPrefix, itemHolder.item.getText()));
                    }
                }
                // Creates the session objects for every item in the new state before any item
                // runs; a failure aborts and drops a fresh definition from the cache.
                if (!handler.executeItems(clientSession)) {
                    clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, "PreProcessingApp"), handler.name));
                    if (loadKind == 2) {
                        ResponseCache.getInstance().remove(key);
                    }
                    result = false;
                    break;
                }
                // Stored only after loading, validation and preprocessing succeed, together with
                // the package and referenced app.
                if (loadKind == 2) {
                    ResponseCache.getInstance().store(key, handler, packageHolder.value, referencedApp);
                }
                // An item stopped the session during preprocessing; the new state is popped and
                // nothing runs.
                if (clientSession.stopped) {
                    clientSession.popClientState();
                    break;
                }
                // Arguments are bound into the new state's properties under each parameter's name,
                // from launch config for the outermost app or from the caller's values for a
                // subapplication.
                if (handler.getParams().size() > 0) {
                    Map<String, String> config = appInfoWrapper.getConfig();
                    ClientState newEntry = clientSession.clientState;
                    if (callerEntry == null) {
                        ItemHolder itemHolder = new ItemHolder();
                        // For each parameter a config value wins over the parameter's
                        // initial-value formula; the chosen text is parsed as a formula and
                        // calculated, and a failure aborts the launch.
                        for (int i = 0; i < handler.getParams().size(); i++) {
                            handler.getParameter(i, paramName, paramType, passBack);
                            String initialValue;
                            if (config != null && config.containsKey(paramName.value)) {
                                initialValue = config.get(paramName.value);
                            } else {
                                initialValue = handler.getParams().get(i).getNextLabel();
                            }
                            // Without a config value or initial formula the parameter starts as
                            // empty text whatever its type.
                            if (StringUtils.isEmpty(initialValue)) {
                                newEntry.properties.put(paramName.value, "");
                            } else {
                                FormulaParser.parse(handler, initialValue, null, itemHolder);
                                if (itemHolder.item.calculate(clientSession) != 0) {
                                    clientSession.addErrorLine(StringUtils.format(Messages.lookup(0, "EvalParameterErr"), initialValue));
                                    result = false;
                                    break appLoop;
                                }
                                FormulaParser value = itemHolder.item;
                                int type = paramType.value;
                                // Types 1, 2 and 3 are text, number and date. For a number, a
                                // result with no text is taken as its numeric value; text that
                                // StringUtils.isDigits accepts, such as "42", is parsed with
                                // Double.valueOf to 42.0; any other text becomes NaN.
                                if (type == 1) {
                                    newEntry.properties.put(paramName.value, value.getText());
                                    clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "  Parameter %s received string %s", paramName.value, value.getText());
                                } else if (type == 2) {
                                    if (value.getText() == null) {
                                        newEntry.properties.put(paramName.value, Double.valueOf(value.getNumber()));
                                        clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, " Parameter %s received number %s", paramName.value, String.valueOf(value.getNumber()));
                                    } else if (StringUtils.isDigits(value.getText())) {
                                        newEntry.properties.put(paramName.value, Double.valueOf(value.getText()));
                                        clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, " Parameter %s received number %s", paramName.value, value.getText());
                                    } else {
                                        newEntry.properties.put(paramName.value, Double.valueOf(Double.NaN));
                                        clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, " Parameter %s received number %s", paramName.value, "");
                                    }
                                } else if (type == 3) {
                                    newEntry.properties.put(paramName.value, value.getDate());
                                    clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "  Parameter %1$s received date %2$tm/%2$td/%2$tY", paramName.value, value.getDate());
                                }
                            }
                        }
                    } else {
                        // For a subapplication each argument is looked up in the caller's map
                        // under the call item's label, a '+', and the parameter name; for call
                        // item Call1 and parameter qty the key is "Call1+qty". A missing argument,
                        // or one whose result type differs from the parameter's type, aborts the
                        // launch.
                        CallSubappItem callSubappItem = (CallSubappItem) callerEntry.payload;
                        for (int i = 0; i < handler.getParams().size(); i++) {
                            handler.getParameter(i, paramName, paramType, passBack);
                            if (!callerEntry.passwordErrors.containsKey(callSubappItem.getLabel() + "+" + paramName.value)) {
                                clientSession.addErrorLine(StringUtils.format(Messages.lookup(0, "MissingParam"), paramName.value, callSubappItem.getLabel(), parentHandler.name));
                                clientSession.popClientState();
                                result = false;
                                break appLoop;
                            }
                            FormulaParser value = callerEntry.passwordErrors.get(callSubappItem.getLabel() + "+" + paramName.value);
                            if (value.getResultType() != paramType.value) {
                                clientSession.addErrorLine(StringUtils.format(Messages.lookup(0, "ParamTypeMismatch"), paramName.value, callSubappItem.getLabel(), parentHandler.name));
                                clientSession.popClientState();
                                result = false;
                                break appLoop;
                            }
                            // A by-reference parameter also needs a target in the caller: it must
                            // exist in the caller state's properties and be a VariableItem of the
                            // calling definition, since the value is copied back to it when the
                            // subapplication ends.
                            if (passBack.enabled) {
                                callSubappItem.lookupParameter(paramName.value, targetName);
                                if (!callerEntry.properties.containsKey(targetName.value)) {
                                    clientSession.addErrorLine(StringUtils.format(Messages.lookup(0, "ParamPassedNotIn"), targetName.value, callSubappItem.getLabel(), parentHandler.name));
                                    clientSession.popClientState();
                                    result = false;
                                    break appLoop;
                                }
                                if (!(parentHandler.items.findByHandle(targetName.value) instanceof VariableItem)) {
                                    clientSession.addErrorLine(StringUtils.format(Messages.lookup(0, "ParamPassedNotIn"), targetName.value, callSubappItem.getLabel(), parentHandler.name));
                                    clientSession.popClientState();
                                    result = false;
                                    break appLoop;
                                }
                            }
                            // Unlike the outermost app, the caller's value is copied by its
                            // declared type without a digit check, its type having been compared
                            // already.
                            int type = paramType.value;
                            if (type == 1) {
                                newEntry.properties.put(paramName.value, value.getText());
                                clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "  Parameter %s received string %s", paramName.value, value.getText());
                            } else if (type == 2) {
                                newEntry.properties.put(paramName.value, Double.valueOf(value.getNumber()));
                                clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "  Parameter %s received number %s", paramName.value, String.valueOf(value.getNumber()));
                            } else if (type == 3) {
                                newEntry.properties.put(paramName.value, value.getDate());
                                clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "  Parameter %1$s received date %2$tm/%2$td/%2$tY", paramName.value, value.getDate());
                            }
                        }
                    }
                }
                // The inner loop runs the current definition; after a subapplication returns,
                // handler is switched to the caller's definition and the loop resumes with the
                // caller's state.
                clientSession.loadState = 3;
                clientSession.clientState.token = handler.startItemId;
                while (true) {
                    if (clientSession.clientState != null) {
                        // A failing run aborts the whole launch; the states left on the stack are
                        // unwound by the cleanup below.
                        if (!handler.executeLoop(clientSession)) {
                            result = false;
                            break appLoop;
                        }
                        // An empty appRef after executeLoop means the current app finished,
                        // stopped or paused rather than calling another.
                        if (StringUtils.isEmpty(clientSession.appRef)) {
                            ClientState finishedEntry = clientSession.clientState;
                            // Record sets held in the finished state's properties are closed
                            // before the state is popped.
                            Enumeration<Object> elements = finishedEntry.properties.elements();
                            while (elements.hasMoreElements()) {
                                Object element = elements.nextElement();
                                if (element instanceof RecordSet) {
                                    ((RecordSet) element).close(clientSession);
                                }
                            }
                            clientSession.popClientState();
                            // With exitAll set the whole launch ends; clientState is cleared so no
                            // caller resumes.
                            if (!clientSession.exitAll) {
                                if (clientSession.clientState != null) {
                                    clientSession.tracer.traceIf(SessionTracer.TraceCategory.Application, "Leaving subapplication");
                                    // The caller's definition is fetched back from the cache by
                                    // the appKey saved in its state.
                                    AppDefinition returnHandler = ResponseCache.getInstance().getValue(clientSession.clientState.appKey);
                                    // Unless the session stopped, each by-reference parameter's
                                    // final value is written to the caller's target variable named
                                    // by the call item.
                                    if (!clientSession.stopped && handler.getParams().size() > 0) {
                                        CallSubappItem caller = (CallSubappItem) clientSession.clientState.payload;
                                        for (int i = 0; i < handler.getParams().size(); i++) {
                                            handler.getParameter(i, paramName, paramType, passBack);
                                            if (passBack.enabled) {
                                                caller.lookupParameter(paramName.value, targetName);
                                                clientSession.clientState.properties.put(targetName.value, finishedEntry.properties.get(paramName.value));
                                                if (clientSession.tracer.isTypeEnabled(SessionTracer.TraceCategory.Application)) {
                                                    Object returned = finishedEntry.properties.get(paramName.value);
                                                    logReturnValue(paramName.value, targetName.value, returned, clientSession);
                                                }
                                            }
                                        }
                                    }
                                    // The call item's route is run with the session, then the
                                    // payload is cleared from the caller's state.
                                    CallSubappItem callItem = (CallSubappItem) clientSession.clientState.payload;
                                    if (callItem != null) {
                                        callItem.route(clientSession);
                                    }
                                    clientSession.clientState.payload = null;
                                    handler = returnHandler;
                                    parentHandler = handler;
                                } else {
                                    // Without a caller the outermost app has finished, so the
                                    // session-wide record sets are closed and emptied too.
                                    Enumeration<RecordSet> recordSets = clientSession.recordSets.elements();
                                    while (recordSets.hasMoreElements()) {
                                        recordSets.nextElement().close(clientSession);
                                    }
                                    clientSession.recordSets.clear();
                                }
                                // Marks the finished app's cache entry as used; continue re-enters
                                // the inner loop, which runs the caller or, with no state left,
                                // falls through to the exit checks.
                                ResponseCache.getInstance().touch(finishedEntry.appKey);
                                continue;
                            }
                            // After exitAll the null state makes the inner loop skip straight to
                            // the exit checks.
                            clientSession.clientState = null;
                        } else {
                            // The subapplication's cache key joins prefix, region, product, brand,
                            // the SKU when present, and the load-mode character followed by
                            // appRef, separated by '+'. With prefix P, region R, product X, brand
                            // B, no SKU, mode 'f' and appRef Sub it is "P+R+X+B+fSub". The outer
                            // loop then loads it.
                            key = StringUtils.isEmpty(appInfoWrapper.getSku())
                                    ? clientSession.appPrefix + '+' + clientSession.appRegion + '+' + clientSession.appProduct + '+' + clientSession.appBrand + '+' + clientSession.loadMode + clientSession.appRef
                                    : clientSession.appPrefix + '+' + clientSession.appRegion + '+' + clientSession.appProduct + '+' + clientSession.appBrand + '+' + appInfoWrapper.getSku() + '+' + clientSession.loadMode + clientSession.appRef;
                            clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Application, "Launching subapplication %s version %s", clientSession.appRef, clientSession.appVersion);
                            // Remembered as the caller for the parameter checks of the next pass.
                            parentHandler = handler;
                        }
                    }
                    // A stop ends the launch; otherwise the inner loop is left and the outer
                    // loop's appRef test decides whether another app is loaded.
                    if (clientSession.stopped) {
                        break appLoop;
                    }
                    break;
                }
            }
        } catch (Throwable th) {
            // On any Throwable every state still on the stack is reported with its text, popped,
            // and has its record sets closed, before the session is reset and the throwable
            // rethrown.
            while (clientSession.clientState != null) {
                clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, "RunningApp"), clientSession.clientState.text));
                ClientState entry = clientSession.clientState;
                clientSession.popClientState();
                Enumeration<Object> elements = entry.properties.elements();
                while (elements.hasMoreElements()) {
                    Object element = elements.nextElement();
                    if (element instanceof RecordSet) {
                        ((RecordSet) element).close(clientSession);
                    }
                }
            }
            Enumeration<RecordSet> recordSets = clientSession.recordSets.elements();
            while (recordSets.hasMoreElements()) {
                recordSets.nextElement().close(clientSession);
            }
            clientSession.recordSets.clear();
            if (clientSession.hasErrors) {
                clientSession.showErrorLog();
            }
            clientSession.hostEndUpdate();
            clientSession.loadState = 0;
            clientSession.appPackage = "";
            throw th;
        }
        // The same unwinding on the normal path: each state still stacked, for example after a
        // failed subapplication, adds a "RunningApp" line with its text.
        while (clientSession.clientState != null) {
            clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, "RunningApp"), clientSession.clientState.text));
            ClientState entry = clientSession.clientState;
            clientSession.popClientState();
            Enumeration<Object> elements = entry.properties.elements();
            while (elements.hasMoreElements()) {
                Object element = elements.nextElement();
                if (element instanceof RecordSet) {
                    ((RecordSet) element).close(clientSession);
                }
            }
        }
        Enumeration<RecordSet> recordSets = clientSession.recordSets.elements();
        while (recordSets.hasMoreElements()) {
            recordSets.nextElement().close(clientSession);
        }
        clientSession.recordSets.clear();
        if (clientSession.hasErrors) {
            clientSession.showErrorLog();
        }
        clientSession.hostEndUpdate();
        clientSession.loadState = 0;
        clientSession.appPackage = "";
        return result;
    }

    /**
     * In 'r' load mode returns the short name of the identifier whose prefix equals appRef; in
     * every other mode, or with no match, returns null.
     */
    private static String findReferencedApp(AppInfoWrapper appInfoWrapper, ClientSession clientSession) {
        if (clientSession.loadMode == 'r') {
            ArrayList<AppIdentifier> apps = appInfoWrapper.getInfo().getIdentifiers();
            if (apps != null && apps.size() > 0) {
                for (AppIdentifier app : apps) {
                    if (app.getPrefix().equals(clientSession.appRef)) {
                        return app.getShortName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * true unlocks the form stack of the current screen and false locks it; nothing happens unless
     * the current activity is a ClientAppScreenImpl.
     */
    private void setScreenLoading(boolean loading) {
        MCActivity activity = AppMain.currentActivity;
        if (activity instanceof ClientAppScreenImpl) {
            if (loading) {
                ((ClientAppScreenImpl) activity).unlockFormStack();
            } else {
                ((ClientAppScreenImpl) activity).lockFormStack();
            }
        }
    }

    /**
     * Builds a definition from the wrapper's lines. The lines form blocks separated by empty
     * lines, each opened by a header of type app or script. For the outermost app the first header
     * is used; for a subapplication, blocks are skipped until one whose start item matches appKey
     * and the load mode, and loading ends at the next header. Returns null after adding an error
     * line on any parse, id or load failure. After the scan it marks event handlers that exist as
     * subroutines and loads decision-table rows for a rule.
     */
    public static AppDefinition loadApplication(ClientSession clientSession, AppInfoWrapper appInfoWrapper, String appKey, String cacheKey, StringBuffer prefixBuffer) {
        int size = appInfoWrapper.list.size();
        ArrayList<String> subroutineIds = new ArrayList<>();
        // Whether the localized "AppType_App" string exists decides the wording of the error
        // prefix, and it is required for the outermost app.
        boolean hasAppTypeString = !StringUtils.isEmpty(Messages.get("AppType_App"));
        boolean isTopLevel;
        // An empty session package marks the outermost app: the prefix buffer is reset and the
        // package taken from the wrapper, which also makes later nested loads see a package.
        if (StringUtils.isEmpty(clientSession.appPackage)) {
            prefixBuffer.setLength(0);
            if (!hasAppTypeString) {
                clientSession.addErrorLine(StringUtils.formatString("Language strings are not current.  Missing string ID '{0}'.", "AppType_App"));
                return null;
            }
            clientSession.appPackage = appInfoWrapper.getPackage();
            isTopLevel = true;
        } else {
            // A subapplication appends "AppType_App key: " (or "Subapplication key: ") to the
            // caller's prefix buffer.
            if (hasAppTypeString) {
                prefixBuffer.append(StringUtils.format("{0} {1}: ", Messages.get("AppType_App"), appKey));
            } else {
                prefixBuffer.append(StringUtils.formatString("Subapplication {0}: ", appKey));
            }
            isTopLevel = false;
        }
        // appHeaderCount counts app/script headers seen, and items are built only while it is 1;
        // skipping drops lines to the end of the current block; found and appBuilt track whether
        // the wanted block and its header were reached; lastItem receives "more" continuation
        // lines.
        int lineIndex = 0;
        boolean found = false;
        int appHeaderCount = 0;
        boolean skipping = false;
        boolean appBuilt = false;
        int commentCount = 0;
        FlowItem lastItem = null;
        AppDefinition handler = null;
        while (lineIndex < size) {
            ArrayList<String> lines = appInfoWrapper.list;
            int nextIndex = lineIndex + 1;
            String line = lines.get(lineIndex);
            // Only the first line is passed through CryptoHelper.decryptString, and only when it
            // does not already start with "app" or "script".
            if (nextIndex == 1 && !line.startsWith("app") && !line.startsWith("script")) {
                line = CryptoHelper.decryptString(line, CryptoHelper.getSecretKey());
            }
            // An empty line ends a skipped block; otherwise it is passed over.
            if (StringUtils.isEmpty(line)) {
                if (skipping) {
                    lineIndex = nextIndex;
                    skipping = false;
                    continue;
                }
            } else {
                // The inner loop stops on the block's empty line and sets lineIndex to it, so the
                // next pass resets skipping; with no empty line left the scan ends.
                if (skipping) {
                    // skip the rest of this block up to the next empty line
                    while (!StringUtils.isEmpty(line) && nextIndex < size) {
                        line = appInfoWrapper.list.get(nextIndex);
                        nextIndex++;
                    }
                    lineIndex = StringUtils.isEmpty(line) ? nextIndex - 1 : size;
                    continue;
                }
                ArrayList<String> fields;
                try {
                    // Fields are split on commas outside quotes; an unclosed quote aborts the
                    // load.
                    fields = splitFields(line, ',');
                } catch (Exception e) {
                    clientSession.addErrorLine(e.getMessage());
                    clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, "ParsingAppLine"), line));
                    return null;
                }
                // Lines with fewer than two fields are ignored. The first field is the line's type
                // and is removed, leaving name:value fields.
                if (fields.size() >= 2) {
                    String type = fields.get(0);
                    fields.remove(0);
                    // Once the outermost app's header is built, the next line of type app, script,
                    // form, wire or rule ends the scan.
                    if (isTopLevel && appBuilt && (type.equals("app") || type.equals("script") || type.equals("form")
                            || type.equals("wire") || type.equals("rule"))) {
                        break;
                    }
                    // Until a subapplication's header is built, each line must pass isStartItemFor
                    // for appKey and the load mode, and the very first line never counts; a
                    // failing line starts skipping its block.
                    if (!isTopLevel && !appBuilt) {
                        if (!isStartItemFor(appKey, clientSession.loadMode, fields) || nextIndex == 1) {
                            lineIndex = nextIndex;
                            found = false;
                            skipping = true;
                            continue;
                        }
                        found = true;
                    }
                    if (!type.equals("app") && !type.equals("script")) {
                        String itemId = "";
                        // This type registers a CommentStatement with a running number as id; its
                        // text is the line from the sixth character on, or empty for a
                        // four-character line. Registration errors are reported but do not stop
                        // the load.
                        if (type.equals("")) {
                            if (appHeaderCount == 1) {
                                String commentId = "";
                                try {
                                    commentId = "" + String.valueOf(commentCount);
                                    if (line.length() == 4) {
                                        handler.registerItem(new CommentStatement(commentId, ""), cacheKey);
                                    } else {
                                        handler.registerItem(new CommentStatement(commentId, line.substring(5)), cacheKey);
                                    }
                                    commentCount++;
                                } catch (Exception e) {
                                    clientSession.addErrorLine(e.toString());
                                    clientSession.addErrorLine(StringUtils.formatString(Messages.get("LoadingItem"), commentId));
                                }
                            }
                        } else if (type.equals("more")) {
                            if (appHeaderCount == 1) {
                                lastItem.validate(clientSession, fields);
                            }
                        } else if (appHeaderCount == 1) {
                            String itemDescription = "";
                            // The first id field and the first desc field found are kept, desc
                            // unquoted; scanning stops at the next named field once both are
                            // known.
                            for (int i = 0; i < fields.size(); i++) {
                                String field = fields.get(i);
                                int colon = field.indexOf(58);
                                if (colon > -1) {
                                    String fieldName = field.substring(0, colon);
                                    if (fieldName.equals("")) {
                                        if (StringUtils.isEmpty(itemId)) {
                                            itemId = field.substring(colon + 1);
                                        }
                                    } else if (fieldName.equals("desc")) {
                                        if (StringUtils.isEmpty(itemDescription)) {
                                            itemDescription = unquote(field.substring(colon + 1));
                                        }
                                    } else if (!StringUtils.isEmpty(itemId) && !StringUtils.isEmpty(itemDescription)) {
                                        break;
                                    }
                                }
                            }
                            // An item line without id aborts the whole load.
                            if (StringUtils.isEmpty(itemId)) {
                                clientSession.addErrorLine(StringUtils.formatString(Messages.get("ItemIDMissing"), line));
                                return null;
                            }
                            FlowItem createdItem;
                            try {
                                // createItem registers the item; its exceptions, such as a
                                // duplicate id, abort the load with the item's id.
                                createdItem = createItem(handler, type, itemId, itemDescription, cacheKey, hasAppTypeString, subroutineIds, prefixBuffer);
                            } catch (Exception e) {
                                clientSession.addErrorLine(e.toString());
                                clientSession.addErrorLine(StringUtils.formatString(Messages.get("LoadingItem"), itemId));
                                return null;
                            }
                            // An unknown type yields null and the line is skipped without error; a
                            // known item must accept its fields through load.
                            if (createdItem != null) {
                                if (!createdItem.load(clientSession, fields)) {
                                    clientSession.addErrorLine(StringUtils.formatString(Messages.get("LoadingItem"), itemId));
                                    return null;
                                }
                                lastItem = createdItem;
                            }
                        }
                    } else {
                        // Only the first header is parsed; further headers just raise
                        // appHeaderCount.
                        if (appHeaderCount == 0) {
                            if (isTopLevel) {
                                // The outermost header is parsed and published as the session's
                                // definition, and its key is replaced by appKey.
                                handler = parseApplication(clientSession, fields);
                                clientSession.appDefinition = handler;
                                if (handler == null) {
                                    clientSession.addErrorLine(Messages.get("AppObjNotBuilt"));
                                    return null;
                                }
                                handler.key = appKey;
                                appBuilt = true;
                            } else {
                                // For a subapplication the header is parsed only once
                                // isStartItemFor has matched; it inherits metricOption from the
                                // definition currently running, and its own key must equal appKey
                                // or the block is skipped.
                                if (found) {
                                    handler = parseApplication(clientSession, fields);
                                    if (handler != null) {
                                        handler.metricOption = clientSession.appDefinition.metricOption;
                                    }
                                    appBuilt = true;
                                } else {
                                    found = true;
                                }
                                if (handler == null || !handler.key.equals(appKey)) {
                                    handler = null;
                                    lineIndex = nextIndex;
                                    if (isTopLevel) {
                                        found = false;
                                    }
                                    skipping = true;
                                    continue;
                                }
                            }
                        }
                        appHeaderCount++;
                    }
                    // A subapplication's block ends at the header after its own.
                    if (!isTopLevel && appHeaderCount == 2) {
                        break;
                    }
                    lineIndex = nextIndex;
                    continue;
                }
            }
            lineIndex = nextIndex;
        }
        // A subroutine named Wire_Load, or Wire_Load_ followed by the wire id, marks the wire's
        // load event as fired and becomes its target; when both exist the later one in
        // subroutineIds wins.
        if (handler != null && handler.startWire != null && subroutineIds.size() > 0) {
            ControlEvent loadEvent = handler.startWire.holder;
            for (String subroutineId : subroutineIds) {
                if (subroutineId.equals("Wire_Load")) {
                    loadEvent.fired = true;
                    handler.startWire.wireTarget = "Wire_Load";
                    continue;
                }
                if (subroutineId.equals("Wire_Load_" + handler.startWire.getWireId())) {
                    loadEvent.fired = true;
                    handler.startWire.wireTarget = "Wire_Load_" + handler.startWire.getWireId();
                }
            }
        }
        // A subroutine named after the form label and an event, such as Main_Click for event Click
        // of form Main, marks that event as fired; controls are then checked the same way by
        // markWiredFields.
        if (handler != null && handler.form != null && subroutineIds.size() > 0) {
            for (int i = 0; i < handler.form.events.size(); i++) {
                ControlEvent controlEvent = handler.form.events.get(i);
                for (String subroutineId : subroutineIds) {
                    if (subroutineId.equals(handler.form.getLabel() + "_" + controlEvent.name) && !StringUtils.isEmpty(subroutineId)) {
                        controlEvent.fired = true;
                    }
                }
            }
            markWiredFields(handler, handler.form.getControls(), subroutineIds);
        }
        // For a rule app the identifier with this key supplies extra lines through
        // Services.logger; they are loaded only when that read succeeds, and a failure to load
        // them is logged without failing the app.
        if (handler != null && handler.decisionTable != null) {
            ArrayList<AppIdentifier> apps = appInfoWrapper.getInfo().getIdentifiers();
            if (apps != null && apps.size() > 0) {
                AppIdentifier identifier = appInfoWrapper.getInfo().findIdentifier(handler.key);
                if (identifier != null) {
                    ArrayList<String> tableLines = new ArrayList<>();
                    if (Services.logger.loadApplicationMessages(clientSession, identifier, tableLines) && !loadDecisionTableRows(clientSession, tableLines, cacheKey, handler, appKey, subroutineIds, prefixBuffer)) {
                        Services.fileOptions.logError(1, String.format(Locale.US, "Failed to load Decision Table {0} ", identifier.getFileName()), null);
                    }
                }
            }
        }
        return handler;
    }

    /**
     * Reads decision-table lines into an already parsed definition. Unlike the main scan there are
     * no headers or blocks: each line is a comment, a "more" continuation for the last item, or an
     * item line. Returns false on a split error, a missing id, or a failing createItem or load.
     */
    private static boolean loadDecisionTableRows(ClientSession clientSession, ArrayList<String> lines, String cacheKey, AppDefinition handler, String appKey, ArrayList<String> subroutineIds, StringBuffer prefixBuffer) {
        int size = lines.size();
        String line = null;
        FlowItem lastItem = null;
        String itemId = "";
        String itemDescription = "";
        int lineIndex = 0;
        int commentCount = 0;
        while (lineIndex < size) {
            int nextIndex = lineIndex + 1;
            ArrayList<String> fields;
            try {
                line = lines.get(lineIndex);
                fields = splitFields(line, ',');
            } catch (Exception e) {
                clientSession.addErrorLine(e.getMessage());
                clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, "ParsingAppLine"), line));
                return false;
            }
            // The type field stays in fields here, so each item's load and validate also receive
            // it.
            String type = fields.get(0);
            if (type.equals("")) {
                try {
                    itemId = "" + String.valueOf(commentCount);
                    if (line.length() == 4) {
                        handler.registerItem(new CommentStatement(itemId, ""), cacheKey);
                    } else {
                        handler.registerItem(new CommentStatement(itemId, line.substring(5)), cacheKey);
                    }
                    commentCount++;
                } catch (Exception e) {
                    clientSession.addErrorLine(e.toString());
                    clientSession.addErrorLine(StringUtils.formatString(Messages.get("LoadingItem"), itemId));
                }
            } else {
                // id and desc are reset for each line; later id and desc fields overwrite earlier
                // ones until both are set and another named field follows.
                if (!type.equals("more")) {
                    itemId = "";
                    itemDescription = "";
                    for (int i = 0; i < fields.size(); i++) {
                        String field = fields.get(i);
                        int colon = field.indexOf(58);
                        if (colon > -1) {
                            String fieldName = field.substring(0, colon);
                            if (fieldName.equals("")) {
                                itemId = field.substring(colon + 1);
                            } else if (fieldName.equals("desc")) {
                                itemDescription = unquote(field.substring(colon + 1));
                            } else if (!StringUtils.isEmpty(itemId) && !StringUtils.isEmpty(itemDescription)) {
                                break;
                            }
                        }
                    }
                    if (StringUtils.isEmpty(itemId)) {
                        clientSession.addErrorLine(StringUtils.formatString(Messages.get("ItemIDMissing"), line));
                        return false;
                    }
                    String createdId = itemId;
                    FlowItem createdItem;
                    try {
                        // false is passed for the localized string, so a form created here always
                        // appends the plain "Form key: " prefix.
                        createdItem = createItem(handler, type, itemId, itemDescription, cacheKey, false, subroutineIds, prefixBuffer);
                    } catch (Exception e) {
                        clientSession.addErrorLine(e.toString());
                        clientSession.addErrorLine(StringUtils.formatString(Messages.get("LoadingItem"), createdId));
                        return false;
                    }
                    if (createdItem != null) {
                        if (!createdItem.load(clientSession, fields)) {
                            clientSession.addErrorLine(StringUtils.formatString(Messages.get("LoadingItem"), createdId));
                            return false;
                        }
                        lastItem = createdItem;
                    }
                    lineIndex = nextIndex;
                    itemId = createdId;
                    continue;
                }
                // A "more" line hands its fields, type included, to the last built item.
                lastItem.validate(clientSession, fields);
            }
            lineIndex = nextIndex;
        }
        return true;
    }

    /**
     * Maps a line type to a new FlowItem with the given id and description and registers it.
     * Beyond registration, form, wire, rule and the decision-table action also set the matching
     * definition field, and sub records its id in subroutineIds for the event wiring. Returns null
     * for an unknown type; any exception from registration is logged and rethrown as an
     * IllegalStateException.
     */
    private static FlowItem createItem(AppDefinition handler, String type, String id, String description, String cacheKey, boolean hasAppTypeString, ArrayList<String> subroutineIds, StringBuffer prefixBuffer) {
        FlowItem flowItem = null;
        try {
            if (type.equals("assign")) {
                flowItem = new AssignmentCommand(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("audio")) {
                flowItem = new AudioOutputItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("cform")) {
                flowItem = new CallFormStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("csubr")) {
                flowItem = new CallSubroutineItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("css")) {
                flowItem = new CallSubappItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("cwire")) {
                flowItem = new CallWireItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new ConditionalStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new RefreshControlItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("down")) {
                flowItem = new DownloadCommand(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("esig")) {
                flowItem = new ElectronicSignatureStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("exit")) {
                flowItem = new ExitApplicationItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new ExitFormItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new ExitSubroutineStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("exss")) {
                flowItem = new ExitSubscriptAction(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("fcall")) {
                flowItem = new QuerySource(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new InputFieldItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new IsConnectedStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new MenuCommand(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("output")) {
                flowItem = new QueueOutputItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new QueueClearItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new QueueMoveStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new QueueTransmitStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("reccnt")) {
                flowItem = new RecordCountStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("reclist")) {
                flowItem = new RecordListStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("recmark")) {
                flowItem = new RecordMarkStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("recnext")) {
                flowItem = new RecordNextStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("recseek")) {
                flowItem = new RecordSeek(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("recup")) {
                flowItem = new RecordUpdateStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new ScreenItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("cimg")) {
                flowItem = new CaptureImageItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("capi")) {
                flowItem = new CustomApiItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("shell")) {
                flowItem = new ShellCommandItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("form")) {
                // A new form is made unless one exists and the id contains "form_av" in any case;
                // then the existing form switches to design mode and is returned, so its load
                // takes the new line's fields and registerItem stops refusing duplicate ids.
                if (handler.form == null || !id.toLowerCase(Locale.US).contains("form_av")) {
                    FormItem formItem = new FormItem(id, description);
                    handler.registerItem(formItem, cacheKey);
                    try {
                        handler.form = formItem;
                        // Each new form appends "AppType_Form key: " (or "Form key: ") to the
                        // error prefix.
                        if (hasAppTypeString) {
                            prefixBuffer.append(StringUtils.format("{0} {1}: ", Messages.get("AppType_Form"), handler.getKey()));
                        } else {
                            prefixBuffer.append(StringUtils.formatString("Form {0}: ", handler.getKey()));
                        }
                    } catch (Exception e) {
                        Services.fileOptions.logError(1, String.format(Locale.US, "Error Creating Item Of Type %s with key %s", type, id), e);
                    }
                    return formItem;
                }
                handler.form.setDesignMode(true);
                flowItem = handler.form;
            } else if (type.equals("wire")) {
                flowItem = new WireItem(id, description);
                handler.registerItem(flowItem, cacheKey);
                try {
                    handler.startWire = (WireItem) flowItem;
                } catch (Exception e) {
                    Services.fileOptions.logError(1, String.format(Locale.US, "Error Creating Item Of Type %s with key %s", type, id), e);
                }
            } else if (type.equals("")) {
                flowItem = new SendFileItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("sndsig")) {
                flowItem = new SendSignatureItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new SignatureTarget(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("start")) {
                flowItem = new StartStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("sql")) {
                flowItem = new SqlStatement(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("sub")) {
                flowItem = new SubroutineStep(id, description);
                handler.registerItem(flowItem, cacheKey);
                try {
                    subroutineIds.add(id);
                } catch (Exception e) {
                    Services.fileOptions.logError(1, String.format(Locale.US, "Error Creating Item Of Type %s with key %s", type, id), e);
                }
            } else if (type.equals("")) {
                flowItem = new ReplicateLocalDbCommand(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("tab")) {
                flowItem = new TableItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("tabbld")) {
                flowItem = new TableBuildFormula(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("tabclr")) {
                flowItem = new TableClearStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("tabadd")) {
                flowItem = new TableRecordAddItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("tabsrt")) {
                flowItem = new TableSortItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("var")) {
                flowItem = new VariableItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("getfile")) {
                flowItem = new GetFileItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("mvfile")) {
                flowItem = new MoveFileAction(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("delfile")) {
                flowItem = new DeleteFileStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("opfile")) {
                flowItem = new OpenFileItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("wrtsig")) {
                flowItem = new WriteSignatureItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new ObjectClearStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new PlatformCheckItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new GetRepositoryFileStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("email")) {
                flowItem = new EmailConnector(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("gps")) {
                flowItem = new LocationCaptureStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("mlattach")) {
                flowItem = new AddEmailAttachmentItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new DisconnectStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("tabflst")) {
                flowItem = new TableFromList(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new DevicePrintingStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("dataobj")) {
                flowItem = new ObjectReferenceStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new AddToObjectItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new SelectStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new ObjectToTableAction(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("objtostr")) {
                flowItem = new ObjectToStringItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("sndnot")) {
                flowItem = new SendNotificationItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("marknot")) {
                flowItem = new MarkNotificationItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new ModalDialogItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new LogMetricItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new ShowConfigItems(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("startact")) {
                flowItem = new StartActivityItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("stopact")) {
                flowItem = new StopActivity(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new AboutBoxItem(id);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new CallBusinessRuleItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("rule")) {
                flowItem = new BusinessRuleAction(id, description);
                handler.registerItem(flowItem, cacheKey);
                try {
                    handler.decisionTable = (BusinessRuleAction) flowItem;
                } catch (Exception e) {
                    Services.fileOptions.logError(1, String.format(Locale.US, "Error Creating Item Of Type %s with key %s", type, id), e);
                }
            } else if (type.equals("")) {
                flowItem = new BusinessRuleDecisionTableAction(id, description);
                handler.registerItem(flowItem, cacheKey);
                try {
                    handler.decisionTableAction = (BusinessRuleDecisionTableAction) flowItem;
                } catch (Exception e) {
                    Services.fileOptions.logError(1, String.format(Locale.US, "Error Creating Item Of Type %s with key %s", type, id), e);
                }
            } else if (type.equals("")) {
                flowItem = new ImportFromCsvActivity(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("")) {
                flowItem = new ExportCsvStep(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("servtabup")) {
                flowItem = new UpdateServerTableAction(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("cbot")) {
                flowItem = new FileLocation(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("hurl")) {
                flowItem = new ShowHelpUrlItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("animate")) {
                flowItem = new IndexedAssignmentCommand(id, description);
                handler.registerItem(flowItem, cacheKey);
            } else if (type.equals("exterapp")) {
                flowItem = new ExternalAppItem(id, description);
                handler.registerItem(flowItem, cacheKey);
            }
        } catch (Exception e) {
            Services.fileOptions.logError(1, String.format(Locale.US, "Error Creating Item Of Type %s with key %s", type, id), e);
            throw new IllegalStateException(e.getMessage(), e);
        }
        return flowItem;
    }

    /**
     * Marks each control event fired when a subroutine named control name, '_', event name exists,
     * such as Save_Click for event Click of control Save, and recurses into the children of
     * composite controls.
     */
    private static void markWiredFields(AppDefinition handler, List<ItemBase> controls, ArrayList<String> subroutineIds) {
        for (int i = 0; i < controls.size(); i++) {
            ItemBase itemBase = controls.get(i);
            for (int j = 0; j < itemBase.flags.size(); j++) {
                ControlEvent controlEvent = itemBase.flags.get(j);
                String handlerId = itemBase.name.concat("_").concat(controlEvent.name);
                for (String subroutineId : subroutineIds) {
                    if (!StringUtils.isEmpty(subroutineId) && subroutineId.equals(handlerId)) {
                        controlEvent.fired = true;
                    }
                }
            }
            if (itemBase instanceof CompositeControl) {
                markWiredFields(handler, ((CompositeControl) itemBase).getChildren(), subroutineIds);
            }
        }
    }

    /**
     * Checks the definition and returns every problem as newline-separated text, or empty text
     * when there is none. It checks the start rules, the override formula, each parameter's
     * initial value, each item's id characters and what each item's render reports, and it picks
     * form or startWire when there is no start item. Items are first numbered by subroutine
     * section so references can be checked against it.
     */
    public String validate(ClientSession clientSession, String context) {
        Counter counter = new Counter();
        IntHolder errorStart = new IntHolder();
        IntHolder errorLength = new IntHolder();
        StringBuilder sb = new StringBuilder();
        StringBuilder errors = new StringBuilder();
        // typeName is the localized application word, falling back to "Application", or the first
        // word of context.
        String typeName = StringUtils.isEmpty(context) ? Messages.getOrDefault("AppType_App", "Application") : StringUtils.splitByChar(context, ' ')[0];
        int size = this.items.size();
        ArrayList startItems = new ArrayList();
        ArrayList formItems = new ArrayList();
        ArrayList wireItems = new ArrayList();
        ArrayList ruleItems = new ArrayList();
        ArrayList paramItems = new ArrayList();
        // Items are sorted into start, form, parameter, wire and rule lists by type.
        for (int i = 0; i < size; i++) {
            if (this.items.elementAt(i) instanceof StartStep) {
                startItems.add((StartStep) this.items.elementAt(i));
            } else if (this.items.elementAt(i) instanceof FormItem) {
                formItems.add((FormItem) this.items.elementAt(i));
            } else if (this.items.elementAt(i) instanceof ParameterItem) {
                paramItems.add((ParameterItem) this.items.elementAt(i));
            } else if (this.items.elementAt(i) instanceof WireItem) {
                wireItems.add((WireItem) this.items.elementAt(i));
            } else if (this.items.elementAt(i) instanceof BusinessRuleAction) {
                ruleItems.add((BusinessRuleAction) this.items.elementAt(i));
            }
        }
        // Without a start item there must be at least one form, wire or rule and no two of any
        // kind. Otherwise the form, if any, becomes this.form and its label must resolve; failing
        // that the wire becomes startWire; a lone rule sets nothing here.
        if (startItems.size() == 0) {
            boolean countWrong = wireItems.size() > 1 || formItems.size() > 1 || ruleItems.size() > 1;
            if (formItems.size() == 0 && wireItems.size() == 0 && ruleItems.size() == 0) {
                errors.append(Messages.get("ValidErr_StartItemMissing"));
            } else if (countWrong) {
                errors.append(Messages.get("ValidErr_FormItemCountWrong"));
            } else if (formItems.size() > 0) {
                this.form = (FormItem) formItems.get(0);
                validateItemReference(this, sb, context, "", typeName, this.name, this.form.getLabel(), Messages.get("NextItem_Form"), 0);
            } else if (wireItems.size() > 0) {
                this.startWire = (WireItem) wireItems.get(0);
            }
        } else if (startItems.size() != 1) {
            errors.append(Messages.get("ValidErr_StartItemCountWrong"));
        } else if (formItems.size() != 0) {
            errors.append(Messages.get("ValidErr_StartAndFormItemsPresent"));
        } else {
            FlowItem startItem = (FlowItem) startItems.get(0);
            validateItemReference(this, sb, context, "", typeName, this.name, startItem.getLabel(), Messages.get("NextItem_Start"), 0);
        }
        String formula = this.overrideFormula;
        if (formula != null && formula.length() > 0) {
            // A parse error is described by formulaErrorText; a clean parse must still leave the
            // counter at exactly one, else it is reported with the wrong-type message naming text.
            int parseResult = FormulaParser.parseCounting(this, this.overrideFormula, null, counter, errorStart, errorLength);
            if (parseResult != 0) {
                if (errors.length() > 0) {
                    errors.append('\n');
                }
                errors.append(formulaErrorText(parseResult, this.overrideFormula, Messages.get("FormulaAppDescOverride"), errorStart.value, errorLength.value));
            } else if (counter.count != 1) {
                if (errors.length() > 0) {
                    errors.append('\n');
                }
                errors.append(StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), Messages.get("FormulaAppDescOverride"), Messages.get("TypeString")));
            }
        }
        // sb collects the reference errors and is moved into errors here, then reused for item id
        // errors.
        if (sb.length() > 0) {
            if (errors.length() > 0) {
                errors.append('\n');
            }
            errors.append(sb.toString());
            sb.setLength(0);
        }
        // Each non-empty initial value must parse and yield the parameter's data type, 1 text, 2
        // number or 3 date.
        ItemHolder itemHolder = new ItemHolder();
        Iterator iterator = paramItems.iterator();
        while (iterator.hasNext()) {
            ParameterItem parameterItem = (ParameterItem) iterator.next();
            if (!StringUtils.isEmpty(parameterItem.getNextLabel())) {
                String initialValue = parameterItem.getNextLabel();
                if (FormulaParser.parseCore(this, initialValue, null, itemHolder, errorStart, errorLength) != 0) {
                    appendValidationError(errors, context, "", ParameterItem.getKind(), null, Messages.get(ParameterItem.getKind() + ": FormulaBody"));
                } else if (itemHolder.item.getResultType() != parameterItem.dataType) {
                    int dataType = parameterItem.dataType;
                    String typeText = dataType != 1 ? dataType != 2 ? dataType != 3 ? "" : Messages.get("TypeDate") : Messages.get("TypeNumber") : Messages.get("TypeString");
                    appendValidationError(errors, context, "", ParameterItem.getKind(), null, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), Messages.get("FormulaInitialValue"), typeText));
                }
            }
        }
        try {
            // Every item other than a SubroutineStep gets the count of SubroutineSteps before it:
            // with items A, B, Sub1, C, Sub2, D, items A and B get 0, C gets 1 and D gets 2.
            // Section 0 is the main flow.
            int subroutineCount = 0;
            for (int i = 0; i < this.items.size(); i++) {
                FlowItem item = this.items.elementAt(i);
                if (item instanceof SubroutineStep) {
                    subroutineCount++;
                } else {
                    item.setOrder(subroutineCount);
                }
            }
            // currentSubroutine runs in step, so each item, SubroutineSteps included, is rendered
            // with its own section number.
            int currentSubroutine = 0;
            for (int i = 0; i < this.items.size(); i++) {
                FlowItem item = this.items.elementAt(i);
                String label = item.getLabel();
                if (item instanceof SubroutineStep) {
                    currentSubroutine++;
                }
                try {
                    if (!StringUtils.isEmpty(label)) {
                        for (int pos = 0; pos < label.length(); pos++) {
                            char charAt = label.charAt(pos);
                            // Ids may hold letters, digits, '_', '*' and '-'; the first bad
                            // character adds one error and ends the scan of that id.
                            if (!Character.isLetter(charAt) && !Character.isDigit(charAt) && charAt != '_'
                                    && charAt != '*' && charAt != '-') {
                                appendValidationError(sb, context, "", item.getTypeName(), label, Messages.get("ValidErr_InvalidItemID"));
                                if (errors.length() > 0) {
                                    errors.append('\n');
                                }
                                errors.append(sb.toString());
                                sb.setLength(0);
                                break;
                            }
                        }
                    } else {
                        appendValidationError(sb, context, "", item.getTypeName(), "", Messages.get("ValidErr_InvalidItemID"));
                        if (errors.length() > 0) {
                            errors.append('\n');
                        }
                        errors.append(sb.toString());
                        sb.setLength(0);
                    }
                    // render returns the item's own errors as text, null or empty when it has
                    // none.
                    String itemErrors = item.render(this, context, "", currentSubroutine);
                    if (itemErrors != null && itemErrors.length() > 0) {
                        if (errors.length() > 0) {
                            errors.append('\n');
                        }
                        errors.append(itemErrors);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (errors.length() > 0) {
                        errors.append('\n');
                    }
                    errors.append(StringUtils.format("{0}{1}", context, e.getMessage()));
                    errors.append(StringUtils.format(Messages.get("ExceptionValidating"), typeName, context, this.key, label));
                }
            }
        } catch (Exception e) {
            if (errors.length() > 0) {
                errors.append('\n');
            }
            errors.append(e.getMessage());
            errors.append('\n');
            errors.append(StringUtils.formatString(Messages.lookup(0, "ExcptOnAppValidate"), this.name));
        }
        return errors.toString();
    }

    /**
     * Same as validateStatusChar with a throwaway holder, for callers that do not need the parsed
     * formula.
     */
    public static void checkStatusChar(AppDefinition handler, StringBuilder sb, String context, String location, String typeName, String itemId, String statusChar, String label, boolean allowAll) {
        validateStatusChar(handler, sb, context, location, typeName, itemId, statusChar, label, new ItemHolder(), allowAll);
    }

    /**
     * Checks a status character setting and leaves its parsed formula in itemHolder. Empty is an
     * error and clears the holder. A single character is quoted and parsed as a text literal, and
     * '*' (all statuses) is refused unless allowAll. Longer text is parsed as a formula that must
     * yield text; when it is a literal its string form must be three characters long, the middle
     * one being checked for '*'.
     */
    public static void validateStatusChar(AppDefinition handler, StringBuilder sb, String context, String location, String typeName, String itemId, String statusChar, String label, ItemHolder itemHolder, boolean allowAll) {
        IntHolder errorStart = new IntHolder();
        IntHolder errorLength = new IntHolder();
        if (StringUtils.isEmpty(statusChar)) {
            appendValidationError(sb, context, location, typeName, itemId, StringUtils.formatString(Messages.get("ValidErr_StatusCharNotDef"), label));
            itemHolder.item = null;
        } else if (statusChar.length() == 1) {
            FormulaParser.parseCore(handler, "\"" + statusChar + "\"", null, itemHolder, errorStart, errorLength);
            if (!allowAll && statusChar.charAt(0) == '*') {
                appendValidationError(sb, context, location, typeName, itemId, StringUtils.formatString(Messages.get("ValidErr_StatusCharAllStatus"), label));
            }
        } else {
            int parseResult = FormulaParser.parseCore(handler, statusChar, null, itemHolder, errorStart, errorLength);
            if (parseResult != 0) {
                appendFormulaError(sb, context, location, typeName, itemId, StringUtils.formatString(Messages.get("FormulaStatusCharacter"), label), parseResult, statusChar, errorStart.value, errorLength.value);
            } else if (itemHolder.item.getResultType() == Value.TEXT) {
                FormulaParser parsed = itemHolder.item;
                // A text formula whose root is not a literal is accepted as is.
                if (parsed.root instanceof FormulaLiteral) {
                    String literal = parsed.toString();
                    if (literal.length() != 3) {
                        appendValidationError(sb, context, location, typeName, itemId, StringUtils.formatString(Messages.get("ValidErr_StatusCharBadData"), label));
                    } else if (!allowAll && literal.charAt(1) == '*') {
                        appendValidationError(sb, context, location, typeName, itemId, StringUtils.formatString(Messages.get("ValidErr_StatusCharAllStatus"), label));
                    }
                }
            } else {
                appendValidationError(sb, context, location, typeName, itemId, StringUtils.formatString(Messages.get("ValidErr_StatusCharBadData"), label));
            }
        }
    }

    /**
     * Adds an error when targetId is empty, names no item, or names an item in another subroutine
     * section. Items of section 0 can be referenced from anywhere; with subroutine 2, a target of
     * order 1 is refused while orders 0 and 2 pass.
     */
    public static void validateItemReference(AppDefinition handler, StringBuilder sb, String context, String location, String typeName, String itemId, String targetId, String label, int subroutine) {
        if (StringUtils.isEmpty(targetId)) {
            appendValidationError(sb, context, location, typeName, itemId, StringUtils.formatString(Messages.get("ValidErr_ItemNotDefined"), label));
            return;
        }
        FlowItem target = handler.items.findByHandle(targetId);
        if (target == null) {
            appendValidationError(sb, context, location, typeName, itemId, StringUtils.format(Messages.get("ValidErr_ItemNotExist"), label, targetId));
        } else if (target.getOrder() != subroutine && target.getOrder() != 0) {
            appendValidationError(sb, context, location, typeName, itemId, StringUtils.format(Messages.get("ValidErr_ItemInOtherSub"), label, targetId));
        }
    }

    /**
     * Appends line after a newline separator unless sb is empty.
     */
    public static void appendLine(StringBuilder sb, String line) {
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(line);
    }

    /**
     * Appends one message formatted with context, location, type name and, when given, the item
     * id, separated from earlier ones by a newline.
     */
    public static void appendValidationError(StringBuilder sb, String context, String location, String typeName, String itemId, String message) {
        if (sb.length() > 0) {
            sb.append('\n');
        }
        if (StringUtils.isEmpty(itemId)) {
            sb.append(StringUtils.format(Messages.get("ValidErr_FormatWithoutID"), context, location, typeName, message));
        } else {
            sb.append(StringUtils.format(Messages.get("ValidErr_FormatWithID"), context, location, typeName, itemId, message));
        }
    }

    /**
     * Like appendValidationError, with the message built by formulaErrorText from the parse code
     * and error span.
     */
    public static void appendFormulaError(StringBuilder sb, String context, String location, String typeName, String itemId, String label, int code, String formula, int start, int length) {
        if (sb.length() > 0) {
            sb.append('\n');
        }
        String errorText = formulaErrorText(code, formula, label, start, length);
        if (StringUtils.isEmpty(itemId)) {
            sb.append(StringUtils.format(Messages.get("ValidErr_FormulaFormatWithoutID"), context, location, typeName, errorText));
        } else {
            sb.append(StringUtils.format(Messages.get("ValidErr_FormulaFormatWithID"), context, location, typeName, itemId, errorText));
        }
    }

    /**
     * Describes a parse failure: the label, then the localized text for the error code from
     * FormulaError.errorMessages. When length is positive the span of the formula at start is
     * passed to the trailing format call; otherwise, except for code 1, the formula cut to its
     * first 30 characters is.
     */
    public static String formulaErrorText(int code, String formula, String label, int start, int length) {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.formatString(Messages.get("ValidErr_FormulaParsing"), label));
        sb.append(Messages.get("FormErr_" + FormulaError.errorMessages[code]));
        if (length > 0) {
            sb.append(String.format("", StringUtils.substringLength(formula, start, length)));
        } else if (code != 1) {
            if (formula.length() > 30) {
                sb.append(String.format("", formula.substring(0, 30)));
            } else {
                sb.append(String.format("", formula));
            }
        }
        return sb.toString();
    }

    /**
     * Preallocates session objects for every item, in order, into the current ClientState; it
     * stops early with true when an item sets stopped, and returns false with an error naming the
     * failing item. The state text is set to the key up to its first '+'.
     */
    public boolean executeItems(ClientSession clientSession) {
        clientSession.loadState = 2;
        int indexOf = this.key.indexOf(43);
        int i = 0;
        if (indexOf == -1) {
            clientSession.clientState.text = this.key;
        } else {
            clientSession.clientState.text = this.key.substring(0, indexOf);
        }
        try {
            // items.size() is read on each pass.
            while (i < this.items.size()) {
                if (!executeItem(clientSession, i, 0, -1)) {
                    FlowItem item = this.items.getAt(i);
                    clientSession.addErrorLine(StringUtils.format(Messages.lookup(0, "ProcessingItem"), item.getTypeName(), item.getLabel()));
                    return false;
                } else if (clientSession.stopped) {
                    return true;
                } else {
                    i++;
                }
            }
            return true;
        } catch (Exception e) {
            clientSession.addErrorLine(e.getMessage());
            clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, ""), this.name));
        }
        return false;
    }

    /**
     * Creates the session value an item needs before running: record sets for query, download and
     * table items, maps for mapped query and object items, an empty string for input fields, the
     * form and its controls, and a typed default for variables. Other items need nothing and give
     * true. Exceptions are reported with the item's index and give false.
     */
    private boolean executeItem(ClientSession clientSession, int index, int unusedStart, int unusedEnd) {
        FlowItem item = this.items.getAt(index);
        boolean result = false;
        try {
            if (item instanceof QuerySource) {
                QuerySource querySource = (QuerySource) item;
                if (querySource.useMapper) {
                    result = addSessionObject(clientSession, item.getLabel(), querySource.dataMapper.buildMapFor(item.getLabel()));
                } else {
                    RecordSet recordSet = new RecordSet(querySource.columns);
                    // Record set file names carry the state depth: an item Orders with one state
                    // already stacked gets Orders_2.
                    recordSet.fileName = item.getLabel() + "_" + String.valueOf(clientSession.getEntryStackSize() + 1);
                    recordSet.fileExtension = "api";
                    recordSet.source = querySource;
                    result = addSessionObject(clientSession, item.getLabel(), (Object) recordSet);
                }
            } else if (item instanceof ObjectReferenceStep) {
                result = addSessionObject(clientSession, item.getLabel(), ((ObjectReferenceStep) item).reference.buildMapFor(item.getLabel()));
            } else if (item instanceof DownloadCommand) {
                DownloadCommand downloadCommand = (DownloadCommand) item;
                RecordSet recordSet = new RecordSet(downloadCommand.columns);
                recordSet.fileName = item.getLabel() + "_" + String.valueOf(clientSession.getEntryStackSize() + 1);
                recordSet.fileExtension = "";
                recordSet.source = downloadCommand;
                result = addSessionObject(clientSession, item.getLabel(), (Object) recordSet);
            } else if (item instanceof InputFieldItem) {
                result = addSessionObject(clientSession, item.getLabel(), "");
            } else if (item instanceof FormItem) {
                FormItem formItem = (FormItem) item;
                boolean added = addSessionObject(clientSession, item.getLabel(), formItem);
                for (int i = 0; i < formItem.getControls().size(); i++) {
                    ItemBase itemBase = formItem.getControls().get(i);
                    added &= addSessionObject(clientSession, itemBase.name, itemBase);
                }
                result = added;
            } else if (item instanceof TableItem) {
                TableItem tableStep = (TableItem) item;
                RecordSet recordSet = new RecordSet(tableStep.fieldList);
                recordSet.version = tableStep.version;
                recordSet.fileName = tableStep.fileName;
                recordSet.openMode = FileMode.OpenOrCreate;
                recordSet.fileExtension = "tab";
                recordSet.source = tableStep;
                boolean keyFieldsSet = recordSet.setKeyFields(clientSession, tableStep.sortFields);
                if (keyFieldsSet) {
                    boolean added = addSessionItem(clientSession, item.getLabel(), recordSet);
                    tableStep.execute(clientSession, this);
                    result = added;
                } else {
                    result = keyFieldsSet;
                }
            } else {
                // Variables start as empty text, 0.0 or the current date for data types 1, 2 or 3;
                // other types get nothing and succeed.
                if (item instanceof VariableItem) {
                    int dataType = ((VariableItem) item).dataType;
                    if (dataType == 1) {
                        return addSessionObject(clientSession, item.getLabel(), "");
                    }
                    if (dataType == 2) {
                        return addSessionObject(clientSession, item.getLabel(), Double.valueOf(0.0d));
                    }
                    if (dataType == 3) {
                        return addSessionObject(clientSession, item.getLabel(), new Date());
                    }
                }
                result = true;
            }
        } catch (Exception e) {
            clientSession.addErrorLine(e.getMessage());
            clientSession.addErrorLine(StringUtils.format(Messages.lookup(0, "ExcptOnLoadAppItem"), this.name, String.valueOf(index)));
        }
        return result;
    }

    /**
     * Puts a value into the current state's properties under id. A null value, an empty id or an
     * id already present is reported and gives false. Composite controls add their children too,
     * and children of a tab container get a name made from the container's name and the child's; a
     * child's failure is reported but does not change the result.
     */
    public static boolean addSessionObject(ClientSession clientSession, String id, Object value) {
        boolean result = true;
        try {
            if (value == null) {
                throw new Exception("Session object is null.");
            }
            if (StringUtils.isEmpty(id)) {
                throw new Exception("ID is null or empty.");
            }
            if (clientSession.clientState.properties.containsKey(id)) {
                throw new Exception("" + id + "] already exists.");
            }
            clientSession.clientState.properties.put(id, value);
            if (value instanceof CompositeControl) {
                CompositeControl compositeControl = (CompositeControl) value;
                for (int i = 0; i < compositeControl.getChildren().size(); i++) {
                    ItemBase itemBase = compositeControl.getChildren().get(i);
                    addSessionObject(clientSession, compositeControl instanceof FormTabContainer ? compositeControl.name + "" + itemBase.name : itemBase.name, itemBase);
                }
            }
        } catch (Exception e) {
            clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, ""), e.getMessage()));
            clientSession.addErrorLine(StringUtils.format(Messages.lookup(0, "ExcptOnLoadSessionObj"), clientSession.clientState.text, id));
            result = false;
        }
        return result;
    }

    /**
     * Puts a record set into the session-wide map, keeping the first one for an id: a second table
     * with the same id is dropped and the result is still true. A null record set or empty id
     * gives false.
     */
    public static boolean addSessionItem(ClientSession clientSession, String id, RecordSet recordSet) {
        boolean result = true;
        try {
            if (recordSet == null) {
                throw new Exception("Session object is null.");
            }
            if (StringUtils.isEmpty(id)) {
                throw new Exception("ID is null or empty.");
            }
            if (!clientSession.recordSets.containsKey(id)) {
                clientSession.recordSets.put(id, recordSet);
            }
        } catch (Exception e) {
            clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, ""), e.getMessage()));
            clientSession.addErrorLine(StringUtils.format(Messages.lookup(0, "ExcptOnLoadSessionObj"), clientSession.clientState.text, id));
            result = false;
        }
        return result;
    }

    /**
     * Builds a definition from a header's name:value fields. Names are matched case-insensitively;
     * a field without ':' before a value, with no name or with no value aborts with null.
     * Recognized fields set key, name or app prefix, description, override formula, start item,
     * metric option, customer id and parameters; other names are ignored.
     */
    public static AppDefinition parseApplication(ClientSession clientSession, ArrayList<String> fields) {
        AppDefinition handler = new AppDefinition();
        ItemHolder itemHolder = new ItemHolder();
        for (String field : fields) {
            int colon = field.indexOf(58);
            if (colon < 1 || colon == field.length() - 1) {
                clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, ""), field));
                return null;
            }
            String fieldName = field.substring(0, colon).toLowerCase(Locale.US);
            String value = field.substring(colon + 1);
            // A key with '+' sets the session's appPrefix to the part before it instead of the
            // name: "Sales+v2" gives prefix "Sales" and no name.
            if (fieldName.equals("") || fieldName.equals("key")) {
                handler.key = value;
                int plus = value.indexOf(43);
                if (plus == -1) {
                    handler.setName(value);
                } else {
                    clientSession.appPrefix = value.substring(0, plus);
                }
            } else if (fieldName.equals("desc")) {
                // The description is a formula evaluated without a session; only a successful text
                // result is kept, and anything else is ignored silently.
                if (FormulaParser.parse(null, value, null, itemHolder) == 0 && itemHolder.item.calculate(null) == 0 && itemHolder.item.getResultType() == Value.TEXT) {
                    handler.setDescription(itemHolder.item.getText());
                }
            } else if (fieldName.equals("over")) {
                handler.overrideFormula = unquote(value);
            } else if (fieldName.equals("start")) {
                handler.startItemId = value;
            } else if (fieldName.equals("pmoptions")) {
                Log.d("PlatformMetricOption", "prefixPlatformMeticsOptions is " + value);
                int option = -1;
                int hashCode = value.hashCode();
                if (hashCode != -1678573804) {
                    if (hashCode != 752795025) {
                        if (hashCode == 1963946365 && value.equals("All_On")) {
                            option = 0;
                        }
                    } else if (value.equals("All_Off")) {
                        option = 1;
                    }
                } else if (value.equals("By_Element")) {
                    option = 2;
                }
                if (option == 0) {
                    handler.metricOption = PlatformMetricOption.PlatformMetricOption_AllOn;
                } else if (option == 1) {
                    handler.metricOption = PlatformMetricOption.PlatformMetricOption_AllOff;
                } else if (option != 2) {
                    handler.metricOption = PlatformMetricOption.PlatformMetricOption_AllOn;
                } else {
                    handler.metricOption = PlatformMetricOption.PlatformMetricOption_ByElement;
                }
            } else if (fieldName.equals("custid")) {
                // Also copied to the session at once, so the customer check in runApplication sees
                // it on a fresh load.
                handler.customerId = value;
                clientSession.appCustomerId = handler.customerId;
            } else if (fieldName.equals("parm")) {
                ArrayList<String> parts;
                try {
                    parts = splitFields(value, ';');
                } catch (Exception e) {
                    clientSession.addErrorLine(e.getMessage());
                    clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, "ParsingAppParam"), value));
                    return null;
                }
                int size = parts.size();
                String defaultValue = null;
                int dataType = 0;
                boolean byReference = false;
                String paramName = "";
                for (int i = 0; i < size; i++) {
                    String part = parts.get(i);
                    int tilde = part.indexOf(126);
                    if (tilde < 1 || tilde == part.length() - 1) {
                        clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, ""), part));
                        return null;
                    }
                    String partName = part.substring(0, tilde).toLowerCase(Locale.US);
                    String partValue = part.substring(tilde + 1);
                    if (partName.equals("")) {
                        if (StringUtils.isEmpty(paramName)) {
                            paramName = partValue;
                        }
                    } else if (partName.equals("")) {
                        if (dataType == 0) {
                            if (partValue.equalsIgnoreCase("")) {
                                dataType = 1;
                            } else if (partValue.equalsIgnoreCase("")) {
                                dataType = 2;
                            } else if (partValue.equalsIgnoreCase("")) {
                                dataType = 3;
                            } else {
                                clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, "UnknownParamType"), partValue));
                                return null;
                            }
                        }
                    } else if (partName.equals("")) {
                        if (partValue.equalsIgnoreCase("")) {
                            byReference = false;
                        } else if (partValue.equalsIgnoreCase("")) {
                            byReference = true;
                        } else {
                            clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, "UnknownParamDir"), part));
                            return null;
                        }
                    } else if (partName.equals("")) {
                        defaultValue = unquote(partValue);
                    }
                }
                // An empty default after unquoting is treated as no default.
                if (StringUtils.isEmpty(paramName)) {
                    clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, "MissingParamName"), value));
                    return null;
                } else if (dataType == 0) {
                    clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, "ParamTypeMIssing"), value));
                    return null;
                } else if (StringUtils.isEmpty(defaultValue)) {
                    if (!handler.addParameter(paramName, dataType, byReference)) {
                        clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, "AddingAppParam"), paramName));
                        return null;
                    }
                } else if (!handler.addParameterWithDefault(paramName, dataType, byReference, defaultValue)) {
                    clientSession.addErrorLine(StringUtils.formatString(Messages.lookup(0, "AddingAppParam"), paramName));
                    return null;
                }
            }
        }
        return handler;
    }

    /**
     * Splits text on separator, ignoring separators inside double quotes; inside quotes a
     * backslash makes the next character literal, so an escaped quote does not end the quoted
     * part. Quotes and backslashes stay in the fields. For a:1,desc:"x, \"y\"",b the fields are
     * a:1, desc:"x, \"y\"" and b. Empty text yields one empty field, a trailing separator an empty
     * last field, and an unclosed quote throws.
     */
    public static ArrayList<String> splitFields(String text, char separator) throws Exception {
        ArrayList<String> fields = new ArrayList<>();
        char[] chars = text.toCharArray();
        boolean inQuotes = false;
        int start = 0;
        boolean escaped = false;
        for (int i = 0; i < chars.length; i++) {
            if (escaped) {
                escaped = false;
            } else if (chars[i] == '\"') {
                inQuotes ^= true;
            } else if (inQuotes) {
                if (chars[i] == '\\') {
                    escaped = true;
                }
            } else if (chars[i] == separator) {
                fields.add(new String(chars, start, i - start));
                start = i + 1;
            }
        }
        if (!inQuotes) {
            fields.add(new String(chars, start, chars.length - start));
            return fields;
        }
        throw new Exception("Unclosed quotes in application line");
    }

    /**
     * Adds a parameter unless the name is empty, the type is 0 or an item with that id exists.
     * Parameters are kept ahead of all other items: when only parameters exist it appends,
     * otherwise it inserts at the parameter count, so with items P1, P2, X a new P3 goes to index
     * 2.
     */
    private boolean addParameter(String paramName, int dataType, boolean byReference) {
        if (StringUtils.isEmpty(paramName)) {
            return false;
        }
        if (dataType == 0) {
            return false;
        }
        if (this.items.findByHandle(paramName) != null) {
            return false;
        }
        if (getParams().size() == this.items.size()) {
            try {
                addItem(new ParameterItem(paramName, "", dataType, byReference));
            } catch (Exception e) {
                // a duplicate id is silently ignored
            }
        } else {
            insertItem(getParams().size(), new ParameterItem(paramName, "", dataType, byReference));
        }
        return true;
    }

    /**
     * Same as addParameter, passing the default value to the new ParameterItem.
     */
    private boolean addParameterWithDefault(String paramName, int dataType, boolean byReference, String defaultValue) {
        if (StringUtils.isEmpty(paramName)) {
            return false;
        }
        if (dataType == 0) {
            return false;
        }
        if (this.items.findByHandle(paramName) != null) {
            return false;
        }
        if (getParams().size() == this.items.size()) {
            try {
                addItem(new ParameterItem(paramName, "", dataType, byReference, defaultValue));
            } catch (Exception e) {
                // a duplicate id is silently ignored
            }
        } else {
            insertItem(getParams().size(), new ParameterItem(paramName, "", dataType, byReference, defaultValue));
        }
        return true;
    }

    /**
     * Fills the holders with the name, data type and required flag of the index-th parameter,
     * which runApplication treats as by-reference; an index out of range clears them and returns
     * false.
     */
    private boolean getParameter(int index, StringHolder nameHolder, IntHolder typeHolder, FlagBox flagBox) {
        ParameterItem parameterItem;
        if (index >= 0 && index < getParams().size()) {
            parameterItem = getParams().get(index);
        } else {
            parameterItem = null;
        }
        if (parameterItem == null) {
            nameHolder.value = "";
            typeHolder.value = 0;
            flagBox.enabled = false;
            return false;
        }
        nameHolder.value = parameterItem.getLabel();
        typeHolder.value = parameterItem.dataType;
        flagBox.enabled = parameterItem.required;
        return true;
    }

    /**
     * Decides whether a header's fields mark the start of the app sought: the id field must carry
     * appKey, and the "start" field must suit the load mode, Form for 'f', Wire for 'w',
     * BusinessRule for 'r', and anything but Form for 's'. Any field without a name or value makes
     * it false.
     */
    private static boolean isStartItemFor(String appKey, char loadMode, ArrayList<String> fields) {
        Iterator<String> iterator = fields.iterator();
        boolean idMatches = false;
        boolean startMatches = false;
        while (iterator.hasNext()) {
            String field = iterator.next();
            int colon = field.indexOf(58);
            if (colon < 1 || colon == field.length() - 1) {
                return false;
            }
            String fieldName = field.substring(0, colon).toLowerCase(Locale.US);
            String value = field.substring(colon + 1);
            if (fieldName.equals("") && value.equals(appKey)) {
                idMatches = true;
            }
            if (fieldName.equals("start") && (loadMode != 'f'
                    ? loadMode != 'w' ? loadMode != 'r' ? loadMode == 's' && !value.equals("Form") : value.equals("BusinessRule")
                    : value.equals("Wire") : value.equals("Form"))) {
                startMatches = true;
            }
            // A further check clears startMatches unless the field's value is the load-mode
            // character itself, so field order matters: a start match made before such a field can
            // be undone, one made after it stands.
            if (fieldName.equals("")) {
                startMatches = startMatches && value.equals(String.valueOf(loadMode));
            }
        }
        return idMatches && startMatches;
    }
}
