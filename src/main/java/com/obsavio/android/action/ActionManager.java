package com.obsavio.android.action;

import android.os.SystemClock;

import com.obsavio.android.container.Container;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Root of the action tree. It holds the named action templates and, for each lifecycle trigger,
 * the templates that run when that trigger fires.
 */
public class ActionManager extends Action {
  private final Map<String, Action> actions = new HashMap<>();
  private final RootView rootView;
  /** Actions registered for each trigger ("back", "init", ...), keyed by action name. */
  private final Map<String, Map<String, Action>> actionsByTrigger;

  public ActionManager(RootView rootView) {
    // Points the inherited actionManager field at this instance, so inherited Action code that
    // goes through it reaches this registry.
    actionManager = this;
    this.rootView = rootView;
    // All seven trigger keys must exist up front. addTriggers, the on* runners and
    // hasDeviceShakeActions call get() on them with no null check.
    actionsByTrigger = new HashMap<>();
    actionsByTrigger.put("back", new HashMap<>());
    actionsByTrigger.put("init", new HashMap<>());
    actionsByTrigger.put("resume", new HashMap<>());
    actionsByTrigger.put("suspend", new HashMap<>());
    actionsByTrigger.put("deviceshake", new HashMap<>());
    actionsByTrigger.put("imagecapture", new HashMap<>());
    actionsByTrigger.put("videocapture", new HashMap<>());
  }

  /**
   * The same trigger can be listed twice, for example onback plus on="back". This is harmless
   * because addTriggers stores actions by name in a map.
   */
  private List<String> collectTriggers(Action action) {
    List<String> triggers = new ArrayList<>();
    if (action.hasAttribute("onback"))
      triggers.add("back");
    if (action.hasAttribute("onresume"))
      triggers.add("resume");
    if (action.hasAttribute("onsuspend"))
      triggers.add("suspend");
    if (action.hasAttribute("oninit"))
      triggers.add("init");
    if (action.hasAttribute("ondeviceshake"))
      triggers.add("deviceshake");
    if (action.hasAttribute("onimagecapture"))
      triggers.add("imagecapture");
    if (action.hasAttribute("onvideocapture"))
      triggers.add("videocapture");
    if (action.hasAttribute("on")) {
      // The `on` attribute may list several triggers separated by '|'
      String on = action.getAttribute("on");
      // split() takes a regex, so the pipe is escaped. on="init|resume" gives ["init", "resume"].
      // Parts are not trimmed, so "init | resume" gives "init " and " resume", and both are later
      // logged as invalid.
      if (on.contains("|"))
        Collections.addAll(triggers, on.split("\\|"));
      else
        triggers.add(on);
    }
    return triggers;
  }

  /**
   * Runs the action with the given name on the specified container.
   * @param actionName The action name to run.
   * @param container The container on which to run the action.
   * @param variables Initial variables to use.
   */
  public void runAction(String actionName, Container container,
                         Map<String, String> variables) throws Exception {
    runNamedAction(actionName,
            container, // A container on which to run this action.
            variables, // variables to init
            container  // the 'parent' container of this action.  Source of _parent_.x.y variables.
    );
  }

  /**
   * Polls every 20 ms with no timeout. The calling thread stays here until the action reports
   * itself initialized.
   */
  @Override
  public void addChild(Action a) {
    // Wait until the action has finished initializing
    while (!a.isInitialized()) {
      SystemClock.sleep(20);
    }
    final String name;
    if (a.getName() != null) {
      name = a.getName();
    } else {
      // An unnamed action is registered under its hashCode as a string, and that name is written
      // back onto the action.
      name = String.valueOf(a.hashCode());
      Logger2.warn("ActionManager", "Unnamed action: assigning name " + name);
      a.setName(name);
    }
    // A later action with the same name replaces the earlier template.
    actions.put(name, a);
  }

