/*
 * Ends a subroutine: render checks that the step sits inside a subroutine and that its return-code
 * formula gives text, and execute either unwinds one level of the session state stack or, at depth
 * zero, drives the top-level item queue. The return-code formula is parsed by render into
 * formulaValue, which execute evaluates later, so execute stores no result unless render has
 * parsed a formula first. At depth zero the last queue in session.itemQueues is read and changed
 * while holding a lock on that collection, and queued profile items are turned into flow items
 * through their keys.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.login.ProfileItem;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ExitSubroutineStep extends FlowItem {

    private String formula;
    /**
     * Filled by the parse in render and read by execute; it stays empty while formula is empty.
     */
    private ItemHolder formulaValue;

    public ExitSubroutineStep(String itemId, String itemName) {
        super(itemId, itemName);
        this.formulaValue = new ItemHolder();
    }

    @Override
    public String getDetail() {
        return "";
    }

    @Override
    public String getTypeName() {
        return "ExitSubroutine";
    }

    @Override
    public String render(AppDefinition app, String context, String location, int subroutine) {
        StringBuilder sb;
        sb = new StringBuilder();

        //validate state in sub
        if (subroutine < 1) {
            // A subroutine value below 1 means the step is outside any subroutine; this is
            // reported, but the formula is still checked below.
            AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(),
                    Messages.getMessage("ValidErr_ItemNotInSub"));
        }

        //formula validation
        if (!StringUtils.isEmpty(this.formula)) {
            IntHolder epos = new IntHolder();
            IntHolder elen = new IntHolder();
            int res;
            // epos and elen receive the error position and length, which appendFormulaError
            // reports together with the formula text.
            res = FormulaParser.parseCore(app, this.formula, null, this.formulaValue, epos, elen);
            if (res != 0) {
                AppDefinition.appendFormulaError(sb, context, location, this.getTypeName(), this.getName(),
                        Messages.getMessage("FormulaRetCode"), res, this.formula, epos.value, elen.value);
            } else if (this.formulaValue.item.getResultType() != Value.TEXT) {
                // A formula that parses but does not give text is reported with the FormulaRetCode
                // label and the expected string type.
                String[] arr = {Messages.getMessage("FormulaRetCode"), Messages.getMessage("TypeString")};
                AppDefinition.appendValidationError(sb, context, location, this.getTypeName(), this.getName(),
                        StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), arr));
            }

        }

        return sb.toString();
    }

    @Override
    public boolean load(ClientSession session, ArrayList<String> params) {
        try {
            for (int lp = 0; lp < params.size(); lp++) {
                String entry = params.get(lp);
                int pos = entry.indexOf(':');
                // Only entries with a non-empty prefix and value are read; rc is the only prefix
                // used, and the last rc entry wins.
                if (pos >= 1 && pos != entry.length() - 1) {
                    String mode = entry.substring(0, pos).toLowerCase();
                    String value = entry.substring(pos + 1);
                    if (mode.equals("rc")) {
                        //Return code formula.
                        this.formula = AppDefinition.unquote(value);
                    } 
                }
            }
        } catch (Exception exc) {
            // Any exception adds its message and a LoadingItem2Param line naming the type and
            // label, and the load reports failure.
            session.addErrorLine(exc.getMessage());
            String[] arr = {this.getTypeName(), this.getLabel()};
            String errMsg = StringUtils.format(Messages.getMessage(0, "LoadingItem2Param"), arr);
            session.addErrorLine(errMsg);
            return false;
        }
        return true;
    }

    @Override
    public boolean execute(ClientSession session, AppDefinition app) {

        //if this is the main loop exit the calling loop
        //otherwise pop from the stack.
        if (session.clientState.getStateDepth() == 0) {
        	//Erasing Items from Queue
            synchronized(session.itemQueues) {
            	//Checking itemQueues if it has Items
                int indexOfQueue = session.itemQueues.size();
                // Only the most recently added queue is looked at; with no queues, control goes
                // straight to the connected check below.
                if(indexOfQueue > 0) {
                	//Fetching last Elem
                    ConcurrentLinkedQueue<ProfileItem> queue = session.itemQueues.elementAt(indexOfQueue-1);
                    if(queue.size()==0) {
                    	//Queue has no Items
                    	if(AppMain.currentActivity instanceof ClientAppScreenImpl) {
                    		// For a Wire page the selected and enabled flags are read before
                    		// currentPage is replaced, so the old page's flags reach exitWire; the
                    		// token is cleared and execute returns at once.
                    		if("Wire".equals(session.clientState.currentPage.source)) {
                    			boolean isVisiblePage = session.clientState.currentPage.selected;
                    			boolean isEnablePage = session.clientState.currentPage.enabled;
                    			session.clientState.currentPage = new ProfileItem();
                    			session.clientState.done = true;
                    			((ClientAppScreenImpl)AppMain.currentActivity).exitWire(isVisiblePage, isEnablePage);
                    			session.clientState.token = "";
                    			return true;
                    		} else if((session.clientState.currentPage.getValue()).equals("PullDown")) {
								((ClientAppScreenImpl)AppMain.currentActivity).refreshListOnUi(session.clientState.currentPage.source);
                    		}
                    	}
                    	// Reached for any empty queue that did not end on a Wire page, including
                    	// when the current activity is not a ClientAppScreenImpl; a PullDown page
                    	// has already had its list refreshed.
                    	session.clientState.currentPage = new ProfileItem();
                    } else {
                    	//Queue Has Items. Fetching it
                    	session.clientState.currentPage = queue.poll();
                    	session.clientState.token = session.clientState.currentPage.getKey();
                    	FlowItem item = app.items.findByHandle(session.clientState.token);
                    	//Skip queued items that do not exist
                    	while(item==null && queue.size() >0) {
                    		session.clientState.currentPage = queue.poll();
                        	session.clientState.token = session.clientState.currentPage.getKey();
                        	item = app.items.findByHandle(session.clientState.token);
                    	}
                    	// A found item returns with its key as token; if the queue runs dry, the
                    	// page is reset and control falls through to the connected check, with the
                    	// last unresolved key still in token.
                    	if(item != null) {
                    		//Item found
                    		return true;
                    	}
                    	session.clientState.currentPage = new ProfileItem();
                    }
                }
            }
            // A connected client is marked busy; otherwise the run is marked done, the token is
            // cleared and hostSelectRow is called with 2.
            if (session.clientState.connected) {
                session.clientState.busy = true;
            } else {
                session.clientState.done = true;
                session.clientState.token = "";

                session.hostSelectRow(2);
            }
        } else {
            // Inside a subroutine the return-code result, when a formula was parsed, becomes
            // session.lastResult before the state is popped; an evaluation failure returns false
            // without popping.
            if (this.formulaValue.item != null) {
                PageHolder pageEval = new PageHolder();
                int res;
                res = this.formulaValue.item.calculate(session, pageEval);
                if (res != 0) {
                    String message = StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), Messages.getMessage(0, "FormulaRetCode"));
                    session.addErrorLine(message);
                    return false;
                } else {
                    session.lastResult = pageEval.page.text;
                }
            }
            // An empty popped entry clears the token; otherwise the entry is the handle of the
            // calling CallSubroutineItem, whose selectBranch picks the next step.
            String entry = session.clientState.popState();
            if(StringUtils.isEmpty(entry)) {
                session.clientState.token = "";
            } else {
                CallSubroutineItem csi = (CallSubroutineItem)app.items.findByHandle(entry);
                csi.selectBranch(session);
            }
        }
        return true;
    }

    @Override
    public boolean validate(ClientSession session, ArrayList<String> params) {
        return true;
    }
}
