/*
 * Base for actions that end by running a named follow-up action. The names come from the
 * "oncancel" and "onsuccess" attributes, and setters can replace them later. runOnCancel and
 * runOnSuccess get the ActionManager from the root view and run the stored name against the given
 * container and its variables. Errors from logError or reportError are logged and also shown as a
 * wire error on the current WireFragment.
 */
package com.obsavio.android.action;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public abstract class CallbackAction extends Action {
	/**
	 * Null when no "oncancel" attribute was given and no setter was called since; runOnCancel then
	 * does nothing.
	 */
	private String onCancelAction;
	private String onSuccessAction;
	/**
	 * Set only through setContainer2 and read back through getContainer; nothing else in this
	 * class uses it.
	 */
	private Container container3;

    CallbackAction(ActionManager actionManager, Action parent, Map<String, String> attributes) {
        super(actionManager, parent, attributes);
        this.onCancelAction = getAttribute("oncancel");
        this.onSuccessAction = getAttribute("onsuccess");
	}

    void logError(Throwable throwable) {
        logError(throwable.getMessage(), throwable);
    }

    void setOnCancel(String actionName) {
        this.onCancelAction = actionName;
    }

    void setOnSuccess(String actionName) {
        this.onSuccessAction = actionName;
    }

    void reportError(String message) {
        logError(message, null);
    }

    public void runOnCancel(Container container) {
        // A RootView serves as its own root; any other container supplies its root view, whose
        // ActionManager resolves the action name.
        RootView rootView = container instanceof RootView ? (RootView) container : container instanceof IncludeContainer ? (RootView) container : container.getRootView();
        if (onCancelAction != null) {
            try {
                rootView.getActionManager().runAction(onCancelAction, container, container.getVariables());
            } catch (Exception e) {
                Logger2.error("InApp", e, "Error running 'oncancel' action (%s): %s", onCancelAction, e.getMessage());
            }
        }
    }

    public void runOnSuccess(Container container) {
        RootView rootView = container instanceof RootView ? (RootView) container : container instanceof IncludeContainer ? (RootView) container : container.getRootView();

        if (onSuccessAction != null) {
            try {
                rootView.getActionManager().runAction(onSuccessAction, container, container.getVariables());
            } catch (Exception e) {
                Logger2.error("InApp", e, "Error running 'onsuccess' action (%s): %s.", onSuccessAction, e.getMessage());
            }
        }
    }

    void setContainer2(Container container) {
        this.container3 = container;
    }

	public Container getContainer() {
		return container3;
	}

	String getOnCancel() {
		return onCancelAction;
	}

	String getOnSuccess() {
		return onSuccessAction;
	}

	/**
	 * Logs with the stack trace only when a throwable is given, then shows the message by wrapping
	 * it in a WireParseException. reportError passes a null throwable, and logError(Throwable)
	 * passes the throwable's own message.
	 */
	void logError(String message, Throwable throwable) {
		if (throwable == null) {
			Logger2.error("InApp", message);
		} else {
			Logger2.error("InApp", throwable, message);
		}
		((WireFragment)WireFragment.getInstance()).showWireError(new WireParseException(message));
	}
}
