/*
 * Moves and optionally resizes a target container with one AnimatorSet, then copies this action's
 * position attributes onto the target. run2 turns pixel or percent positions, align and valign
 * keywords, relative placement against a sibling, width, height and time into ObjectAnimators that
 * play together. The interpolator is chosen by curve, and the set is started on the UI thread. The
 * action listens to the set: onAnimationEnd copies the attributes unless onAnimationCancel set
 * canceled, and completes either way. A target without layout params gets the attributes copied at
 * once, with no animation.
 */
package com.obsavio.android.action;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Translate the target container to a new place in the screen. If the position is not provided the
 * target will not be translated.
 */
public class TranslateAction extends Action {
  /**
   * Set in run2 and read later by applyPositionAttributes and transferAttributes, which run after
   * the animation ends.
   */
  private Container targetContainer;

  /** Set when the running animation is cancelled, so its end callback skips the copy. */
  private boolean canceled;

  /**
   * Constructor
   * 
   * @param actionManager
   *          {@link ActionManager} that executes the {@link Action}.
   * @param parent
   *          Parent Action.
   * @param properties
   *          Properties of this action.
   */
  public TranslateAction(ActionManager actionManager, Action parent, Map<String, String> properties) {
    super(actionManager, parent, properties);
  }

  /**
   * With a percent sign after at least one character, the number before it is a share of the
   * screen width when the target's parent is the root view, else of the parent width: 25% of 1080
   * gives 270. Any other value is parsed as a float, truncated, and passed to
   * DeviceMatcher.toPixels. A bad number in either form logs a warning and gives 0.
   */
  private float parseXOffset(final Container startContainer, final String xposStr) {
    int xpos;
    final int index = xposStr.indexOf('%');
    if (index > 0) { // It's a percent. Need to transform to a final value!
      int xsize = 0;
      if (startContainer.getRootView() == startContainer.getParent()) {
        xsize = DeviceMatcher.getScreenSize().x;
      } else {
        xsize = startContainer.getParentWidth();
      }
      double percentage = 0;
      try {
        percentage = Float.parseFloat(xposStr.substring(0, index)) * 0.01;
      } catch (NumberFormatException e) {
        Logger2.warn("Translate", "Invalid float value for translate xpos: " + xposStr + ".", e);
      }
      xpos = (int) (percentage * xsize);
    } else { // It's just a number. Assume pixels.
      try {
        int devpx = (int) Float.parseFloat(xposStr);
        xpos = DeviceMatcher.toPixels(devpx);
      } catch (NumberFormatException e) {
        Logger2.warn("Translate", "Invalid float value for translate xpos: " + xposStr + ".", e);
        xpos = 0;
      }
    }
    return xpos;
  }

  /**
   * Follows the same rules as parseXOffset on the vertical axis, using screen or parent height:
   * 50% with an 800-pixel parent gives 400.
   */
  private float parseYOffset(final Container startContainer, final String yposStr) {
    int ypos;
    int index = yposStr.indexOf('%');
    if (index > 0) { // It's a percent. Need to transform to a final value!
      int ysize = 0;
      if (startContainer.getRootView() == startContainer.getParent()) {
        ysize = DeviceMatcher.getScreenSize().y;
      } else {
        ysize = startContainer.getParentHeight();
      }
      double percentage = 0;
      try {
        percentage = Float.valueOf(yposStr.substring(0, index)) * 0.01;
      } catch (NumberFormatException e) {
        Logger2.warn("Translate", "Invalid float value for translate ypos: " + yposStr + ".", e);
      }
      ypos = (int) (percentage * ysize);
    } else { // It's just a number. Assume pixels.
      try {
        int devpx = (int) Float.parseFloat(yposStr);
        ypos = DeviceMatcher.toPixels(devpx);
      } catch (NumberFormatException e) {
        Logger2.warn("Translate", "Invalid float value for translate ypos: " + yposStr + ".", e);
        ypos = 0;
      }
    }
    return ypos;
  }