  /**
   * Deep-copies a template tree so that each run works on fresh instances. The copy gets its own
   * attribute maps, but its completion listeners are the same objects as the template's. A null
   * template gives null.
   */
  public Action instantiate(Action a) throws WireParseException {
    if (a == null) {
      Logger2.warn("ActionManager", "Tried to instantiate a null template.");
      return null;
    }
    Action result = ApplicationContext.getInstance().getWire().getLayout().createElement(
        this, a.parent, a.getType(), new HashMap<>(a.getAttributes()));
    result.parent = a.parent;
    result.setActiveContainer(a.getActiveContainer());
    result.setContainer(a.getContainer());
    for (ActionListener l : a.completionListeners) {
      result.addCompletionListener(l);
    }
    result.setAttributes(new HashMap<>(a.attributes));
    result.sequential = a.sequential;
    // Children are copied recursively, and each copy is re-parented to the new action rather than
    // to the template.
    for (Action sub : a.getChildren()) {
      Action subCopy = instantiate(sub);
      result.getChildren().add(subCopy);
      subCopy.setParent(result);
    }
    return result;
  }

  public Action getAction(String actionName) {
    return actions.get(actionName);
  }

  /**
   * Runs actions associated via onhoveraway="ActionName" attribute name.
   * @param parent The container that the pointer left.
   */
  public void onHoverAway(Container parent) throws Exception {
    Logger2.verbose("ActionManager", "Hovered away from " + parent.getName());
    if (parent.getAttributeManager().hasAttribute("onhoveraway")) {
      String hoverAwayAction = parent.getAttributeManager().getString("onhoveraway", parent);
      // Find the target on which to run the hover action (might be the container directly if no 'target' attribute filled).
      Container hoverAwayTarget;
      if (parent.getAttributeManager().hasAttribute("hoverawaytarget")) {
        String hoverAwayTargetName = parent.getAttributeManager().getString("hoverawaytarget", parent);
        hoverAwayTarget = parent.findContainer(hoverAwayTargetName);
      } else {
        hoverAwayTarget = parent;
      }
      // Run the specified action on the specified container.
      Logger2.verbose("ActionManager",
              "Running specified 'hoverAwayAction' action for container " + parent.getName() + ": " + hoverAwayAction);
      runAction(hoverAwayAction, hoverAwayTarget, hoverAwayTarget.getVariables());
    }
  }

  public void onDeviceShake(Container container) {
    // Each registered template is instantiated and queued separately. HashMap iteration gives no
    // fixed order between several actions on the same trigger.
    for (Action action : actionsByTrigger.get("deviceshake").values()) {
      Logger2.verbose("ActionManager", "Running action %s with 'on=deviceshake' attribute set.", action.getName());
      runActionOn(action, container);
    }
  }

  @Override
  public RootView getRootContainer() {
    return rootView;
  }

  public void onInit(Container container) {
    for (Action action : actionsByTrigger.get("init").values()) {
      Logger2.verbose("ActionManager", "Running action %s with 'on=init' attribute set.", action.getName());
      runActionOn(action, container);
    }
  }

  public void onResume(Container container) {
    for (Action action: actionsByTrigger.get("resume").values()) {
      Logger2.verbose("ActionManager", "Running action %s with 'on=resume' attribute set.", action.getName());
      runActionOn(action, container);
    }
  }

  public void onSuspend(Container container) {
    for (Action action : actionsByTrigger.get("suspend").values()) {
      Logger2.verbose("ActionManager", "Running action %s with 'on=suspend' attribute set.", action.getName());
      runActionOn(action, container);
    }
  }

  /** Clears all trigger registrations. */
  public void clearTriggers() {
    // Replaces each map with an empty one, keeping the same seven keys so later get() calls never
    // return null.
    actionsByTrigger.put("back", new HashMap<>());
    actionsByTrigger.put("init", new HashMap<>());
    actionsByTrigger.put("resume", new HashMap<>());
    actionsByTrigger.put("suspend", new HashMap<>());
    actionsByTrigger.put("deviceshake", new HashMap<>());
    actionsByTrigger.put("imagecapture", new HashMap<>());
    actionsByTrigger.put("videocapture", new HashMap<>());
  }

  public boolean hasDeviceShakeActions() {
    return !actionsByTrigger.get("deviceshake").isEmpty();
  }

