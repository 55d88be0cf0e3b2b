/*
 * Resolves a file path from a formula at run time, opens it through the session and routes the
 * flow by storing a connector label in session.clientState.token. load reads "key:value" lines to
 * fill the path formula text, the connectors and the metrics flag. render passes that text to
 * FormulaParser.parseCore with the formula holder, checks that the result is text and checks
 * connector references. execute calculates formula.item from that holder. Paths starting with HTTP
 * in any letter case open as OTHER, while other paths are slash-normalized, canonicalized and
 * stripped of a LOCAL or REPOSITORY directory prefix. With metrics on, the run time and, for local
 * files, the file length are recorded in a finally block.
 */
package app.flow.step;

import android.annotation.SuppressLint;
import android.util.Log;

import app.cache.list.SessionTracer.TraceCategory;
import app.cache.list.StorageLocation;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Stopwatch;
import app.util.StringUtils;
import app.device.ActionType;
import app.scanner.FileStorage;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

/**
 * Open file app element.
 */
public final class OpenFileItem extends FlowItem {
    /**
     * Next element.
     */
    private StringPair nextConnector;
    /**
     * Element to use when file system is unsupported.
     */
    private StringPair unsupportedConnector;
    /**
     * Element to use when there is an error.
     */
    private StringPair errorConnector;
    /**
     * Formula storing the file path.
     */
    private String formulaPath;
    /**
     * The formula that returns the file path.
     */
    private ItemHolder formula;
    /**
     * True if has unsupported connector.
     */
    private boolean hasUnsupported;

    /**
     * Directory key.
     */
    private String dirKey;

    /**
     * Constructor.
     */
    public OpenFileItem(String itemId, String itemName) {
        super(itemId, itemName);

        // load lowercases keys before comparing them, so this key must stay lowercase to match.
        dirKey = "dir"; //$NON-NLS-1$
        formula = new ItemHolder();
        // Stays false until load reads an "unsup" line; execute then chooses between jumping to
        // that connector and failing.
        hasUnsupported = false;
    }

    /**
     * Gets next connector.
     * 
     * @return <b>String</b> The next connector.
     */
    private String getNextTarget() {
        // An empty label stands for a connector that was never loaded; render still passes it to
        // validateItemReference.
        return (this.nextConnector == null ? "" : this.nextConnector.label);
    }

    /**
     * Gets error connector.
     * 
     * @return <b>String</b> The error connector.
     */
    private String getErrorTarget() {
        return (this.errorConnector == null ? "" : this.errorConnector.label);
    }

    /**
     * Gets unsupported connector.
     * 
     * @return <b>String</b> The unsupported connector.
     */
    private String getUnsupportedTarget() {
        // Only used when hasUnsupported is true, both in execute and in render.
        return (this.unsupportedConnector == null ? ""
                : this.unsupportedConnector.label);
    }

