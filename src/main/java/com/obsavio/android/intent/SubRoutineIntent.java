/*
 * Navigates to the component named by the "subroutine" parameter and handles the return from it.
 * On return, getResult() runs the "onsubroutineexit" action if one is named. It first looks in the
 * current root's action manager and, for an include container, falls back to its enclosing root
 * view's manager. If no action is named, it pops screens instead. It always returns null, so
 * oncomplete never gets "_launchresults" from here.
 */
package com.obsavio.android.intent;

import android.content.Intent;

import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.WireFragment;
import com.obsavio.android.action.Action;
import com.obsavio.android.action.ActionManager;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

public class SubRoutineIntent extends LaunchIntent {

	/**
	 * Can be set through setTarget, and is replaced whenever "subroutineexittarget" is given.
	 */
	private Container target = null;
	
	public void setTarget(Container target) {
		this.target	 = target;
	}

	@Override
	public void execute() {
		final String componentName = getParam("subroutine");
		
		// Passes false for both flags of navigate.
		AppMain.appRepository.navigate(componentName, false, false);
	}

	@Override
	public String getName() {
		return "subroutine";
	}

	@Override
	public int getRequestCode() {
		return 1200;
	}

	@Override
	public String getResult(int responseCode, Intent data) {
		Services.fileOptions.logError(3, "SubRoutineIntent::onReturn" + responseCode, null);
		if(getParam("onsubroutineexit") != null) {
			
			RootView currentRoot = ApplicationContext.getInstance().getContainer();
			try {
				ActionManager actionManager = currentRoot.getActionManager();
				Action action = actionManager.getAction(getParam("onsubroutineexit"));
				// The enclosing root's manager is searched only when the current root's manager
				// lacks the action and the root is an IncludeContainer.
				if (action == null && currentRoot instanceof IncludeContainer) {
					RootView rv = currentRoot.getRootView();
					if (rv != null) {
						ActionManager subActionManager = rv.getActionManager();
						action = subActionManager.getAction(getParam("onsubroutineexit"));
					}
				}
				if(getParam("subroutineexittarget") != null) {
					target = currentRoot.findContainer(getParam("subroutineexittarget"));
				}
				if (action != null) {
					// The action runs through the current root's action manager even when it was
					// found in the enclosing root's manager.
					actionManager.runAction(action, target, null, currentRoot);
				} else {
					((WireFragment)WireFragment.getInstance()).showWireError(new WireParseException("Action Not Found with Name" + getParam("onsubroutineexit")));
				}
			} catch (final Exception ex) {
				Logger2.error("SubRoutineIntent", ex,  "There was an error running an ONHIDE event: %s.", ex.getMessage());
			}
		} else {
			// With no exit action named, popScreens is called with 3.
			AppMain.appRepository.popScreens(3);
		}
		return null;
	}
}