  /**
   * Runs actions associated via actionName="ActionName" attribute name.
   * @param actionName The action name to run
   * @param activeContainer The container over which the action is being run.  Variables will usually be from this container
   * @param variables Initial variables for the action.
   * @param parentContainer The _parent_ of the active container.  For an ordinary action, the
   * _parent_ and active container are the same.
   */
  public void runAction(String actionName, Container activeContainer,
                  Map<String, String> variables, Container parentContainer) throws Exception {
    runNamedAction(actionName,
        activeContainer, // A container on which to run this action.
        variables, // variables to init
        parentContainer  // the 'parent' container of this action.  Source of _parent_.x.y variables.
    );
  }

  /**
   * Adds any triggers detected for the given action to actionsByTrigger.  This currently only
   * goes one level deep: triggers in sub-actions will not be detected.
   * @param relevantAction The action whose triggers are registered.
   */
  public void addTriggers(Action relevantAction) {
    // Trigger names are matched case-insensitively. Registration is keyed by action name, so
    // re-adding a name replaces the earlier entry for that trigger. Unknown names are logged and
    // skipped.
    List<String> triggers = collectTriggers(relevantAction);
    for (String trigger : triggers) {
      if ("back".equalsIgnoreCase(trigger)) {
        actionsByTrigger.get("back").put(relevantAction.getName(), relevantAction);
      } else if ("init".equalsIgnoreCase(trigger)) {
        actionsByTrigger.get("init").put(relevantAction.getName(), relevantAction);
      } else if ("resume".equalsIgnoreCase(trigger)) {
        actionsByTrigger.get("resume").put(relevantAction.getName(),relevantAction);
      } else if ("suspend".equalsIgnoreCase(trigger)) {
        actionsByTrigger.get("suspend").put(relevantAction.getName(),relevantAction);
      } else if ("deviceshake".equalsIgnoreCase(trigger)) {
        actionsByTrigger.get("deviceshake").put(relevantAction.getName(), relevantAction);
      } else if ("imagecapture".equalsIgnoreCase(trigger)) {
        actionsByTrigger.get("imagecapture").put(relevantAction.getName(), relevantAction);
      } else if ("videocapture".equalsIgnoreCase(trigger)) {
        actionsByTrigger.get("videocapture").put(relevantAction.getName(), relevantAction);
      } else {
        Logger2.warn("ActionManager", "Invalid value for `on` attribute: %s.", trigger);
      }
    }
  }

  public void onHover(Container parent) throws Exception {
    Logger2.verbose("ActionManager", "Hovered over " + parent.getName());
    if (parent.getAttributeManager().hasAttribute("onhover")) {
      String hoverAction = parent.getAttributeManager().getString("onhover", parent);
      // Find the target on which to run the hover action (might be the container directly if no 'target' attribute filled).
      Container hoverTarget;
      if (parent.getAttributeManager().hasAttribute("hovertarget")) {
        String hoverTargetName = parent.getAttributeManager().getString("hovertarget", parent);
        hoverTarget = parent.findContainer(hoverTargetName);
      } else {
        hoverTarget = parent;
      }
      // Run the specified action on the specified container.
      Logger2.verbose("ActionManager",
              "Running specified 'hoverAction' action for container " + parent.getName() + ": " + hoverAction);
      runAction(hoverAction,hoverTarget, hoverTarget.getVariables());
    }
  }

  /**
   * Runs the given template directly, without looking it up in the named registry.
   */
  public void runAction(Action action, Container activeContainer,
                        Map<String, String> variables, Container parentContainer) throws Exception {
    runTemplate(action, activeContainer, variables, parentContainer);
  }

  /**
   * Unlike runTemplate, this sets no active container, variables or completion listener.
   * Instantiation errors and a null container are only logged, and nothing is queued.
   */
  public void runActionOn(Action actionTemplate, Container activeContainer) {
    Action runnable;
    try {
      runnable = instantiate(actionTemplate);
    } catch (Exception e) {
      Logger2.error("ActionManager", e, "Error instantiating template for action: %s", actionTemplate);
      return;
    }
    Logger2.verbose("ActionManager", "Running " + runnable.toString() + " for container " + (activeContainer != null ? activeContainer.getName() : "<null>") + ".");
    if (activeContainer != null) {
      runnable.setContainer(activeContainer);
      runnable.reset();
      ActionsQueue.enqueue(runnable, activeContainer);
    } else {
      Logger2.warn("ActionManager", "Action " + runnable.toString() + " couldn't be run - no container.");
    }

  }