  // Clears the target's attributes that conflict with the ones given here, then copies this
  // action's position attributes to the target.
  private void applyPositionAttributes() {
    // Only the first attribute this action has in each chain decides what is removed, checked in
    // the order xpos, align, leftof, rightof. For example, an action with align removes xpos,
    // leftof and rightof from the target.
    if (hasAttribute("xpos")) {
      targetContainer.removeAttributes("align", "leftof", "rightof");
    } else if (hasAttribute("align")) {
      targetContainer.removeAttributes("xpos", "leftof", "rightof");
    } else if (hasAttribute("leftof")) {
      targetContainer.removeAttributes("xpos", "align", "rightof");
    } else if (hasAttribute("rightof")) {
      targetContainer.removeAttributes("xpos", "align", "leftof");
    }
    // The landscape chains run separately and also remove leftof and rightof, so a landscape
    // position drops relative placement too.
    if (hasAttribute("lxpos")) {
      targetContainer.removeAttributes("lalign", "leftof", "rightof");
    } else if (hasAttribute("lalign")) {
      targetContainer.removeAttributes("lxpos", "leftof", "rightof");
    }
    // The vertical chain mirrors the horizontal one, using ypos, valign, topof and bottomof.
    if (hasAttribute("ypos")) {
      targetContainer.removeAttributes("valign", "topof", "bottomof");
    } else if (hasAttribute("valign")) {
      targetContainer.removeAttributes("ypos", "topof", "bottomof");
    } else if (hasAttribute("topof")) {
      targetContainer.removeAttributes("ypos", "valign", "bottomof");
    } else if (hasAttribute("bottomof")) {
      targetContainer.removeAttributes("ypos", "valign", "topof");
    }
    if (hasAttribute("lypos")) {
      targetContainer.removeAttributes("lvalign", "topof", "bottomof");
    } else if (hasAttribute("lvalign")) {
      targetContainer.removeAttributes("lypos", "topof", "bottomof");
    }

    // This runs after the removals, so any name this action sets is written back with this
    // action's value even if a chain above removed it.
    transferAttributes("xpos", "ypos", "lxpos", "lypos",
        "align", "valign", "lalign", "lvalign",
        "topof", "bottomof", "leftof", "rightof");
  }

  /**
   * Copies each listed attribute that this action declares to the target's attribute manager,
   * evaluating the value against the target. Names this action lacks are left untouched on the
   * target. It reads the targetContainer field, so it depends on run2 having set it.
   */
  void transferAttributes(final String... names) {
    for (final String name : names) {
      if (getProperties().hasAttribute(name)) {
        final String value = getProperties().getString(name, targetContainer);
        targetContainer.getAttributeManager().setAttribute(name, value);
        Logger2.info("Translate", "Setting attribute %s to %s in container %s.", name, value,
            targetContainer.getName());
      }
    }
  }

