/*
 * Mutable holder of client state that callers share through public fields: connection and busy
 * flags, display strings, keyed tables of properties, handlers, results and views, a queue of
 * pending requests, and a stack of state names. The status code and message are set together by
 * setStatus, setError or setFormattedError and cleared by reset. Passing a null error clears them
 * instead of recording one.
 */
package app.login;

import app.formula.FormulaParser;
import app.formula.Value;
import app.scanner.FlagHolder;
import app.util.Stopwatch;
import app.util.StringUtils;
import com.brinetia.mobileclient.ui.chatbot.ChatMessageList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the information about the current state of the client.
 */
public class ClientState {

    public boolean connected = false;
    public boolean busy = false;
    public boolean done = false;
    public String text = "";
    public String label = "";
    public String token = "";
    public Stopwatch settings;
    public Object payload;

    public Hashtable<String, Object> properties = new Hashtable<String, Object>();

    public HashMap<String, FormulaParser> passwordErrors = new HashMap<String, FormulaParser>();

    public Hashtable<String, Value> handlers = new Hashtable<String, Value>();
    public HashMap<String, LoginInfo> results = new HashMap<String, LoginInfo>();
    public HashMap<String, ChatMessageList> views = new HashMap<String, ChatMessageList>();

    public ProfileItem currentPage = new ProfileItem();
    public String currentPageName = "";
    public ConcurrentLinkedQueue<ProfileItem> pendingRequests = new ConcurrentLinkedQueue<ProfileItem>();

    public FlagHolder session = new FlagHolder();

    public void pushState(String state) {
        stateStack.push(state);
    }

    public void clearStates() {
        stateStack.removeAllElements();
    }

    /**
     * Returns the empty string instead of throwing EmptyStackException when the stack is empty, so
     * an empty stack looks like a pushed empty string; check getStateDepth first if that
     * difference matters.
     */
    public String popState() {
        if (stateStack.size() == 0) {
            return "";
        }
        return stateStack.pop();
    }

    public int getStateDepth() {
        return stateStack.size();
    }

    public void setStatus(double statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /**
     * A null error means no error: the status is reset to code 0 with an empty message, and the
     * message argument is ignored. Otherwise the code is the double from ErrorCode; for example,
     * AuthenticationFailed stores 600.
     */
    public void setError(ErrorCode error, String message) {
        if (error != null) {
            this.statusCode = error.getCode();
            this.statusMessage = message;
        } else {
            reset();
        }
    }

    public void setFormattedError(ErrorCode error, String format, String[] args) {
        if (error != null) {
            this.statusCode = error.getCode();
            this.statusMessage = StringUtils.format(format, args);
        } else {
            reset();
        }
    }

    public void reset() {
        statusCode = 0;
        statusMessage = "";
    }

    public double getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String fileName;
    public String detail;
    public double statusCode;
    /**
     * Null until one of the setters or reset assigns it, so getStatusMessage can return null on a
     * new instance.
     */
    public String statusMessage;
    public double progress;
    public double totalTime;
    public double lastTime;
    public String appKey;
    public boolean unloadHandled = false;

    protected Stack<String> stateStack = new Stack<String>();

}