  public void runActionByName(String actionName, Container container,
                              Map<String, String> variables) throws Exception {
    runNamedAction(actionName, container, variables, container);
  }

  /**
   * A null template throws, but an instantiation failure is logged and returns without throwing.
   * parentContainer must implement ActionListener or be null, or the cast below throws
   * ClassCastException.
   */
  void runTemplate(Action templateAction, Container targetContainer,
                 Map<String, String> variables,
                 Container parentContainer) throws Exception {
    if (templateAction == null) {
      throw new Exception("Null action template - can't run this action.");
    }
    // Clone the nested action objects, a new set of instances is required each time an action runs.
    Action action;
    try {
      action = instantiate(templateAction);
    } catch (Exception e) {
      Logger2.error("ActionManager", e, "Error instantiating template for action: %s", templateAction);
      return;
    }

    // With a null target the copy keeps the template's container, and the action is still queued
    // with null.
    if (targetContainer != null) {
      action.setContainer(targetContainer);
    }
    action.setActiveContainer(parentContainer);
    action.addCompletionListener((ActionListener) parentContainer);

    // Set the initial variables, then run the action:
    if (variables != null) {
      // Variables go into the fresh copy, so the stored template is never changed by a run.
      action.getProperties().getAttributes().putAll(variables);
    }
    Logger2.verbose("ActionManager", "Running " + action.toString() + " for container " + (targetContainer != null ? targetContainer.getName() : "<null>") + " with variables: " + variables);
    action.reset();
    ActionsQueue.enqueue(action, targetContainer);
  }

  /**
   * Runs actions assigned with "ondrop" for the specified containers.
   */
  public void runDropActions(List<Container> droppedContainers) throws Exception {
    if (droppedContainers != null && !droppedContainers.isEmpty()) {
      for (Container droppedContainer : droppedContainers) {
        if (droppedContainer.getAttributeManager().hasAttribute("ondrop")) {
          // Get the action to run and the target container.
          String ondropAction = droppedContainer.getAttributeManager().getString("ondrop", droppedContainer);
          // If droptarget finds no container, the action runs on the dropped container itself. If
          // it finds one, the dropped container becomes the parent and supplies _parent_
          // variables.
          Container ondropTarget = droppedContainer.findContainer(droppedContainer.getAttributeManager().getString("droptarget", droppedContainer));

          // Run the specified action on the specified container.
          Logger2.verbose("ActionManager",
              "Running specified 'ondrop' action for container " + droppedContainer.getName() + ": " + ondropAction);
          if (ondropTarget != null) {
            runAction(ondropAction, ondropTarget, droppedContainer.getVariables(), droppedContainer);
          } else {
            runAction(ondropAction, droppedContainer, droppedContainer.getVariables());
          }
        }
      }
    }
  }

  /**
   * Returns true when no back actions are registered, or when at least one of them is main-thread.
   * For example, two back actions that are both not main-thread give false, and neither runs here.
   */
  public boolean runBackActions(RootView rootView) {
    boolean backActionExecutedOnMainThread = actionsByTrigger.get("back").values().size() == 0;

    for (Action action : actionsByTrigger.get("back").values()) {
      if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
        runActionOn(action, rootView);
        backActionExecutedOnMainThread = true;
      }
    }
    return backActionExecutedOnMainThread;
  }

  /**
   * An unregistered name throws rather than failing silently.
   */
  void runNamedAction(String actionName, Container activeContainer,
                 Map<String, String> variables,
                 Container parentContainer) throws Exception {
    Action action = actions.get(actionName);
    if (action != null) {
      runTemplate(action, activeContainer, variables, parentContainer);
    } else {
      throw new Exception("Action " + actionName + " not found.");
    }
  }

}
