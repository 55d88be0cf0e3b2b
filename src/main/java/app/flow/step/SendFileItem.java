/*
 * Defines a flow step that uploads a local file through session.client.sendFile and routes on by
 * setting session.clientState.token to the next, cancel or error connector. load reads "key:value"
 * fields, and render validates the path formula, the target variable and the connector references.
 * execute resolves the file name and checks the path, optionally adds a timestamp to the name,
 * sends the file, maps the ServerStatus into a status code and message, and stores the sent name
 * in a property. valueHolder is shared: within this class only render fills it, and execute
 * calculates that parsed formula when not in binary mode.
 */
package app.flow.step;

import android.util.Log;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import app.cache.list.SessionTracer;
import app.cache.list.StorageLocation;
import app.comm.status.ServerStatus;
import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.Stopwatch;
import app.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class SendFileItem extends FlowItem {
    /**
     * When true, execute skips the reserved-user and host-active check.
     */
    private boolean anonymous = false;
    /**
     * Formula text that must evaluate to TEXT; used only when binaryFlag is false.
     */
    private String dirPath = "";
    /**
     * Handle of the variable that receives the sent file's name; render requires a VariableItem
     * with dataType 1.
     */
    private String sendFileVar;
    /**
     * Property name passed to getPropertyText to obtain the file name in binary mode.
     */
    private String fileName = "";
    private boolean binaryFlag = false;
    /**
     * In path mode this prefixes a timestamp to the file name; in binary mode it is passed to
     * getPropertyText.
     */
    private boolean renameFlag = false;
    private StringPair nextConnector;
    private StringPair cancelConnector;
    private StringPair errorConnector;

    /**
     * Holds the dirPath formula parsed by render and calculated by execute.
     */
    private ItemHolder valueHolder = new ItemHolder();

    public SendFileItem(String itemId, String itemName) {
        super(itemId, itemName);
    }

    /**
     * The three label helpers return "" for a missing connector, and that value is passed to
     * validateItemReference or stored as the token.
     */
    private String cancelLabel() {
        StringPair stringPair = this.cancelConnector;
        return stringPair == null ? "" : stringPair.label;
    }

    private String nextLabel() {
        StringPair stringPair = this.nextConnector;
        return stringPair == null ? "" : stringPair.label;
    }

    private String commErrLabel() {
        StringPair stringPair = this.errorConnector;
        return stringPair == null ? "" : stringPair.label;
    }

    @Override
    public String getTypeName() {
        return "SendFile";
    }

    @Override
    public String getDetail() {
        return "";
    }

    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {
        // Collects every validation error as text; an empty result means none were found.
        StringBuilder sb = new StringBuilder();
        IntHolder row = new IntHolder();
        IntHolder col = new IntHolder();
        // Binary mode checks only the cancel connector and skips the path formula; path mode
        // parses dirPath and requires a TEXT result.
        if (this.binaryFlag) {
            AppDefinition.validateItemReference(appDef, sb, context, location, getTypeName(), getName(), cancelLabel(), Messages.getMessage("NextItem_Cancel"), subroutine);
        } else {
            // A nonzero return is an error code, and row and col receive the position of the error
            // in the formula.
            int ret = FormulaParser.parseCore(appDef, this.dirPath, null, this.valueHolder, row, col);
            if (ret != 0) {
                AppDefinition.appendFormulaError(sb, context, location, getTypeName(), getName(), Messages.getMessage("FormulaPathName"), ret, this.dirPath, row.value, col.value);
            } else if (this.valueHolder.item.getResultType() != Value.TEXT) {
                String[] params = new String[]{Messages.getMessage("FormulaPathName"), Messages.getMessage("TypeString")};
                AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(), StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), params));
            }
        }
        if (this.sendFileVar != null) {
            FlowItem item = appDef.items.findByHandle(this.sendFileVar);
            // A missing handle yields null, which fails instanceof and reports the wrong-item
            // error listing the variable and parameter kinds.
            if (item instanceof VariableItem) {
                if (((VariableItem) item).dataType != 1) {
                    AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(), Messages.getMessage("ValidErr_SendFileVarNotString"));
                }
            } else {
                String[] kinds = new String[]{VariableItem.getKind(), ParameterItem.getKind()};
                AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(), StringUtils.format(Messages.getMessage("ValidErr_SendFileVarWrongItem"), kinds));
            }
        }
        AppDefinition.validateItemReference(appDef, sb, context, location, getTypeName(), getName(), nextLabel(), Messages.getMessage("NextItem_Next"), subroutine);
        AppDefinition.validateItemReference(appDef, sb, context, location, getTypeName(), getName(), commErrLabel(), Messages.getMessage("NextItem_CommErr"), subroutine);
        return sb.toString();
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> fields) {
        for (String assign : fields) {
            int index = assign.indexOf(':');
            // Same field rule as other items: keys are case-insensitive, and an empty key or empty
            // value is skipped.
            if (index >= 1 && index != assign.length() - 1) {
                String key = assign.substring(0, index).toLowerCase();
                String value = assign.substring(index + 1);
                if (key.equals("dir")) {
                    this.dirPath = AppDefinition.unquote(value);
                } else if (key.equals("sfv")) {
                    this.sendFileVar = value;
                } else if (key.equals("bf")) {
                    this.binaryFlag = AppDefinition.parseYesNo(value, false);
                } else if (key.equals("ff")) {
                    this.fileName = AppDefinition.unquote(value);
                } else if (key.equals("next")) {
                    this.nextConnector = parseConnector(value, "NextConnector");
                } else if (key.equals("errnext")) {
                    this.errorConnector = parseConnector(value, "OnErrorConnector");
                } else if (key.equals("anon")) {
                    this.anonymous = AppDefinition.parseYesNo(value, false);
                } else if (key.equals("cancel")) {
                    this.cancelConnector = parseConnector(value, "CancelConnector");
                } else if (key.equals("met")) {
                    // Metrics default to on, whereas the other yes/no flags default to off.
                    this.metricsEnabled = AppDefinition.parseYesNo(value, true);
                } else if (key.equals("renfi")) {
                    // Only the exact value "y" enables renaming; this flag does not go through
                    // parseYesNo.
                    this.renameFlag = value.equals("y");
                }
            }
        }
        return true;
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> fields) {
        // Accepts any fields without checking them.
        return true;
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition appDef) {

        // Decided once; the finally block uses this value even on early returns.
        boolean enableMetrics = shouldLogMetric(appDef);
        Stopwatch stopwatch = new Stopwatch(enableMetrics);
        // Stays 0 unless the send succeeds while metrics are enabled.
        long binarySize = 0;
        try {
            PageHolder consumeData = new PageHolder();
            if (!Services.fileOptions.isZebraBuild()) {
                // When the build check fails, the step routes to the error connector with status 1
                // and sends nothing, but still returns true.
                session.clientState.statusCode = 1.0d;
                session.clientState.statusMessage = Messages.getMessage("CommDisabled");
                session.clientState.token = commErrLabel();
                session.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "Download Execute(): Download %s:%f message status: %s", getLabel(), Double.valueOf(session.clientState.statusCode), session.clientState.statusMessage);
            } else if (anonymous || !session.isReservedUser() || session.isHostActive()) {
                // reset and start the shared logger before the transfer
                Services.logger.setProgressVisible(false);
                // Resets the shared progress logger; every exit path from this branch calls
                // endProgress.
                Services.logger.setProgressStep(0, 100);
                Services.logger.setProgress(0);
                Services.logger.resetProgress();
                String localFileName = "";
                if (binaryFlag) {
                    localFileName = session.getPropertyText(fileName, renameFlag);
                    // An exact "cancelled" result routes to the cancel connector and returns
                    // without sending.
                    if (localFileName.equals("cancelled")) {
                        session.clientState.token = cancelLabel();
                        Services.logger.endProgress();
                        return true;
                    }
                } else if (valueHolder.item.calculate(session, consumeData) != 0) {
                    // A formula failure returns false and stops the flow, unlike path and send
                    // failures, which route to the error connector and return true.
                    session.addErrorLine(StringUtils.formatString(Messages.getMessage("EvalFormulaErr"), Messages.getMessage("FormulaSourcePath")));
                    Services.logger.endProgress();
                    return false;
                } else {
                    // Normalises separators, e.g. "out\a.txt" becomes "out/a.txt".
                    localFileName = StringUtils.replace(consumeData.page.text, "\\", "/");
                    // Uses the configured local path when it is non-empty; otherwise joins
                    // session.emptyText with it.
                    String basePath = !StringUtils.isEmpty(session.configStore.getLocalFilePath()) ? session.configStore.getLocalFilePath() : StringUtils.joinPath(session.emptyText, session.configStore.getLocalFilePath());
                    // An unsafe joined path sets DestPathDirError, routes to the error connector
                    // and sends nothing.
                    if (!FileStorage.isPathSafe(StringUtils.joinPath(basePath, localFileName))) {
                        session.clientState.setError(ErrorCode.DestPathDirError, Messages.getMessage("DestPathDirError"));
                        session.clientState.token = commErrLabel();
                        session.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "WARNING [%f] %s processing application element [%s]", Double.valueOf(session.clientState.getStatusCode()), session.clientState.getStatusMessage(), getLabel());
                        Services.logger.endProgress();
                        return true;
                    }
                    if (renameFlag) {
                        // The new name is fourteen digits (month, day, year, hour, minute,
                        // second), then "_", then the old name, e.g. "a.txt" becomes "<14
                        // digits>_a.txt".
                        SimpleDateFormat ft = new SimpleDateFormat("MMddyyyyHHmmss");
                        Date crt = new Date();
                        File fileLocal = new File(FileStorage.getLocationPath(AppMain.appRepository, StorageLocation.LOCAL), localFileName);
                        String modifedFileName = ft.format(crt) + "_" + localFileName;
                        File newFileLocal = new File(FileStorage.getLocationPath(AppMain.appRepository, StorageLocation.LOCAL), modifedFileName);
                        // Renames an existing local file; the new name is sent even when no file
                        // existed.
                        if (fileLocal.exists()) {
                            fileLocal.renameTo(newFileLocal);
                        }
                        localFileName = modifedFileName;
                    }
                }
                ServerStatus serverStatus;
                ArrayList<String> dataBuf = new ArrayList<>();
                if (binaryFlag) {
                    // Splits at the last "/", so "sub/dir/a.bin" sends name "a.bin" from path
                    // "sub/dir", and a name with no slash (i = -1) sends the whole string with
                    // path "".
                    int i = localFileName.lastIndexOf("/");
                    String newFileName = localFileName.substring(i + 1);
                    String newSrcPath = i >= 0 ? localFileName.substring(0, i) : "";
                    serverStatus = session.client.sendFile(newFileName, newSrcPath, false, dataBuf, StorageLocation.LOCAL);
                } else {
                    // Path mode sends the whole relative name with an empty source path.
                    serverStatus = session.client.sendFile(localFileName, "", false, dataBuf, StorageLocation.LOCAL);
                }
                switch (serverStatus) {
                    case OK:
                        Log.d("SendFile", "OK");
                        session.clientState.token = nextLabel();
                        if (shouldLogMetric(appDef)) {
                            // The file size is measured only for the metrics record.
                            binarySize = FileStorage.getFileLength(localFileName, StorageLocation.LOCAL);
                            break;
                        }
                        break;
                    case ErrorReply:
                        Log.d("SendFile", "ErrorReply");
                        // A server error reply gives status 2 and uses the first reply line as the
                        // message, or "" when there is none.
                        session.clientState.statusCode = 2.0d;
                        session.clientState.statusMessage = dataBuf.size() > 0 ? dataBuf.get(0) : "";
                        session.clientState.token = commErrLabel();
                        session.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "WARNING [%f] %s processing application element [%s]", Double.valueOf(session.clientState.getStatusCode()), session.clientState.getStatusMessage(), getLabel());
                        break;
                    default:
                        // Any other status gives 1000, with the reply text or a formatted message
                        // carrying the status code.
                        session.clientState.statusCode = 1000.0d;
                        if (dataBuf.size() == 0 || StringUtils.isEmpty(dataBuf.get(0))) {
                            String[] params = new String[]{serverStatus.getCode()};
                            session.clientState.statusMessage = StringUtils.format(Messages.getMessage("UnanticipatedError"), params);
                        } else {
                            session.clientState.statusMessage = dataBuf.get(0);
                        }
                        session.clientState.token = commErrLabel();
                        session.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "WARNING [%f] %s processing application element [%s]", Double.valueOf(session.clientState.getStatusCode()), session.clientState.getStatusMessage(), getLabel());
                        break;
                }
                // Runs after every send outcome, storing only the part after the last "/", e.g.
                // "out/a.txt" stores "a.txt".
                if (!(sendFileVar == null || StringUtils.isEmpty(localFileName))) {
                    int i = localFileName.lastIndexOf("/");
                    String newFileName = localFileName.substring(i + 1);
                    session.clientState.properties.put(sendFileVar, newFileName);
                }
                Services.logger.endProgress();
            } else {
                // A reserved user with an inactive host on a non-anonymous step fails
                // authentication and sends nothing.
                session.clientState.setError(ErrorCode.AuthenticationFailed, Messages.getMessage("AuthenticationCanceledError"));
                session.clientState.token = commErrLabel();
            }
        } finally {
            // Runs on every return path, writing one record with the elapsed time and the sent
            // size.
            if (enableMetrics) {
                long executionTimeMillis = stopwatch.elapsedMillis();
                long binaryFileSize = binarySize;
                Log.d("SendFile", "Exec time is " + executionTimeMillis + " Binary size is " + binaryFileSize);
                Metrics.writeAppItemRecord(ActionType.SendFile, AppDefinition.unquote(getName()), String.valueOf(binaryFileSize), null, String.valueOf(executionTimeMillis), null);
            }
        }
        // Every path returns true except a failed path formula.
        return true;
    }
}
