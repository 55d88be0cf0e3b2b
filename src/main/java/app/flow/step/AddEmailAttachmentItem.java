/*
 * Turns a formula into one email attachment entry and files it under the target email's name.
 * render checks that the target exists and is an EmailConnector, and that the formula yields text.
 * It parses the formula into formulaResult. Because of that, render must run before execute:
 * execute reads the stored formula, strips the file extension from local paths, caches the name in
 * a one-element list and routes to the next connector. load fills the fields that render and
 * execute later read from "name:value" lines.
 */
package app.flow.step;

import com.brinetia.mobileclient.appmain.AppMain;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.marker.Messages;
import app.login.ClientSession;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

// 
// An email attachment action node adds attachment to an email.
//

public final class AddEmailAttachmentItem extends FlowItem {
    
    // The email target for this action
    private String targetName;

    // The formula giving the attachment
    private String formula;

    // Connectors
    private StringPair nextConnector;
     
    /// <summary>
    /// Holds the parsed attachment formula.
    /// </summary>
    private ItemHolder formulaResult = new ItemHolder();
    
    /// <summary>
    /// Create an email ATTACHMENT action node.
    /// </summary>
    public AddEmailAttachmentItem(String itemId, String itemName) {
    	super(itemId, itemName);
    }

    /**
     * Changes only names that begin with the config store's local file path. For those it cuts
     * everything from the last '.', so "<localpath>/scan.pdf" becomes "<localpath>/scan". Empty or
     * null names and names outside that path come back as they are.
     */
    private String stripTypePrefix(String name) {
        if (StringUtils.isEmpty(name)) {
            return name;
        } else {
            boolean hasType = name.startsWith(AppMain.appRepository.configStore.getLocalFilePath());
            return (hasType) ? name.substring(0, name.lastIndexOf('.')) : name;
        }
    }
    
    /**
     * An empty label means no next connector was loaded; execute still writes it as the routing
     * token.
     */
    private String getNextName() {
        return (nextConnector == null ? "" : nextConnector.label);
    }

    @Override
    protected String getDetail() {
    	return "";
    }

    /// <summary>
    /// Get a string representation of the node type.
    /// </summary>
    @Override
    public String getTypeName() {
        
        return "AddEmailAttachment";
    }
    
    @Override
	public boolean validate(ClientSession session, ArrayList<String> fields) {
		return false;
	}
	
    @Override
    public boolean execute(ClientSession session, AppDefinition app) {
        
        // A fresh holder and list on each call, so nothing from an earlier run leaks into this
        // attachment.
        PageHolder targetHolder = new PageHolder();
        ArrayList<String> newAttachments = new ArrayList<String>();

        // formulaResult.item is only set by the parseCore call in render, so render must have run
        // first. Any non-zero result from calculate counts as failure: an error line is logged and
        // routing is left unchanged.
        if (formulaResult.item.calculate(session, targetHolder) != 0) {
        	session.addErrorLine(StringUtils.formatString(
                    Messages.getMessage(0, "EvalFormulaErr"), 
                    Messages.getMessage(0, "FormulaAttachment")));
            return false;
        }        

        // The evaluated text goes through stripTypePrefix and is then cached as a single-entry
        // list under the target email's name.
        newAttachments.add(stripTypePrefix(targetHolder.page.text));
        session.addCachedList(targetName, newAttachments);
        
        // Route to next action.
        session.clientState.token = getNextName();

        return true;
    }

    @Override
	public boolean load(ClientSession session, ArrayList<String> data) {

    	// Each line is split at its first ':' only, so a value may itself contain colons.
    	for (int ndx = 0; ndx < data.size(); ndx++) {
    		
    		try {
	    		String aDatum = data.get(ndx);
	            int delim = aDatum.indexOf(':');

	            // A line with no colon, with the colon first (empty name) or with the colon last
	            // (empty value) is skipped rather than treated as an error.
	            if (delim < 1 || delim == aDatum.length() - 1) {
	                continue;
	            }

	            // Only the name is lower-cased, with Locale.US so the match does not depend on the
	            // device locale; the value keeps its case.
	            String name = aDatum.substring(0, delim).toLowerCase(Locale.US);
	            String value = aDatum.substring(delim + 1);

	            if (name.equals("next")) {
	                this.nextConnector = parseConnector(value, 
	                		"NextConnector");    // Next connector
	    		} else if (name.equals("")) {
	    			targetName = value;
                } else if (name.equals("")) {
                	formula = AppDefinition.unquote(value);
                }
         } catch (Exception ex) {
            // The first failing line stops loading: the exception text and a line naming this
            // item's type and label are logged, and false is returned.
            session.addErrorLine(ex.getMessage());
            session.addErrorLine(StringUtils.format(
                    Messages.getMessage("LoadingItem2Param"), 
                    new String[] { getTypeName(), getLabel() })
                    );
            return false; // Error processing input
             
         }
    	}

    	return true;
	}
    
    //
    // Validate the node.
    //
    
    @Override
    public String render(AppDefinition app, String context, String location, int subroutine) {
    	 
    	// All validation messages are appended to one builder, so several problems are reported
    	// together rather than stopping at the first.
    	StringBuilder sb = new StringBuilder();
        
        IntHolder errorPos = new IntHolder();
        IntHolder errorLen = new IntHolder();
        
        if (StringUtils.isEmpty(targetName)) {
            AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(), 
                    		Messages.getMessage("ValidErr_NoTarget"));
        } else {
            // The target must be the handle of an existing item in the app, and that item must be
            // an EmailConnector.
            FlowItem flowItem = app.items.findByHandle(targetName);
            if (flowItem == null) {
                AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(), 
                		Messages.getMessage("ValidErr_UnrecogTarget"));
            } else  {
                if (!(flowItem instanceof EmailConnector)) {
                	AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(), 
                            StringUtils.format(Messages.getMessage("ValidErr_ItemNotOneItem"), 
                            		new String[] { targetName, getTypeName() }));
                }
        	}
    	}
        
        // A successful parse here also stores the parsed formula in formulaResult, which execute
        // later evaluates. A parse error is reported with its position and length inside the
        // formula text.
        int error = FormulaParser.parseCore(app, formula, null, formulaResult, errorPos, errorLen);
        if (error != 0) {
            AppDefinition.appendFormulaError(sb, context, location, getTypeName(), getName(), Messages.getMessage("FormulaAttachment"), error, 
                    formula, errorPos.value, errorLen.value);
        } else if (formulaResult.item.getResultType() != Value.TEXT) {
            // The formula must produce text, because execute reads the page text from the result.
            AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(), 
                    StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), 
                    		new String[] { Messages.getMessage("FormulaAttachment"), 
                    		Messages.getMessage("TypeString") }));
        }
        
        String itemDescId = Messages.getMessage("NextItem_Next");
        // Also checks that the next connector names a reachable item within the same subroutine.
        AppDefinition.validateItemReference(app, sb, context, location, getTypeName(), getName(), getNextName(), itemDescId, subroutine);

        return sb.toString();
	}
}
