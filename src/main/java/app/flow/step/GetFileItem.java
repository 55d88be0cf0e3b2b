package app.flow.step;

import android.util.Log;

import app.cache.list.StorageLocation;
import app.cache.list.SessionTracer.TraceCategory;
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
import app.util.StringHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

////////////////////////////////////////
// GetFileItem class
//
// Represents a single Get File flow step
public final class GetFileItem extends FlowItem {

    ////////////////////////////////////////
    // Members

    public String sourcePath = "";		            // Source file path on the hub
    public String destPath = "";	                // Destination file path on the device
    private boolean anonymous = false;	            // Whether server is allowed to download without login challenge

    private StringHolder status = new StringHolder();

    private ItemHolder sourceFormula = new ItemHolder();
    private ItemHolder destFormula = new ItemHolder();

    private StringPair nextConnector;               // Next connector on successful completion
    private StringPair errorConnector;              // Next connector on communication error


    ////////////////////////////////////////////////////////////////////////////////
    // nextItemName
    //
    // Returns the name of the FlowItem following this one
    private String nextItemName(){
        if(nextConnector == null){ return ""; }
        return nextConnector.label;
    }


    ////////////////////////////////////////////////////////////////////////////////
    // errorItemName
    //
    // Returns the name of the FlowItem to execute on communication error
    private String errorItemName(){
        ////////////////////////////////////////
        // If no connector has been established, return a blank string

        if(errorConnector == null){ return ""; }

        ////////////////////////////////////////
        // Return the label of the FlowItem

        return errorConnector.label;
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////
    // GetFileItem constructor
    //
    // itemId: The programmatic name of the action item
    // itemName: A label to identify the action to the user
    public GetFileItem(String itemId, String itemName){
        super(itemId, itemName);
    }


    ////////////////////////////////////////////////////////////////////////////////
    // render
    //
    // app: The parent application
    // context: The text that starts each error line
    // location: The text that follows it
    @Override
    public String render(AppDefinition app, String context, String location, int subroutine){
        ////////////////////////////////////////
        // Prepare

        int length;
        
        StringBuilder validationErrors = new StringBuilder();
        IntHolder errorOffset = new IntHolder();
        IntHolder errorLength = new IntHolder();

        ////////////////////////////////////////
        // Validate 'Src' target

        if(StringUtils.isEmpty(sourcePath) == true){ // Verify the source file path expression is not empty.
            AppDefinition.appendValidationError(validationErrors, context, location, getTypeName(), getName(), Messages.getString("ValidErr_SourceFilenameInvalid"));
        }
        else{
            // A non-zero return is the error length. sourceFormula.item is only inspected when the
            // parse succeeded. errorOffset and errorLength are reused for the destination parse,
            // so they are read right away.
            length = FormulaParser.parseCore(app, sourcePath, null, sourceFormula, errorOffset, errorLength); // Verify the source file path expression is parseable.
            if(length != 0){ // A formula error exists
                AppDefinition.appendFormulaError(validationErrors, context, location, getTypeName(), getName(), Messages.getString("FormulaSourcePath"), length, sourcePath, errorOffset.value, errorLength.value);
            }
            else{
                if(sourceFormula.item.getResultType() != Value.TEXT){ // Verify the resultant data type is String.
                    String[] boundInputs = {Messages.getString("FormulaSourcePath"), Messages.getString("TypeString")};
                    AppDefinition.appendValidationError(validationErrors, context, location, getTypeName(), getName(), StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), boundInputs));					
                }
            }
        }
        ////////////////////////////////////////
        // Validate 'Dst' target

