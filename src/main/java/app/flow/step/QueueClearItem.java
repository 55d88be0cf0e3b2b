package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.StringUtils;

import java.util.ArrayList;

///////////////////////////////////////////////////////////////
// QueueClearItem class
//
// Represents a single Queue Clear flow step
public final class QueueClearItem extends FlowItem {

    ////////////////////////////////////////
    // Members

    private int queueId;


    private StringPair nextConnector;               // Next connector on successful completion


    ////////////////////////////////////////////////////////////////////////////////
    // nextItemName
    //
    // Returns the name of the FlowItem following this one
    private String nextItemName(){
        if(nextConnector == null){ return ""; }
        return nextConnector.label;
    }


    ////////////////////////////////////////////////////////////////////////////////
    // QueueClearItem constructor
    //
    // itemId: The programmatic name of the queue item
    // itemName: A label to identify the queue clear item to the user
    public QueueClearItem(String itemId, String itemName){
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
        StringBuilder validationErrors = new StringBuilder();   // Accumulates validation error messages

        ////////////////////////////////////////
        // Verify the Queue property (mandatory prop)

        if(queueId == 0){ AppDefinition.appendValidationError(validationErrors, context, location, getTypeName(), getName(), Messages.getString("ValidErr_TargetQueueInvalid")); }

        ////////////////////////////////////////
        // Validate 'Next' connector

        AppDefinition.validateItemReference(app, validationErrors, context, location, getTypeName(), getName(), nextItemName(), Messages.getString("NextItem_Next"), subroutine);

        ////////////////////////////////////////
        // Return

        return validationErrors.toString();
    }

    ///////////////////////////////////////////////////////////////
    // getDetail
    //
    // Returns a string description of the QueueClearItem
    @Override
    public String getDetail(){ return(String.format("Queue Id [%d];", queueId)); }

    ///////////////////////////////////////////////////////////////
    // load
    //
    // session: The current session
    // lines: The properties of the flow step
    @Override
    public boolean load(ClientSession session, ArrayList<String> lines){
        String property;
        ArrayList<String> nvp;          // A name-value pair from the actionline
        String value;                   // The value of the name/value pair, unparsed/unquoted

        // Track whether a valid 'q' property was found
        boolean uqFlag = false;

        try{
            ////////////////////////////////////////
            // Loop through each property line

            for(int i = 0; i < lines.size(); i ++){
                ////////////////////////////////////////
                // Verify the line is a valid property

                nvp = AppDefinition.splitFields(lines.get(i), ':');
                // Lines that do not split into at least a name and a value are skipped. Names are
                // compared exactly as written, with no lowercasing.
                if(nvp.size() < 2){ continue; }

                ////////////////////////////////////////
                // Obtain property values

                property = nvp.get(0);
                value = nvp.get(1);

                ////////////////////////////////////////
                // Execute the associated property action

                if(property.equals("q")){
                    // Obtain the queue index and flag that the prop is defined
                    try{
                        // If parsing fails, InvalidQueue is reported and uqFlag stays unset, so
                        // TargetQueueNotSpecified is also reported unless another 'q' line parses.
                        // With several valid 'q' lines, the last one wins.
                        queueId = session.findNameIndex(value, false);
                        uqFlag = true;
                    }
                    catch(Exception ignore){ session.addErrorLine(Messages.getString(0, "InvalidQueue")); }
                }
                else if(property.equals("next")){ nextConnector = parseConnector(value, "NextConnector"); }
            }

            ////////////////////////////////////////
            // Error if not found

            if(!uqFlag){ session.addErrorLine(Messages.getString(0, "TargetQueueNotSpecified")); return false; }
        }
        catch(Exception e){ // Report any error
            session.addErrorLine(e.getMessage());
            String[] boundInputs = new String[2];
            boundInputs[0] = getTypeName();
            boundInputs[1] = getLabel();
            session.addErrorLine(StringUtils.format(Messages.getString(0, "Loading"), boundInputs));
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
        boolean status = false;

        ////////////////////////////////////////
        // Clear the queue

        try{
            // Any exception from clearing the queue is swallowed. The step then returns false but
            // still sets the next target.
            session.deleteTransFile(queueId);
            status = true;
        }
        catch(Exception ignore){ }

        ////////////////////////////////////////
        // Assign the next processing target

        session.clientState.token = nextItemName();

        return status;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // validate
    //
    // session: The current session
    // lines: Flowitem properties to validate, if blank, assume entire flow item is being validated
    @Override
    public boolean validate(ClientSession session, ArrayList<String> lines){
        return true;
    }

    @Override
    public String getTypeName() {
        return "QueueClear";
    }
}