    /**
     * Returns false when the formula fails, the path is invalid, the file system is unsupported
     * without a connector, or opening throws. Returns true once a token is chosen, including the
     * unsafe-path case that routes to the error connector.
     */
    @SuppressWarnings("boxing")
    @SuppressLint("DefaultLocale")
    @Override
    public boolean execute(ClientSession session, AppDefinition app) {
        String path;
        String repositoryPath;
        boolean success;
        StorageLocation location;
        PageHolder res;
        boolean isMetLoggingEnabled = this.shouldLogMetric(app);
        // Stays 0 unless the file is LOCAL and metrics are on; formatSize then turns 0 into a null
        // metric value.
        long binaryFileSize = 0;
        Stopwatch stopwatch = new Stopwatch(isMetLoggingEnabled);

        try {
            // Without file system support, an "unsup" connector makes the step succeed by routing
            // there; otherwise it fails with a localized error.
            if (!session.canFileSystem) {
                // If a non-supported drive is found and there is a non-supported connector, set to it,
                // otherwise show an error and let it fail.
                if (hasUnsupported) {
                    session.clientState.token = getUnsupportedTarget();
                    return true;
                } else {
                    session.addErrorLine(Messages.get("Unsupported_FileSys"));
                    return false;
                }
            }

            // Evaluate the formula
            res = new PageHolder();
            // A nonzero result from calculate means evaluation failed, and the message names the
            // source path formula as the failing part.
            if (formula.item.calculate(session, res) != 0) {
                session.addErrorLine(StringUtils.formatString(
                        Messages.get("EvalFormulaErr"), //$NON-NLS-1$
                        Messages.get("FormulaSourcePath"))); //$NON-NLS-1$
                return false;
            }
            path = res.page.text;

            // Upper-casing makes the test case-insensitive, so a path beginning "http" or "Http"
            // is opened as OTHER and skips normalization, canonicalization and the prefix checks.
            if (path.toUpperCase().startsWith("HTTP")) { //$NON-NLS-1$
                location = StorageLocation.OTHER;
            } else {
                location = StorageLocation.LOCAL;

                // Normalize the path
                path = StringUtils.replace(path, "\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
                // This base is later joined with the relative path for the safety check; when the
                // LOCAL directory is empty, it is joined with session.emptyText instead.
                repositoryPath = FileStorage.getLocationDir(StorageLocation.LOCAL, session);
                if (StringUtils.isEmpty(repositoryPath)) {
                    repositoryPath = StringUtils.joinPath(session.emptyText,
                            FileStorage.getLocationDir(StorageLocation.LOCAL, session));
                }

                path = FileStorage.toCanonicalPath(path);
                Log.d("FileSizeCheck", "Path is " + path + " Binary size is "
                        + binaryFileSize);

                // A null result from toCanonicalPath is reported as an invalid file.
                if (path == null) {
                    session.addErrorLine(StringUtils.formatString(
                            Messages.get("EvalFormulaErr"), //$NON-NLS-1$
                            Messages.get("FileInvalid"))); //$NON-NLS-1$

                    return false;
                }
                // Check if the path is inside the local path
                if (path.startsWith(FileStorage.getLocationDir(StorageLocation.LOCAL, session))) {
                    path = path.substring(FileStorage.getLocationDir(StorageLocation.LOCAL, session).length());

                    // Check the full path
                    if (!FileStorage.isPathSafe(StringUtils.joinPath(
                            repositoryPath, path))) {
                        // An unsafe joined path sets the DestPathDirError status, routes to the
                        // error connector and traces a warning. The method returns true so the
                        // flow continues along that connector.
                        session.clientState.setError(
                                ErrorCode.DestPathDirError,
                                Messages.get("DestPathDirError")); //$NON-NLS-1$
                        session.clientState.token = getErrorTarget();
                        session.tracer
                                .traceFormatted(
                                        TraceCategory.Operations,
                                        "WARNING [%f] %s processing application element [%s]",//$NON-NLS-1$
                                        session.clientState.getStatusCode(),
                                        session.clientState.getStatusMessage(),
                                        getLabel());
                        return true;
                    }
                } else if (path
                        .startsWith(FileStorage.getLocationDir(StorageLocation.REPOSITORY, session))) {
                    // Strips the repository prefix the same way and switches the location, so no
                    // file length is measured for it.
                    path = path.substring(FileStorage.getLocationDir(StorageLocation.REPOSITORY, session).length());
                    location = StorageLocation.REPOSITORY;
                }
                // The length is read with the prefix already stripped, as a path relative to the
                // LOCAL location.
                if (location == StorageLocation.LOCAL && isMetLoggingEnabled) {
                    binaryFileSize = FileStorage.getFileLength(path,
                            StorageLocation.LOCAL);
                }
            }

            // The state is reset before bindValue so that the statusMessage check afterwards
            // reflects only this open.
            try {
                // reset current entry
                session.clientState.reset();
                // open the file
                session.bindValue(path, location);

                // A non-empty statusMessage after binding sends the flow to the error connector;
                // an empty or null one sends it to the next connector.
                if ((session.clientState.statusMessage != null)
                        && (session.clientState.statusMessage.length() > 0)) {
                    // success! continue
                    session.clientState.token = getErrorTarget();
                } else {
                    session.clientState.token = getNextTarget();
                }
            } catch (Exception ex) {
                // Go to the error connector
                session.clientState.token = getErrorTarget();
                // The error connector is set, yet the method reports failure.
                return false;
            }
            success = true;
            return success;
        } finally {
            // The finally block runs on every return, including early failures, so those runs are
            // also recorded, with a size of 0 that becomes null.
            if (isMetLoggingEnabled) {
                long time = stopwatch.elapsedMillis();
                Log.d("OpenFile", "Exec time is " + time + " Binary size is "
                        + binaryFileSize);
                Metrics.writeAppItemRecord(ActionType.OpenFile,
                        AppDefinition.unquote(getName()),
                        formatSize(binaryFileSize), null, String.valueOf(time), null);
            }
        }
    }

    /**
     * Formats the given value as a string representing size.
     * 
     * @param size
     *            the value to format. It represents size in bytes.
     * @return <code>null</code> if size parameter is not positive
     */
    private String formatSize(long size) {
        // Zero or negative sizes become null, so the metric record carries no size rather than
        // "0".
        if (size <= 0) {
            return null;
        }

        return String.valueOf(size);
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> lines) {
        // Stays false if any line throws, and the catch block then reports the item's type and
        // label.
        boolean success = false;
        String key, value;
        int pos;

        try {
            for (int i = 0; i < lines.size(); i++) {
                value = lines.get(i);
                // Lines with no colon, with a colon first (pos 0) or with a colon last (an empty
                // value) are skipped; for example, "next:" is ignored.
                pos = value.indexOf(':');
                if ((pos < 1) || (pos == value.length() - 1)) {
                    continue;
                }
                // Only the key is lowercased, and the value keeps everything after the first
                // colon, so "Next:a:b" gives the key "next" and the value "a:b".
                key = value.substring(0, pos).toLowerCase();
                value = value.substring(pos + 1);
                if (key.equals(this.dirKey)) {
                    this.formulaPath = AppDefinition.unquote(value);
                } else if (key.equals("next")) { //$NON-NLS-1$
                    this.nextConnector = FlowItem.parseConnector(value,
                            "NextConnector"); //$NON-NLS-1$
                } else if (key.equals("errnext")) { //$NON-NLS-1$
                    this.errorConnector = FlowItem.parseConnector(value,
                            "OnErrorConnector"); //$NON-NLS-1$
                } else if (key.equals("unsup")) { //$NON-NLS-1$
                    this.unsupportedConnector = FlowItem.parseConnector(value,
                            "UnsupportedConnector"); //$NON-NLS-1$
                    // The flag is set only after parseConnector returns, so an exception there
                    // leaves it false.
                    this.hasUnsupported = true;
                } else if (key.equals("met")) { //$NON-NLS-1$
                    // parseYesNo is given true as its second argument.
                    this.metricsEnabled = AppDefinition.parseYesNo(value, true);
                }
            }
            success = true;
        } catch (Exception ex) {
            // The raw exception message comes first, followed by a localized line naming this
            // item's type and label.
            session.addErrorLine(ex.getMessage());
            String[] vars = { this.getTypeName(), this.getLabel() };
            session.addErrorLine(StringUtils.format(
                    Messages.lookup(0, "LoadingItem2Param"), vars)); //$NON-NLS-1$
        }
        return success;
    }

    @Override
    public String render(AppDefinition app, String context,
            String location, int subroutine) {
        StringBuilder error;
        error = new StringBuilder();
        String[] vars;
        IntHolder index = new IntHolder();
        IntHolder len = new IntHolder();
        int formulaRet;

        // parseCore fills the formula holder; on failure, index and len receive the values passed
        // on to the formula error message.
        formulaRet = FormulaParser.parseCore(app, this.formulaPath, null,
                this.formula, index, len);
        if (formulaRet != 0) {
            // A null formulaPath means no "dir" line was loaded, so a plain validation error is
            // reported instead of a formula error.
            if (formulaPath != null) {
                AppDefinition.appendFormulaError(error, context,
                        location, getTypeName(), getName(),
                        Messages.get("FormulaPathName"), formulaRet, //$NON-NLS-1$
                        formulaPath, index.value, len.value);
            } else {
                AppDefinition.appendValidationError(error, context,
                        location, getTypeName(), getName(),
                        Messages.get("FormulaPathName")); //$NON-NLS-1$
            }
        } else { // Check if formula is a string type
            // The path formula must produce TEXT; any other result type adds a wrong-type
            // validation error.
            if (formula.item.getResultType() != Value.TEXT) {
                vars = new String[2];
                vars[0] = Messages.get("FormulaPathName"); //$NON-NLS-1$
                vars[1] = Messages.get("TypeString"); //$NON-NLS-1$
                AppDefinition.appendValidationError(error, context,
                        location, getTypeName(), getName(),
                        StringUtils.format(
                                Messages.get("ValidErr_FormulaResWrongType"), //$NON-NLS-1$
                                vars));
            }
        }

        // Check the next and error connectors
        AppDefinition.validateItemReference(app, error,
                context, location, getTypeName(), getName(),
                getNextTarget(),
                Messages.get("NextItem_Next"), subroutine); //$NON-NLS-1$
        // The error connector is always checked, even when its label is empty because no "errnext"
        // line was loaded.
        AppDefinition.validateItemReference(app, error,
                context, location, getTypeName(), getName(),
                getErrorTarget(),
                Messages.get("NextItem_CommErr"), subroutine); //$NON-NLS-1$

        // Check the unsupported connector
        if (hasUnsupported) {
            // The unsupported connector is checked only when load saw an "unsup" line.
            AppDefinition.validateItemReference(app, error,
                    context, location, getTypeName(), getName(),
                    getUnsupportedTarget(),
                    Messages.get("NextItem_Unsupported"), subroutine); //$NON-NLS-1$
        }

        // Return the errors
        return error.toString();
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> fields) {
        // No field checks are made, so validation always passes.
        return true;
    }

    @Override
    public String getTypeName() {
        return "OpenFile"; //$NON-NLS-1$
    }

    @Override
    public String getDetail() {
        // No detail text is given for this item.
        return "";
    }
}
