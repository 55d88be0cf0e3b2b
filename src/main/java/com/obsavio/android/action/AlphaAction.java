package com.obsavio.android.action;

import android.animation.Animator;
import android.animation.ObjectAnimator;

import com.obsavio.android.container.Container;
import com.obsavio.android.core.LayoutTask;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.Map;

/**
 * Animates container alpha.
 */
public class AlphaAction extends Action {
  private Container currentContainer;

  /**
   * The fields keep state between run2 and the animator callbacks, which run later.
   */
  private float targetAlpha;
  private float startAlpha;
  private double durationSeconds;
  private Container targetContainer = null;

  public AlphaAction(ActionManager wire, Action parent,
                     Map<String, String> attr) {
    super(wire, parent, attr);
  }

  @Override
  public void run2(final Container currentContainer) {
    applyAttributes();

    // Resolve the target and context container:
    final Container tar = resolveContainer(currentContainer);
    targetContainer = tar;
    if (tar == null) {
      Logger2.warn("Alpha", "Alpha action target was not found: " + getProperties().getString("target", getContainer()));
      complete(currentContainer);
      return;
    }
    startAlpha = tar.getAlpha();

    // Check for the 'value' attribute (the alpha at the end of the animation)
    String alphaValue = getProperties().getString("value", tar);
    // A missing value means fade to 0. onAnimationEnd then hides the container.
    if (alphaValue == null) {
      // if alpha attribute is missing set alpha to 0.0 (transparent)
      targetAlpha = 0.0f;

    } else {
      try {
        targetAlpha = Float.parseFloat(alphaValue);

      } catch (NumberFormatException ex) {
        Logger2.warn("Alpha", "Alpha tag received an invalid `value` attribute: %s.", alphaValue);

        complete(currentContainer);
        return;
      }
    }

    // TIME animation in secs
    durationSeconds = getProperties().hasAttribute("time") ? getProperties().getFloat("time", tar) : 0.0;

    // DELAY animation in secs
    double startDelayMs = getProperties().hasAttribute("delay") ? 1000.0 * getProperties().getFloat( "delay", tar) : 0.0;

    // Build the animation
    animator =  ObjectAnimator.ofFloat(tar, "alpha", startAlpha, targetAlpha);
    this.currentContainer = currentContainer;

    // time and delay are given in seconds. time="0.5" becomes 500 ms and delay="1.2" becomes 1200
    // ms. The casts drop fractions of a millisecond.
    double durationMs = 1000.0 * durationSeconds;
    Logger2.info("Alpha", String.format("Setting alpha of %s from %f to %f.", tar.getName(), startAlpha, targetAlpha));
    animator.setDuration((long) durationMs);
    // This action is the listener, so completion comes from onAnimationEnd or onAnimationCancel,
    // not from run2.
    animator.addListener(this);
    animator.setStartDelay((long)startDelayMs);
    // ensure the layout logic is accounting for the displayed container
    this.currentContainer.requestBuild();
    // Request task on UI thread
    ApplicationContext.getInstance().getWire().queueCallback(new LayoutTask(this.currentContainer) {
      @Override
      public void execute() {
        // tofront takes effect only for the value "yes", compared without case.
        if (properties.getString("tofront", targetContainer)!= null&&
                properties.getString("tofront",targetContainer).equalsIgnoreCase("yes")) {
            // Bring the target view to the front
          targetContainer.bringToFront();
        }
        // A hidden container is shown before fading to any alpha above 0, so the fade-in is
        // visible.
        if (targetAlpha > 0.0f &&  targetContainer != null) {
          targetContainer.show();
        }
        // Start the animation process
        animator.start();
      }
    });

    // tostate registers the target with its parent right away, without waiting for the animation
    // to finish.
    if (properties.hasAttribute("tostate")) {
      String targetState = properties.getString("tostate", tar);
      if (targetState != null && targetState.length() > 0) {
        tar.getParentContainer().registerContainer(targetState, tar);
      }
    }
  }

  /**
   * Cancellation completes without saving the alpha or hiding the target.
   */
  @Override
  public void onAnimationCancel(Animator animation) {
    complete(currentContainer);
  }
  @Override
  public void onAnimationEnd(Animator animation) {
    // Change the alpha of the target
    if(targetContainer!=null) {
      // Stores the final alpha as an attribute so that later layout passes keep it.
      targetContainer.getAttributeManager().setAttribute("alpha", String.valueOf( targetAlpha));
    }
    // When alpha goes to 0 (transparent) hide the container
    try {
      // Only an exact 0 hides the target. A value such as 0.01 leaves it present.
      if (targetAlpha == 0.0f &&  targetContainer != null) {
        // the target of a fade out becomes hidden (non-present)
        targetContainer.hide();
      }
      ApplicationContext.getInstance().getWire().queueLayout(targetContainer);
    } finally {
      // complete runs even if hide or layout throws, so the action always finishes after the
      // animation ends.
      complete(currentContainer);
    }
  }
}