  /**
   * Run the action
   * 
   * @param container
   *          {@link Container} that executes the {@link Action}.
   */
  @Override
  public void run2(final Container container) {
    // Cleared on every run so that a cancel from an earlier run does not block the attribute copy
    // in this one.
    this.canceled = false;
    applyAttributes();

    final Container resolvedTarget = resolveContainer(container);
    this.targetContainer = resolvedTarget;
    if (resolvedTarget == null) {
      Logger2.error("Translate", "Target %s couldn't be found.",
          getAttribute("target"));
      complete(container);
      return;
    }

    // These values are evaluated against the target, not the executing container.
    String xpos = getProperties().getString("xpos", resolvedTarget);
    String ypos = getProperties().getString("ypos", resolvedTarget);
    String xposLand = getProperties().getString("lxpos", resolvedTarget);
    String yposLand = getProperties().getString("lypos", resolvedTarget);

    String align = getProperties().getString("align", resolvedTarget);
    String valign = getProperties().getString("valign", resolvedTarget);

    String alignLand = getProperties().getString("lalign", resolvedTarget);
    String valignLand = getProperties().getString("lvalign", resolvedTarget);

    String timeStr = getProperties().getString("time", resolvedTarget);

    // The target's current valign is captured only for the log messages below.
    String oldvalign = resolvedTarget.getAttributeManager().getString("valign",
        resolvedTarget);

    String heightStr = getProperties().getString("height", resolvedTarget);
    String widthStr = getProperties().getString("width", resolvedTarget);

    String curve = getProperties().getString("curve", resolvedTarget);

    String rightOf = getProperties().getString("rightof", resolvedTarget);
    String leftOf = getProperties().getString("leftof", resolvedTarget);
    String topOf = getProperties().getString("topof", resolvedTarget);
    String bottomOf = getProperties().getString("bottomof", resolvedTarget);

    // On tablets, lxpos falls back to xpos and lvalign to valign when absent, while lypos and
    // lalign, when present, overwrite ypos and align. On other devices xposLand is set to xpos and
    // valignLand to valign, and the landscape values are dropped. Either way, xposLand and
    // valignLand drive the horizontal move and the vertical alignment below.
    if (DeviceMatcher.isTablet()) {
      if (xposLand == null) {
        xposLand = xpos;
      }
      if (yposLand != null) {
        ypos = yposLand;
      }
      if (alignLand != null) {
        align = alignLand;
      }
      if (valignLand == null) {
        valignLand = valign;
      }
    } else {
      xposLand = xpos;
      valignLand = valign;
    }

    float newXPos = 0;
    float newYPos = 0;
    long time = 0L;

    // The current position is the default, so an axis with no position attribute stays put unless
    // relative placement or alignment moves it.
    newXPos = resolvedTarget.getX();
    newYPos = resolvedTarget.getY();
    if (timeStr != null) {
      try {
        // time is given in seconds and stored as milliseconds, so 1.5 gives 1500. A missing or
        // invalid value leaves 0, so the animators run with zero duration.
        time = (long) (Float.parseFloat(timeStr) * 1000);
      } catch (final NumberFormatException e) {
        Logger2.warn("Translate", "Invalid `time` value for translate: %s.", timeStr);
        time = 0;
      }
    }

    if (xposLand != null) {
      newXPos = parseXOffset(resolvedTarget, xposLand);
    }

    if (ypos != null) {
      newYPos = parseYOffset(resolvedTarget, ypos);
    }

    // Only the first of rightof, leftof, topof and bottomof applies, and it overrides the x or y
    // computed above. The sibling is looked up in the target's parent container; if it is not
    // found, the earlier value stays. For example, rightof a sibling at x 100 that is 200 wide
    // gives 300, and leftof it with a 50-wide target gives 50.
    if (rightOf != null) {
      final ViewGroup nearTo = resolvedTarget.getParentContainer().findContainer(rightOf);
      if (nearTo != null) {
        newXPos = nearTo.getX() + nearTo.getWidth();
      }
    } else if (leftOf != null) {
      final ViewGroup nearTo = resolvedTarget.getParentContainer().findContainer(leftOf);
      if (nearTo != null) {
        newXPos = nearTo.getX() - resolvedTarget.getWidth();
      }
    } else if (topOf != null) {
      final ViewGroup nearTo = resolvedTarget.getParentContainer().findContainer(topOf);
      if (nearTo != null) {
        newYPos = nearTo.getY() - resolvedTarget.getHeight();
      }
    } else if (bottomOf != null) {
      final ViewGroup nearTo = resolvedTarget.getParentContainer().findContainer(bottomOf);
      if (nearTo != null) {
        newYPos = nearTo.getY() + nearTo.getHeight();
      }
    }

    // A target without layout params is treated as not laid out; the else branch copies the
    // attributes without animating.
    if (resolvedTarget != null && resolvedTarget.getLayoutParams() != null) {
      final float currentX = resolvedTarget.getX();
      final float currentY = resolvedTarget.getY();
      final Collection<Animator> animators = new ArrayList<>();

      // An axis gets an animator only when its value actually changes.
      if (newXPos != currentX) {
        ObjectAnimator translateXAnimator = ObjectAnimator.ofFloat(resolvedTarget, "X",
            new float[] { currentX, newXPos });
        translateXAnimator.setDuration(time);
        animators.add(translateXAnimator);
        Logger2.info("Translate", String.format("Moving container %s x value from %f to %f.",
            resolvedTarget.getName(), currentX, newXPos));
      }

      if (newYPos != currentY) {
        ObjectAnimator translateYAnimator = ObjectAnimator.ofFloat(resolvedTarget, "Y",
            new float[] { currentY, newYPos });
        translateYAnimator.setDuration(time);
        animators.add(translateYAnimator);
        Logger2.info("Translate", String.format("Moving container %s y value from %f to %f.",
            resolvedTarget.getName(), currentY, newYPos));
      }

      if (heightStr != null) {
        // setIntValues replaces the single end value passed to ofInt, so the animation runs from
        // the layout height to the parsed height through the target's heightInPixels property.
        int startHeight = resolvedTarget.getLayoutParams().height;
        int endHeight = parseHeight(resolvedTarget, heightStr);

        ObjectAnimator scaleHeightAnim = ObjectAnimator.ofInt(resolvedTarget, "heightInPixels",
            endHeight);
        scaleHeightAnim.setIntValues(startHeight, endHeight);
        scaleHeightAnim.setDuration(time);

        Logger2.info("Translate", "Scaling height of `%s` container from %d to %d over %d ms.",
            resolvedTarget.getPath(), startHeight, endHeight, time);

        animators.add(scaleHeightAnim);
      }

      if (widthStr != null) {
        // This follows the same pattern as height, through the widthInPixels property.
        int startWidth = resolvedTarget.getLayoutParams().width;
        int endWidth = parseWidth(resolvedTarget, widthStr);

        ObjectAnimator scaleHeightAnim = ObjectAnimator.ofInt(resolvedTarget, "widthInPixels",
            endWidth);
        scaleHeightAnim.setIntValues(startWidth, endWidth);
        scaleHeightAnim.setDuration(time);

        Logger2.info("Translate", "Scaling width of `%s` container from %d to %d over %d ms.",
            resolvedTarget.getPath(), startWidth, endWidth, time);

        animators.add(scaleHeightAnim);
      }

      // left animates X to 0, right to parent width minus target width, and center to half that
      // difference: a 1000-wide parent and a 200-wide target give 800 and 400. The parsed width
      // attribute is used when given, so alignment matches the final size. The align attribute is
      // written to the target at once, before the animation runs.
      if (align != null && "left".equalsIgnoreCase(align)) {
        resolvedTarget.getAttributeManager().setAttribute("align", align);
        final ObjectAnimator anim = ObjectAnimator.ofFloat(resolvedTarget, "X",
            new float[] { currentX, 0 });
        anim.setDuration(time);
        animators.add(anim);

      } else if (align != null && "right".equalsIgnoreCase(align)) {
        int width = 0;
        if (widthStr != null)
          width = parseWidth(resolvedTarget, widthStr);
        else
          width = resolvedTarget.getLayoutParams().width;
        resolvedTarget.getAttributeManager().setAttribute("align", align);
        final ObjectAnimator anim = ObjectAnimator.ofFloat(resolvedTarget, "X",
            new float[] { currentX, resolvedTarget.getParentContainer().getLayoutParams().width
                - width });
        anim.setDuration(time);
        animators.add(anim);
      } else if (align != null && "center".equalsIgnoreCase(align)) {
        int width = 0;
        if (widthStr != null)
          width = parseWidth(resolvedTarget, widthStr);
        else
          width = resolvedTarget.getLayoutParams().width;
        resolvedTarget.getAttributeManager().setAttribute("align", align);
        final ObjectAnimator anim = ObjectAnimator.ofFloat(resolvedTarget, "X",
            new float[] { currentX,
                (resolvedTarget.getParentContainer().getLayoutParams().width - width) / 2.0f });
        anim.setDuration(time);
        animators.add(anim);
      } else if (align != null) {
        Logger2.warn("Translate", "Unsupported 'align' value in 'translate' tag: '" + align + "'.");
      }
      // top animates Y to 0, and bottom to parent height minus target height. Only top writes
      // valign to the target here.
      if (valignLand != null && "top".equalsIgnoreCase(valignLand)) {
        resolvedTarget.getAttributeManager().setAttribute("valign", valignLand);
        final ObjectAnimator translateYAnimator = ObjectAnimator.ofFloat(resolvedTarget, "Y",
            new float[] { currentY, 0 });
        translateYAnimator.setDuration(time);
        animators.add(translateYAnimator);
        Logger2.info("Translate", String.format("Moving container %s valign value from %s to %s",
            resolvedTarget.getName(), oldvalign, valignLand));
      } else if (valignLand != null && "bottom".equalsIgnoreCase(valignLand)) {
        int height = 0;
        if (heightStr != null)
          height = parseHeight(resolvedTarget, heightStr);
        else
          height = resolvedTarget.getLayoutParams().height;
        final ObjectAnimator translateYAnimator = ObjectAnimator.ofFloat(resolvedTarget, "Y",
            new float[] { currentY, resolvedTarget.getParentContainer().getLayoutParams().height
                - height });
        translateYAnimator.setDuration(time);
        animators.add(translateYAnimator);
        Logger2.info("Translate", String.format("Moving container %s valign value from %s to %s",
            resolvedTarget.getName(), oldvalign, valignLand));
      } else if (valignLand != null && "center".equalsIgnoreCase(valignLand)) {
        // center is measured from the parent's own Y, each part rounded by adding 0.5 before
        // truncating. A parent at y 100 that is 600 high, with a 200-high target, gives 100 + 300
        // - 100 = 300.
        int calculatedY = 0;
        int parentY = (int) (resolvedTarget.getParentContainer().getY() + 0.5);
        calculatedY = parentY + (int) (resolvedTarget.getParentContainer().getLayoutParams().height
            / 2.0f + 0.5);
        int height = 0;
        if (heightStr != null)
          height = parseHeight(resolvedTarget, heightStr);
        else
          height = resolvedTarget.getLayoutParams().height;
        calculatedY -= (int) (height / 2.0f);

        final ObjectAnimator translateYAnimator = ObjectAnimator.ofFloat(resolvedTarget, "Y",
            new float[] { currentY, calculatedY });
        translateYAnimator.setDuration(time);
        animators.add(translateYAnimator);
      }

      BaseInterpolator interpolator = null;
      // An empty curve or LINEAR gives a constant rate, EASEIN accelerates, EASEOUT decelerates,
      // and any other value accelerates then decelerates. Case is ignored.
      if (app.util.StringUtils.isEmpty(curve) || curve.equalsIgnoreCase("LINEAR")) {
        interpolator = new LinearInterpolator();
      } else if (curve.equalsIgnoreCase("EASEIN")) {
        interpolator = new AccelerateInterpolator();
      } else if (curve.equalsIgnoreCase("EASEOUT")) {
        interpolator = new DecelerateInterpolator();
      } else {
        interpolator = new AccelerateDecelerateInterpolator();
      }

      final AnimatorSet animatorSet = new AnimatorSet();
      // Registering this action as listener routes the set's end and cancel callbacks to the
      // methods below, which finish the action.
      animatorSet.addListener(this);
      animatorSet.setInterpolator(interpolator);
      animatorSet.playTogether(animators);
      // run2 can run off the UI thread, as ActionThread does, so the start is posted. The action
      // completes only when the set ends, not when run2 returns.
      WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
        public void run() {
          animatorSet.start();
        }
      });
    } else {
      Logger2.warn("Translate",
          "Translate action couldn't resolve the target Container (or it wasn't laid out yet): %s",
          resolvedTarget);
      // With no layout params, the attributes are copied straight away and the action completes
      // without animating.
      if (resolvedTarget != null) {
        this.targetContainer = resolvedTarget;
        applyPositionAttributes();
        complete(container);
      }
    }
  }

  @Override
  public void onAnimationCancel(Animator animation) {
    // A cancelled move completes in onAnimationEnd without copying the attributes, so the target
    // keeps its old ones.
    Logger2.info("Translate", "Animation canceled.");
    canceled = true;
  }

  /**
   * This runs when the set finishes, including after a cancel. The finally ensures complete is
   * called even if copying attributes or the superclass callback throws.
   */
  @Override
  public void onAnimationEnd(Animator animation) {
    try {
      if (!canceled) {
        applyPositionAttributes();
      }
      super.onAnimationEnd(animation);
    } finally {
      complete(this.container);
    }
  }

  /**
   * A percent value is a share of the parent height. A decimal percent is first rounded to a whole
   * percent: 24.6% becomes 25%, which gives 100 with a 400-pixel parent. Any other value has an
   * optional px suffix stripped and is passed as an integer to DeviceMatcher.toPixels. Unparsable
   * input logs a warning and gives 0.
   */
  private int parseHeight(final Container container, final String value) {
    int conHeight = container.getParentHeight();
    int height = 0;
    try {
      int index = value.indexOf('%');
      if (index > 0) {
        if (value.indexOf('.') > 0) {
          height = (int) (Float.parseFloat(value.substring(0, index)) + 0.5f);
        } else {
          height = Integer.parseInt(value.substring(0, index));
        }
        height = (int) (height / 100f * conHeight);
      } else {
        int i = value.indexOf("px");
        if (i > 0) {
          height = Integer.parseInt(value.substring(0, i));
        } else {
          height = Integer.parseInt(value);
        }
        height = DeviceMatcher.toPixels(height);
      }
    } catch (NumberFormatException e) {
      Logger2.warn("Translate", "Invalid scale height %s.", value);
    }
    return height;
  }

  /**
   * Follows the same rules as parseHeight against the parent width: 50% of 600 gives 300, and 20px
   * or plain 20 both go through DeviceMatcher.toPixels.
   */
  private int parseWidth(final Container container, final String value) {
    int conWidth = container.getParentWidth();
    int width = 0;
    try {
      int index = value.indexOf('%');
      if (index > 0) {
        if (value.indexOf('.') > 0) {
          width = (int) (Float.parseFloat(value.substring(0, index)) + 0.5f);
        } else {
          width = Integer.parseInt(value.substring(0, index));
        }
        width = (int) (width / 100f * conWidth);
      } else {
        int i = value.indexOf("px");
        if (i > 0) {
          width = Integer.parseInt(value.substring(0, i));
        } else {
          width = Integer.parseInt(value);
        }
        width = DeviceMatcher.toPixels(width);
      }
    } catch (NumberFormatException e) {
      Logger2.warn("Translate", "Invalid scale width %s.", value);
    }
    return width;
  }
}
