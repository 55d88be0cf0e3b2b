package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

//A SubroutineStep object is a loose end subroutine jumping off point.
public final class SubroutineStep extends FlowItem {

    // Application specific data.
    private ArrayList<TextHolder> entries;
    //------------------

    // Private data.
    private StringPair nextConnector;
    //-----------------------------------------


    //Constructor:
    public SubroutineStep(String itemId, String itemName) {
        super(itemId, itemName);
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
        // With no entries, only the next target is validated.
        if(entries != null) {
            int tmpCounter;
            Map.Entry entry;
            Set<Map.Entry<String, Integer>> set;
            HashMap<String, Integer> holder = new HashMap<String, Integer>(entries.size());

            /* Aggregate instances of return code for convenience */
            for(int x = 0; x < entries.size(); x++) {
                TextHolder currentEntry = entries.get(x);
                //Aggregate the return code values for ultimate detection of duplicates
                if (holder.containsKey(currentEntry.getText())) {
                    tmpCounter = holder.get(currentEntry.getText());
                    holder.put(currentEntry.getText(), new Integer(tmpCounter + 1));
                } else {
                    holder.put(currentEntry.getText(), new Integer(1));
                }
                //------------------------------
            }

            // Iterate through the return code values to detect the invalid cases.
            set = holder.entrySet();

            for (Map.Entry<String, Integer> mapEntry : set) {
                entry = mapEntry;
                // "Default" is reported whatever its count. Other texts are reported only when
                // they occur more than once, along with their count. For example, ["A","A","B"]
                // gives one error for "A" with count 2.
                if( ((String)entry.getKey()).equals("Default")) {
                    AppDefinition.appendValidationError(result,context,location,getTypeName(), this.getName(),
                            StringUtils.formatString(Messages.getString("ValidErr_RetCodeValueIsDefault"),(String)entry.getKey()));
                }
                else if (((Integer)entry.getValue()).intValue() > 1) {
                    String[] data= {(String)entry.getKey(), String.valueOf(((Integer)entry.getValue()).intValue())};
                    AppDefinition.appendValidationError(result,context,location,getTypeName(), this.getName(),
                            StringUtils.format(Messages.getString("ValidErr_RetCodeValueMultiRef"), data));
                }
            }
            //-------------------------------------------------------------------------------------
        }
        // Check to make sure next item is valid.
        AppDefinition.validateItemReference(appDef, result, context, location,getTypeName(),this.getName(), getNextText(), Messages.getString("NextItem_Next"), subroutine);

        return result.toString();
    }

    //Returns the description of the last run of the item. It is used to give auditors info about the item.
    //If the item contains no useful information it can return an empty string.
    @Override
    public String getDetail() {
        return "";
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
            if(name.equals("next")) {
                this.nextConnector = parseConnector(value, "NextConnector");
            }

        }
        return true;
    }

    // The execution method for a SubroutineStep step.
    @Override
    public boolean execute(ClientSession sess, AppDefinition appDef) {
        // Executing only routes to the next connector. The name is empty when no "next" line was
        // loaded.
        sess.clientState.token = this.getNextText();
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
        return "Subroutine";
    }


}
