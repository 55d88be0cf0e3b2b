/*
 * Reports a notification as marked with a status, or queues that report when the server can't be
 * reached. load reads the notification-id formula, the status and two connectors from "name:value"
 * lines. render validates that formula and stores the parsed form in recipientFormula, so render
 * must run before execute. execute evaluates the formula and calls markNotification with the
 * status and the current time. On success or after queueing it routes to the next connector; on
 * any other server status it records an error and routes to the error connector.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.comm.status.ProtocolUtil;
import app.comm.status.ServerStatus;
import app.formula.FormulaParser;
import app.formula.Value;
import app.marker.Messages;
import app.login.ClientSession;
import app.login.ErrorCode;
import app.util.DateUtils;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

// A 'mark notification processed' node.
public class MarkNotificationItem extends FlowItem {
    
    // Connectors
    private StringPair nextConnector;
    private StringPair errorConnector;
           
    /**
     * Load keys are compared with these after lower-casing, so they must be lower case to match.
     */
    private String messageIdKey = "mid";
    private String statusKey = "";
    // Fields
    private String notificationId = ""; // formula for the notification id
    private String status = ""; // status to report
    // Compiled Expressions
    private FormulaParser recipientFormula;
    
    public MarkNotificationItem(String itemId, String itemName) {
    	super(itemId, itemName);
	}

    /**
     * An empty label means no next connector was loaded.
     */
    private String getNextName() {
        return (nextConnector == null ? "" : nextConnector.label);
    }

    /**
     * An empty label means no error connector was loaded.
     */
    private String getErrorName() {
        return (errorConnector == null ? "" : errorConnector.label);
    }

    @Override
    protected String getDetail() {

    	StringBuilder sb = new StringBuilder("MarkNotification");
        sb.append(" Notification Id: ")
            .append(notificationId)
            .append("; Status: ")
            .append(status);
        return sb.toString();
    }
 
    //
    // Evaluate a formula.
    //
    private String evaluateRecipients(ClientSession session, AppDefinition app, FormulaParser formulaParser) throws Exception {
    	
    	// Any non-zero result from calculate is a failure: an error line is logged and a plain
    	// Exception is thrown for execute to catch. Otherwise the page text is returned.
    	PageHolder targetHolder = new PageHolder();
        if (formulaParser.calculate(session, targetHolder) != 0) {
            String formatStr = Messages.getMessage(0, "EvalFormulaErr"); 
            session.addErrorLine(StringUtils.formatString(formatStr, Messages.getMessage(0, "FormulaRecipients")));
            throw new Exception();
        }
        
        return targetHolder.page.text;
    }
	
	@Override
	public boolean load(ClientSession session, ArrayList<String> data) {
		
        // Lines with no colon, a colon first or a colon last are skipped. The first exception logs
        // its message and this item's type and label, then loading stops with false.
        for (int ndx = 0; ndx < data.size(); ndx++) {
        	
        	try {
	    		String aDatum = data.get(ndx);
	            int delim = aDatum.indexOf(':');
	
	            if (delim < 1 || delim == aDatum.length() - 1) {
	                continue;
	            }
	
	            String name = aDatum.substring(0, delim).toLowerCase(Locale.US);
	            String value = aDatum.substring(delim + 1);
	            // Names are lower-cased with Locale.US before these comparisons; values keep their
	            // case.
	            if (name.equals(messageIdKey)) {
	                  this.notificationId = AppDefinition.unquote(value);
	            } else if (name.equals(statusKey)) {
	                status = value;
	            } else if (name.equals("next")) {
	            	this.nextConnector = parseConnector(value, 
		                		"NextConnector");    // Next connector
	      		} else if (name.equals("errnext")) {
	      			errorConnector = parseConnector(value, "OnErrorConnector");  // Error connector
	      		}
        	} catch (Exception ex) {
	    		session.addErrorLine(ex.getMessage());
	    		
	            String[] parms = { getTypeName(), getLabel() };
	            session.addErrorLine(StringUtils.format(Messages.getMessage(0, "LoadingItem2Param"), parms));
	            return false; // Error processing input
        	}
        }
        
		return true;
	}

	@Override
	public boolean validate(ClientSession session, ArrayList<String> fields) {
		return false;
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition app) {
		
        // Collects the messages that markNotification puts into the list; the first one is used as
        // the error text.
        ArrayList<String> errs = new ArrayList<String>();

        //
        // Build the send message.
        String recipients;
        try {
            // recipientFormula is only set in render, so it holds the formula from the last render
            // call.
            recipients = evaluateRecipients(session, app, recipientFormula);
        } catch (Exception ex) {
            session.addErrorLine(ex.getMessage());
            return false;
        }
        
        // The current time goes into the body and is sent or queued together with the id and
        // status.
        String body = DateUtils.formatDate(DateUtils.now(), "");

        //
        // Send the message.
        //
        try {
            // ServerStatus.OK routes to the next connector.
            ServerStatus commSession = session.client.markNotification(recipients, status, body, errs);
            if (commSession == ServerStatus.OK) {
                // Go to next
                session.clientState.token = getNextName();                    
            } else if (commSession == ServerStatus.CannotConnect ||
                       commSession== ServerStatus.CommTimeOut) {
                //
                // Create a message record and go to next
                //
                String messageHeader = buildMessageHeader(session);
                // CannotConnect and CommTimeOut do not fail the step: the report is stored as a
                // transaction record with its header and routed onward as if sent.
                String messageBody = buildRecord(recipients, status, body);

                boolean added = session.addTransRecord(0, messageHeader, messageBody, null);
                // If the record can't be stored, an error is logged and false is returned without
                // routing.
                if (!added) {
                    Services.fileOptions.logError(1, "Mark Notification record was not added.", null);
                    return false;
                } 
                
                session.clientState.token = getNextName();
            } else {
                // Every other status is an error: the first collected message, or else the status
                // code, is stored with MarkNotificationFailed, and routing goes to the error
                // connector.
                session.clientState.setError(ErrorCode.MarkNotificationFailed, (errs.size() > 0 ? errs.get(0) : commSession.getCode()));
                session.clientState.token = getErrorName();
            }
        } catch (Exception ex) {
            // An exception from the send or from queueing returns false without routing.
            session.addErrorLine(ex.getMessage());
            return false;
        }
        
		return true;
	}
   
	//
    // Validate the node.
    //
	
    @Override
    public String render(AppDefinition app, String context, String location, int subroutine) {

        // Validates the formula and both connectors and collects the messages into one string.
        StringBuilder sb = new StringBuilder();
        
        IntHolder errLine = new IntHolder();
        IntHolder errCol = new IntHolder();
        ItemHolder formulaResult = new ItemHolder();
        //
        // Validate the notification id
        //
        if (StringUtils.isEmpty(notificationId)) {
        	AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(), 
        			Messages.getMessage("ValidErr_RecipientNotDefined"));
        } else {
            // A parse failure is reported by name only, without the error position and length that
            // parseCore fills in.
            int error = FormulaParser.parseCore(app, notificationId, null, formulaResult, errLine, errCol);
            if (error != 0) {
                AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(), 
                		Messages.getMessage("FormulaRecipients"));
            } else if (formulaResult.item.getResultType() != Value.TEXT) {
                String[] parms = { Messages.getMessage("FormulaRecipients"),  Messages.getMessage("TypeString") };
                AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(), 
                        StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), parms));
            }
            
            // Stored even when the result type check above failed, so execute runs whatever parsed
            // last.
            recipientFormula = formulaResult.item;
        }

        String itemDescId = Messages.getMessage("NextItem_Next");
        AppDefinition.validateItemReference(app, sb, context, location, getTypeName(), getName(), getNextName(), itemDescId, subroutine);
        
        itemDescId = Messages.getMessage("NextItem_Err");
        // The error connector is checked the same way as the next connector.
        AppDefinition.validateItemReference(app, sb, context, location, getTypeName(), getName(), getErrorName(), itemDescId, subroutine);
        
        return sb.toString();
    }

    @Override
    public String getTypeName() {
        
        return "MarkNotification";
    }

    /**
     * The parameter names don't match the call: execute passes the notification id, the status and
     * the time, in that order. Each value is followed by the protocol delimiter, so the record
     * also ends with one.
     */
    private String buildRecord(String applicationName, String targetPageset, String selectedName) {
        char delimiter = ProtocolUtil.getDelimiter();
        String record = applicationName + delimiter +
                targetPageset + delimiter +
                selectedName + delimiter;
        return record;
    }

    /// <summary>
    /// Generate a message header.
    /// </summary>
    /// <param name="session">The client session.</param>
    /// <returns>The message header.</returns>
    private String buildMessageHeader(ClientSession session) {
    	// Joins five String.format results. Each gets a tag name, ':', a value and '|'; the values
    	// are the fixed 'M', the item label, and the session's product, version and region.
    	String value = 
        		String.format("", "TYPE", ':', 'M', '|') +
                String.format("", "SITM", ':', getLabel(), '|') +
                String.format("", "SENV", ':', session.appProduct, '|') +
                String.format("", "SVER", ':', session.sessionVersion, '|') +
                String.format("", "SPRO", ':', session.appRegion, '|');
        return value;
    }
    
}
