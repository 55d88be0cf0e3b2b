package app.flow.step;

import app.cache.list.SessionTracer;
import app.cache.list.StorageLocation;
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
import app.util.StringHolder;
import app.util.StringUtils;

import java.util.ArrayList;

//A DeleteFileStep object represents a file path and name that will be deleted.
public final class DeleteFileStep extends FlowItem {

    // Application specific data.
    private String fileName;
    private StringHolder pathResult;
    private ItemHolder pathFormula;
    //------------------

    // Private data.
    private StringPair nextConnector;
    //-----------------------------------------


    //Constructor:
    public DeleteFileStep(String itemId, String itemName) {
        super(itemId, itemName);
        // Perform application specific public instance variable initializations.
        fileName = "";
        //Holds the detail text of the item:
        pathResult = new StringHolder();
        //Holds path formula
        pathFormula = new ItemHolder();
        //-------------------------------------------
    }


    // Private methods.
    private String getNextText() {
        return nextConnector == null ? "" : nextConnector.label;
    }
    //----------------------


    // Abstract method implementations.
    // render method returns warnings and errors in the item.
    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {
        StringBuilder result = new StringBuilder();
        IntHolder errOffsetHolder = new IntHolder();
        IntHolder errLengthHolder = new IntHolder();

        // Validate the file path
        if (StringUtils.isEmpty(fileName)) {
            AppDefinition.appendValidationError(result, context, location, getTypeName(),this.getName(), Messages.getString("ValidErr_FileNameInvalid"));
        }
        else {
            // fileName holds formula text, not a literal path. It must parse and yield result type
            // 1, and the parsed item is kept in pathFormula for execute.
            int err = FormulaParser.parseCore(appDef, this.fileName, null, this.pathFormula, errOffsetHolder, errLengthHolder);
            if (err != 0) {
                AppDefinition.appendFormulaError(result, context, location, getTypeName(), this.getName(),
                        Messages.getString("FormulaFileName"), err, this.fileName, errOffsetHolder.value, errLengthHolder.value);
            } else if (this.pathFormula.item.getResultType() != Value.TEXT) {
                String[] parts = {Messages.getString("FormulaFileName"), Messages.getString("TypeString")};
                AppDefinition.appendValidationError(result, context, location, getTypeName(), this.getName(),
                        StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), parts));
            }
        }

        AppDefinition.validateItemReference(appDef, result, context, location,getTypeName(),this.getName(), getNextText(), Messages.getString("NextItem_Next"), subroutine);

        return result.toString();
    }
    //Returns the description of the last run of the item. It is used to give auditors info about the item.
    //If the item contains no useful information it can return an empty string.
    @Override
    public String getDetail() {
        return pathResult.value;
    }
    // load an array of strings read from connected client into item.
    @Override
    public boolean load(ClientSession sess, ArrayList<String> input) {
        for(int i=0; i < input.size(); i++) {
            String line = input.get(i);
            int colonpos = line.indexOf(':');
            if(colonpos < 1 || colonpos == line.length()-1) {
                continue; // No property name or no properties value continue to next item.
            }
            String name = line.substring(0,colonpos).toLowerCase();
            String value= line.substring(colonpos+1);
            if (name.equals("fn")) {
                this.fileName = AppDefinition.unquote(value);
            }
            else if(name.equals("next")) {
                this.nextConnector = parseConnector(value, "NextConnector");
            }
        }

        return true;
    }

    // The execution method for a DeleteFileStep step.
    @Override
    public boolean execute(ClientSession sess, AppDefinition appDef) {
        PageHolder textHolder = new PageHolder();
        // This evaluates the formula that render parsed into pathFormula.
        int err = pathFormula.item.calculate(sess, textHolder);
        if(err != 0) {
            sess.addErrorLine(StringUtils.formatString(Messages.getString("EvalFormulaErr"), Messages.getString("FormulaSourcePath")));
            return false;
        }
        //Normalize the path separators
        String srcPath = StringUtils.replace(textHolder.page.text, "\\", "/");
        // Move to next item.
        sess.clientState.token = this.getNextText();
        // Note the 'srcPath' we are currently processing is a relative path in the session.
        String fullPath = StringUtils.joinPath(StringUtils.isEmpty(sess.configStore.getLocalFilePath())?
            StringUtils.joinPath(sess.emptyText, sess.configStore.getLocalFilePath()):sess.configStore.getLocalFilePath(), srcPath);
        // An unsafe path does not fail the step. It records an error on the entry, traces a
        // warning and returns true, so the flow goes on.
        if (!FileStorage.isPathSafe(fullPath)) {
            sess.clientState.setError(ErrorCode.DestPathDirError, Messages.getString("DestPathDirError"));
            sess.clientState.token = this.getNextText();  // move to next item
            sess.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "WARNING [%f] %s processing application element [%s]", sess.clientState.getStatusCode(), sess.clientState.getStatusMessage(), this.getLabel());
            return true;  // Safe path directory error.
        }
        //----------------------------------------------------

        //The joined path can be referred to either way locally
        String realPath = FileStorage.toCanonicalPath(fullPath);
        // A path that cannot be made canonical fails the step.
        if(realPath == null) {
            sess.addErrorLine(StringUtils.formatString(Messages.getString("EvalFormulaErr"), Messages.getString("FileInvalid")));
            return false;
        }

        //Canonicalize to a relative path if possible
        if(realPath.startsWith(sess.configStore.getLocalFilePath())) {
            realPath = realPath.substring(sess.configStore.getLocalFilePath().length());
        }

        FileStorage.deleteFile(realPath, StorageLocation.LOCAL);
        return true;
    }

    // Validate an array of strings. This method does not appear to do anything.
    @Override
    public boolean validate(ClientSession sess, ArrayList<String> input) {
        return true;
    }

    // Returns the serialized type text.
    @Override
    public String getTypeName() {
        return "DeleteFile";
    }


}
