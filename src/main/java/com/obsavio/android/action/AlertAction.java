/*
 * Builds and shows an Android alert dialog from the action's attributes: a message, an optional
 * title and up to two buttons whose titles go through PropertyManager.resolve. Each button first
 * records user activity, then, if an action name was given for it, runs that named action through
 * the target's root view ActionManager, with this action's attributes as variables. run2 only
 * hands the dialog to the UI thread and completes in its finally block, so completion does not
 * wait for the user's answer.
 */
package com.obsavio.android.action;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.PropertyManager;
import com.obsavio.android.util.Logger2;
import app.device.InactivityMonitor;

import java.util.Map;

/**
 * Shows a standard Android alert dialog.
 */
public class AlertAction extends Action {

  /**
   * Set in run2 and read later by the button listeners when the user taps; the button actions run
   * on this container.
   */
  private Container alertContainer;

  /**
   * Action to run when the positive action is selected.
   * Might be null.
   */
  private String positiveAction = null;
  /**
   * Action to run when the negative action is selected.
   * Might be null.
   */
  private String negativeAction = null;

  public AlertAction(ActionManager wire, Action parent,
                     Map<String, String> attr) {
    super(wire, parent, attr);
  }

  private Container getAlertContainer() {
    return alertContainer;
  }

  /** Gets the action to run when the user taps the positive button. */
  private String getPositiveAction() {
    return positiveAction;
  }

  /** Gets the action to run when the user taps the negative button. */
  private String getNegativeAction() {
    return negativeAction;
  }

  /**
   * This does not close the dialog; it only tells the inactivity monitor that the user acted, and
   * does nothing when no monitor is set.
   */
  private void dismissAlert() {
    InactivityMonitor m = AppMain.inactivityMonitor;
    if (m != null)
      m.recordActivity();
  }

  @Override
  public void run2(final Container container) {
    try {
      this.alertContainer = container;

      applyAttributes();

          String message = properties.getString("message", container);
          message = new PropertyManager().resolve(message, container);
          // The positive title comes from the 'buttononetitle' attribute; if it is null the button
          // shows "OK", while the negative button is added only when its title is present.
          String posTitle = properties.getString("buttonone"+"title", container),
                  negTitle = properties.getString("buttontwotitle", container);
          // Kept in fields rather than locals so the listeners read them at tap time through the
          // getters.
          positiveAction = properties.getString("buttononeaction", container);
          negativeAction = properties.getString("buttontwoaction", container);
          // Resolve titles (they could contain properties):
          if (posTitle != null)
            posTitle = new PropertyManager().resolve(posTitle, container);
          if (negTitle != null)
            negTitle = new PropertyManager().resolve(negTitle, container);

          AlertDialog.Builder b = new AlertDialog.Builder(WireFragment.currentActivity);
          b.setMessage(message).setCancelable(false)
                  .setPositiveButton(posTitle == null ? "OK" : posTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                      // Record user activity
                      dismissAlert();

                      // Run the specified action, if attached:
                      String posAction = getPositiveAction();
                      if (posAction != null) {
                        final Container target = getAlertContainer();
                        // Only the ActionManager is needed from the root view; a target that is
                        // itself the root view is used directly.
                        final RootView rv = target instanceof RootView ? (RootView) target : target.getRootView();
                        try {
                          rv.getActionManager().runAction(posAction, target, getProperties().getAttributes());
                        } catch (Exception ex) {
                          Logger2.error("Alert", ex, ex.getMessage());
                        }
                      }

                      // The dialog is closed whether or not a button action was set, found or
                      // threw.
                      dialog.cancel();
                    }
                  });

          if (negTitle != null) {
            b.setNegativeButton(negTitle, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // Record user activity
                dismissAlert();

                // Run the specified action, if attached:
                String negAction = getNegativeAction();
                if (negAction != null) {
                  final Container target = getAlertContainer();
                  final RootView rv = target instanceof RootView ? (RootView) target : target.getRootView();
                  try {
                    rv.getActionManager().runAction(negAction, target, getProperties().getAttributes());
                  } catch (Exception ex) {
                    Logger2.error("Alert", ex, ex.getMessage());
                  }
                }

                dialog.cancel();
              }
            });
          }

          if (properties.hasAttribute("title")) {
            b.setTitle(properties.getString("title", container));
          }
          // The dialog is created and shown inside runOnUiThread, because Android views must be
          // handled on the UI thread whatever thread run2 is on.
          WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

              AlertDialog dialog = b.create();
              dialog.show();
            }
          });
    } finally {
      // Runs even if reading attributes or building the dialog throws, so the action always
      // completes; it also runs before any button is tapped.
      complete(container);
    }
  }
}