        // Validate the destination file path expression only if it is not empty.
        if(!StringUtils.isEmpty(destPath)) {
            // The destination path is optional. An empty destPath skips parsing and type checking
            // entirely.
            length = FormulaParser.parseCore(app, destPath, null, destFormula, errorOffset, errorLength);

            if(length != 0){ // A formula error exists
                AppDefinition.appendFormulaError(validationErrors, context, location, getTypeName(), getName(), Messages.getString("FormulaDestinationPath"), length, destPath, errorOffset.value, errorLength.value);
            }
            else {
                // Verify the result data type is string.
                if (destFormula.item.getResultType() != Value.TEXT) {
                    String[] boundInputs = {Messages.getString("FormulaDestinationPath"), Messages.getString("TypeString")};
                    AppDefinition.appendValidationError(validationErrors, context, location, getTypeName(), getName(), StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), boundInputs));
                }
            }
        }

        ////////////////////////////////////////
        // Validate 'Next' connector

        AppDefinition.validateItemReference(app, validationErrors, context, location, getTypeName(), getName(), nextItemName(), Messages.getString("NextItem_Next"), subroutine);

        ////////////////////////////////////////
        // Validate 'OnErr' connector

        AppDefinition.validateItemReference(app, validationErrors, context, location, getTypeName(), getName(), errorItemName(), Messages.getString("NextItem_CommErr"), subroutine);

        ////////////////////////////////////////
        // Return

        return validationErrors.toString();
    }


    ////////////////////////////////////////////////////////////////////////////////
    // getDetail
    //
    // returns a string description of the GetFileItem
    @Override
    public String getDetail(){ return status.value; }


    ////////////////////////////////////////////////////////////////////////////////
    // load
    //
    // session: The current session
    // lines: The properties of the action item
    @Override
    public boolean load(ClientSession session, ArrayList<String> lines){
        String Value;
        int Colon;
        String Property;

        try{
            ////////////////////////////////////////
            // Loop through each property line

            for(int i = 0; i < lines.size(); i ++){
                ////////////////////////////////////////
                // Verify the line is a valid property

                Colon = lines.get(i).indexOf(':');
                // A missing colon (-1) or a colon in the first position (0) means there is no
                // property name, so the line is skipped.
                if(Colon < 1){ continue; }
                // A colon as the last character means an empty value, so the line is skipped and
                // any value already loaded for that property is kept.
                if(Colon == lines.get(i).length() - 1){ continue; }

                ////////////////////////////////////////
                // Obtain property values

                Property = (lines.get(i).substring(0, Colon)).toLowerCase();
                // Only the first colon splits the line, so a value may hold further colons. For
                // example "SFPTH:a:b" gives property "sfpth" and value "a:b".
                Value = (lines.get(i).substring(Colon + 1));

                ////////////////////////////////////////
                // Execute the associated property action

                if(Property.equals("sfpth")){ sourcePath = AppDefinition.unquote(Value); }
                else if(Property.equals("dfpth")){ destPath = AppDefinition.unquote(Value); }
                else if(Property.equals("next")){ nextConnector = parseConnector(Value, "NextConnector"); }
                else if(Property.equals("errnext")){ errorConnector = parseConnector(Value, "OnErrorConnector"); }
                else if(Property.equals("anon")){ anonymous = AppDefinition.parseYesNo(Value, false); }
                else if(Property.equals("met")){ metricsEnabled = AppDefinition.parseYesNo(Value, true); }
            }
        }
        catch(Exception e){ // Report any error
            session.addErrorLine(e.getMessage());
            String[] boundInputs = new String[2];
            boundInputs[0] = getTypeName();
            boundInputs[1] = getLabel();
            session.addErrorLine(StringUtils.format(Messages.getString(0, "LoadingItem2Param"), boundInputs));
            return false;
        }
        ////////////////////////////////////////
        // Return

        return true;
    }


    ////////////////////////////////////////////////////////////////////////////////
    // execute
    //
    // session: The current session
    // app: The parent application
    @Override
    public boolean execute(ClientSession session, AppDefinition app){
        String fileUrl, devicePath;
        PageHolder page = new PageHolder();
        // binarySize is only set on the OK path with metrics enabled. Every other outcome records
        // a size of 0.
        long binarySize = 0;

        // This is only set to true if the metrics should be submitted in this execution.
        boolean metricSubmissionEnabled = shouldLogMetric(app);

        // The stopwatch is read in the finally block, so the recorded time covers every exit path,
        // including the early returns and any exception thrown out of this method.
        final Stopwatch stopwatch = new Stopwatch(metricSubmissionEnabled);

        try{
            ////////////////////////////////////////
            // Ensure that communication is enabled

            if(!Services.fileOptions.hasVoiceCapability()){
                // Communication failures do not return false. They set the error, route to the
                // error connector and return true. False is returned only after reportError, when
                // a formula fails to evaluate or the path cannot be canonicalized.
                session.clientState.setError(ErrorCode.ServerError, Messages.getString("CommDisabled"));
                session.clientState.token = errorItemName();

                session.tracer.traceFormatted(
                        TraceCategory.Comm,
                        "Download Execute(): Download %s:%f message status: %s",
                        getLabel(),
                        session.clientState.getStatusCode(),
                        session.clientState.getStatusMessage()
                );

                Services.logger.endProgress();
                return true;
            }

            ////////////////////////////////////////
            // Establish the file name to download

            // Evaluate the source file path
            if(sourceFormula.item.calculate(session, page) != 0){
                session.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"), Messages.getString(0, "FormulaSourcePath")));

                Services.logger.endProgress();
                return false;
            }

            // Save the formula evaluation
            fileUrl = page.page.text;

            ////////////////////////////////////////
            // Establish the device file path to create

            // Evaluate the destination file path
            if(destFormula.item != null && destFormula.item.calculate(session, page) != 0){
                session.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"), Messages.getString(0, "FormulaDestinationPath")));

                Services.logger.endProgress();
                return false;
            }

            // Save the formula evaluation
            devicePath = (destFormula.item == null) ? "" : page.page.text;

            ////////////////////////////////////////
            // Normalize slashes to '/'

            devicePath = StringUtils.replace(devicePath, "\\", "/");

            // Establish the root path; if it is empty, join it with the session's base path
            String rootPath;

            if(!StringUtils.isEmpty(session.configStore.getLocalFilePath())){
                rootPath = session.configStore.getLocalFilePath();
            }
            else{
                rootPath = StringUtils.joinPath(session.emptyText, session.configStore.getLocalFilePath());
            }

            // Add the root path unless the path already begins with it
            if(!devicePath.startsWith(rootPath)){
                devicePath = StringUtils.joinPath(rootPath, devicePath);
            }

            ////////////////////////////////////////
            // Validate the destination path

            if(!FileStorage.isPathSafe(devicePath)){
                session.clientState.setError(ErrorCode.DestPathDirError, Messages.getString("DestPathDirError"));
                session.clientState.token = errorItemName();

                session.tracer.traceFormatted(
                        TraceCategory.Operations,
                        "WARNING [%f] %s processing script element [%s]",
                        session.clientState.getStatusCode(),
                        session.clientState.getStatusMessage(),
                        this.getLabel()
                );

                Services.logger.endProgress();
                return true;
            }

            ////////////////////////////////////////
            // Check authentication, unless the anonymous setting = "Yes"

            // If login is required and has not been cancelled, report an authentication error
            if((!anonymous) && session.isReservedUser() && !session.isHostActive()){
                session.clientState.setError(ErrorCode.AuthenticationFailed, Messages.getString("AuthenticationCanceledError"));
                session.clientState.token = errorItemName();

                return true;
            }

            ////////////////////////////////////////
            // Send the remote command

            String devicePathCanonical, relPath;
            ArrayList<String> items = new ArrayList<String>();
            ServerStatus responseStatusCode;

            // Reset and show the progress indicator
            Services.logger.setProgressVisible(false);
            // The indicator is made determinate over 0 to 100 and reset to 0 before the request is
            // sent.
            Services.logger.setProgressStep(0, 100);
            Services.logger.setProgress(0);
            Services.logger.resetProgress();

            // Obtain the canonical device path
            devicePathCanonical = FileStorage.toCanonicalPath(devicePath);
            // A path that cannot be canonicalized stops the step with false and does not follow
            // either connector.
            if(devicePathCanonical == null){
                session.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"), Messages.getString(0, "FileInvalid")));

                Services.logger.endProgress();
                return false;
            }

            // Make the path relative to the root path
            if(devicePathCanonical.startsWith(session.configStore.getLocalFilePath())){
                relPath = devicePathCanonical.substring(session.configStore.getLocalFilePath().length());
            }
            else{
                relPath = devicePathCanonical;
            }

            ////// --- Process the response

            responseStatusCode = session.client.getAppAsset(fileUrl, relPath, items);

            // ErrorReply sets code 2, UnrecognizedMessage sets 3, and any other non-OK status sets
            // 1000, all routing to the error connector. OK leaves the error fields untouched and
            // follows the next connector.
            switch(responseStatusCode) {
                case ErrorReply:
                    session.clientState.statusCode = 2;
                    // Fallback text is set only when the server returned no items.
                    if(items.size() == 0){ session.clientState.statusMessage = Messages.getString(responseStatusCode.getMessageKey()); }
                    session.clientState.token = errorItemName();

                    session.tracer.traceFormatted(
                            TraceCategory.Comm,
                            "WARNING [%f] %s processing app element [%s]",
                            session.clientState.getStatusCode(),
                            session.clientState.getStatusMessage(),
                            this.getLabel()
                    );

                    Log.d("GetFile", "ErrorReply: ErrMess is: " + session.clientState.getStatusMessage());

                    break;
                case UnrecognizedMessage:
                    session.clientState.statusCode = 3;

                    // Obtain the error text
                    if((items.size() == 0) || StringUtils.isEmpty(items.get(0))){ session.clientState.statusMessage = Messages.getString("ServerDoesNotKnow"); }
                    session.clientState.token = errorItemName();

                    session.tracer.traceFormatted(
                            TraceCategory.Comm,
                            "WARNING [%f] %s processing app element [%s]",
                            session.clientState.getStatusCode(),
                            session.clientState.getStatusMessage(),
                            this.getLabel()
                    );

                    break;
                case OK:
                    session.clientState.token = nextItemName();

                    if(metricSubmissionEnabled) {
                        // If metrics have been enabled, log the file size for this action.
                        binarySize = FileStorage.getFileLength(relPath, StorageLocation.LOCAL);
                    }
                    break;
                default:
                    session.clientState.statusCode = 1000;

                    // Obtain the error text
                    if((items.size() == 0) || StringUtils.isEmpty(items.get(0))){ String[] messageParams = {responseStatusCode.getCode()}; session.clientState.statusMessage = StringUtils.format(Messages.getString("UnanticipatedError"), messageParams); }
                    session.clientState.token = errorItemName();

                    session.tracer.traceFormatted(
                            TraceCategory.Comm,
                            "WARNING [%f] %s processing app element [%s]",
                            session.clientState.getStatusCode(),
                            session.clientState.getStatusMessage(),
                            this.getLabel()
                    );

                    break;
            }

            // If the reply has a first item, it replaces errorText whatever the status, OK
            // included, and overrides any fallback text set above.
            if(items.size() != 0){ session.clientState.statusMessage = items.get(0); }

            Services.logger.endProgress();

            ////////////////////////////////////////
            // Return

            return true;
        }
        finally{
            // Submit the execution time and file size metrics
            if(metricSubmissionEnabled) {
                long elapsed = stopwatch.elapsedMillis();
                Log.d("GetFile", "Exec time is " + elapsed + " Binary size is " + binarySize);
                // The item name is unquoted, and the size and elapsed time are passed as decimal
                // strings.
                Metrics.writeAppItemRecord(ActionType.GetFile, AppDefinition.unquote(getName()), String.valueOf(binarySize), null, String.valueOf(elapsed), null);
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    // validate
    //
    // session: The current session
    // lines: Flowitem properties to validate, if blank, assume entire flow item is being validated
    @Override
    public boolean validate(ClientSession session, ArrayList<String> lines){
        // Nothing is checked here, and this always returns true. Property checks happen in render
        // and load.
        return true;
    }


    ////////////////////////////////////////////////////////////////////////////////
    // getTypeName
    //
    // Returns a string identifying the action item type
    @Override
    public String getTypeName(){
        return "GetFile";
    }
}
