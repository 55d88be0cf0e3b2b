/*
 * Runs a tree of scripted actions driven by attribute maps. Each action is built from raw
 * attributes. loadAttributes reads its delay, name, target, an optional lhs/operator/rhs condition
 * and a data source event, and the action holds child templates. run2 checks the condition, sleeps
 * for the delay, then runs the children. runChild makes a fresh instance of each child template,
 * substitutes placeholder values from containers and ancestor actions, and starts it either inline
 * or through the action manager. Children report back through onActionComplete, which counts
 * completions, starts the next child in sequential mode, and calls complete, which fires once per
 * run and queues listener callbacks on the application wire.
 */
package com.obsavio.android.action;

import android.animation.Animator;
import android.os.Looper;
import android.os.SystemClock;

import com.obsavio.android.container.Container;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.ConditionEvaluator;
import com.obsavio.android.core.LayoutTask;
import com.obsavio.android.core.ParamUtil;
import com.obsavio.android.core.PropertyManager;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Action implements Animator.AnimatorListener, ActionListener {

	/**
	 * Milliseconds to wait before the children run, converted from the "delay" attribute, which is
	 * given in seconds.
	 */
	long delay;
	Animator animator;
	Container container;
	private String type;
	private boolean initialized = false;
	AttributeManager properties;
	String target;
	Action parent;
	/**
	 * Child templates: they are never run themselves, because runChild runs a fresh instance made
	 * from each one.
	 */
	List<Action> children;
	/**
	 * Copy of the raw attribute map, kept with its placeholders as the source for substitution;
	 * properties holds the working values.
	 */
	Map<String,String> attributes;
	/**
	 * When true, children run one at a time, each started only after the previous one reports
	 * completion.
	 */
	boolean sequential;
	ActionManager actionManager;
	/**
	 * Listeners notified, through a task queued on the application wire, when this action
	 * completes.
	 */
	ArrayList<ActionListener> completionListeners;
	private String name;
	/**
	 * Guards complete so listeners are notified once per run; reset and run2 clear it.
	 */
	boolean complete;
	/**
	 * Overrides received from the parent, reused when onActionComplete starts the next sequential
	 * child.
	 */
	private Map<String,String> overrides;
	private boolean conditional;
	private String lhs;
	private String operator;
	private String rhs;
	/**
	 * Container the action runs for; its ancestor attributes and variables feed placeholder
	 * substitution, and runChild hands it on to each child.
	 */
	private Container activeContainer;
	/**
	 * Children that have reported completion in the current run; in sequential mode it is also the
	 * index of the next child to start.
	 */
	private int completedChildren;
	
	
	public Action() { }
	
	private boolean isMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	/**
	 * Called once by the constructor; initialized records that it has run.
	 */
	void loadAttributes() {
		delay = 0;
		
		if (this.hasAttribute("delay")) {
            // For example, delay="1.5" gives 1500 ms.
            delay = (long) (getProperties().getFloat("delay", container) * 1000.0);
        }
		if (this.hasAttribute("name")) {
			name = getAttribute("name");
		}
		if (this.hasAttribute("target")) {
			target = getAttribute("target");
		}
		lhs = getAttribute("lhs");
		operator = getAttribute("operator");
		rhs = getAttribute("rhs");
		// The condition counts only when all three parts are present and the operator is
		// non-empty; otherwise checkCondition returns true.
		conditional = (lhs != null && operator != null && !operator.isEmpty() && rhs != null);
		if (properties.hasAttribute("datasource")) {
			// Only actions whose parent is an ActionManager register with the data source, so
			// nested child actions never register.
			if (parent instanceof ActionManager) {
				ApplicationContext ac = ApplicationContext.getInstance();
				RootView root = ac.getContainer();
				DataSource ds = root.findDataSource(properties.getString("datasource", null));
				
				if (ds != null) {
					String event = properties.getString("datasourceevent", null);
					// Each known event name selects the listener slot passed to addListener. An
					// unknown name logs a warning and registers nothing, and a missing name falls
					// back to the querycomplete slot.
					if (event != null) {
						if (event.equals("querycomplete")) {
							ds.addListener(0, this);
						} else if (event.equals("datasourceerror")) {
							ds.addListener(1, this);
						} else if (event.equals("interactionrequest")) {
							ds.addListener(2, this);
						} else if (event.equals("locationupdate")) {
							ds.addListener(3, this);
						} else {
							Logger2.warn("Action", "Unknown datasourceevent value '" + event + "' specified for action " + this + ".");
						}
					} else {
						Logger2.info("Action", "Defaulting to 'querycomplete' datasource event, since event was not specified.");
						ds.addListener(0, this);
					}
				} else {
					Logger2.error("Action", "Datasource " + properties.getString("datasource", null) + " in action " + name + " was not found.");
				}
			}
		}
		initialized = true;
	}

	private void initialize() {
		
	}

	/**
	 * A child inherits sequential only if the flag was already set when the child is added.
	 */
	public void addChild(Action child) {
		if (sequential) {
			child.sequential = true;
		}
		children.add(child);
	}
	
	void setName(String string) {
		name = string;
	}

	/**
	 * Base behaviour: run the children when the condition holds, otherwise complete at once;
	 * subclasses replace this with their own work.
	 */
	public void run2(Container container) {
		complete = false;
		
		/* check conditional */
		if (checkCondition()) { // the conditional is true or no conditional on this action
			
			/* delay if necessary */
			if (this.delay > 0) {
				// Blocks the current thread, which is why runChild sends delayed children through
				// the action manager instead of running them inline.
				SystemClock.sleep(delay);
			}
			
			/* run children */
			this.runChildren(container);
		} else {
			// With the condition false, no child runs and the action completes here.
			complete(container);
		}
		
		/** If we have no children, we're complete. */
		if (children.size() == 0) {
			// Also reached after a false condition; the complete flag makes the second call a
			// no-op. With no children, nothing would ever call onActionComplete, so the action has
			// to complete itself.
			complete(container);
		}
	}
	
	public void setContainer(Container container) {
		this.container = container;
	}

	public Container getContainer() {
		return container;
	}

	public void setType(String type) {
		this.type = type;
	}

	Action getParent() {
		return parent;
	}

	RootView getRootContainer() {
		RootView rv = toRootView(container);
		return rv;
	}
	
	/**
	 * Returns the container itself when it is a RootView or has no root view, otherwise its root
	 * view; null gives null.
	 */
	RootView toRootView(Container container) {
		if (container == null) return null;
		if (container instanceof RootView || container.getRootView() == null) {
			return (RootView) container;
		} else {
			return container.getRootView();
		}
	}

	String getType() {
		return type;
	}
	
	boolean isInitialized() {
		return initialized;
	}
	/**
	 * Clears per-run state so the same instance can run again; the children are left as they are.
	 */
	void reset() {
		complete = false;
		completedChildren = 0;
	}
	
	/** Replaces placeholder attributes with their values
	 *  in the tag, e.g. _dataitem -> dataitem_3554601 
	 *  Overrides are pushed down in a bucket-bubble-up type
	 *  of manner. */
	void applyAttributes() {
		// Works on a copy so the raw attributes keep their placeholders for later runs.
		Map<String,String> attrs = new HashMap<String, String>(this.getAttributes());
		Container applicableContainers = getActiveContainer();
		if (applicableContainers == null) {
			applicableContainers = getContainer();
		}
		// Walks from the active container (or from container when none is set) up through the
		// parent containers. It stops at a RootView, at a container without a root view, or at one
		// that is its own root. Container values are applied before action values, so they win for
		// the same placeholder: once a placeholder is replaced, its text is gone.
		for (Container attrcontainer = applicableContainers; !(attrcontainer instanceof RootView) && attrcontainer != null &&
				attrcontainer.getRootView() != null && attrcontainer != attrcontainer.getRootView();
				attrcontainer = attrcontainer.getParentContainer()) {
			attrs = substituteProperties(attrs, attrcontainer.getAttributeManager().getAttributes());
		}
		// Then applies the properties of this action and of each ancestor action.
		for (Action act = this; act != null && act.getProperties() != null; act = act.getParent()) {
			attrs = substituteProperties(attrs, act.getProperties().getAttributes());
		}
		// Merged into properties, so keys that are not in the raw attributes keep their current
		// values.
		getProperties().getAttributes().putAll(attrs);
	}
	
	/**
	 * Both cancel and end complete the action, so an animation finishes the action either way;
	 * start and repeat do nothing.
	 */
	@Override
	public void onAnimationCancel(Animator animation) {
		complete(container);
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		complete(container);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}
	
	/** Returns true if there is a conditional in the action and it was true, or no
	 *  conditionals were defined. Returns false if there was a conditional and it was
	 *  false. */
	boolean checkCondition() {
		if (conditional) {
			// Substitution here uses the active container's ancestors, while resolution below uses
			// container.
			Container c = activeContainer;
			Map<String,String> attrs = new HashMap<String, String>(this.getAttributes());
			for (Container attrcontainer = c; !(attrcontainer instanceof RootView) && attrcontainer != null &&
					attrcontainer.getRootView() != null && attrcontainer != attrcontainer.getRootView();
					attrcontainer = attrcontainer.getParentContainer()) {
				attrs = substituteProperties(attrs, attrcontainer.getAttributeManager().getAttributes());
			}
			String conlhs = attrs.get("lhs");
			String conrhs = attrs.get("rhs");
			String lhs,rhs;
			
			// Values resolve through the root view's property manager. An include container, or
			// one without a root view, is cast to RootView and resolves the values itself.
			if ((container.getRootView() != null) && !(container instanceof IncludeContainer)) {
				lhs = container.getRootView().getPropertyManager().resolve(conlhs, container);
				rhs = container.getRootView().getPropertyManager().resolve(conrhs, container);
			} else {
				lhs = ((RootView)container).getPropertyManager().resolve(conlhs, container);
				rhs = ((RootView)container).getPropertyManager().resolve(conrhs, container);
			}
			// Only lhs and rhs are substituted and resolved; operator is the raw value read in
			// loadAttributes.
			boolean retval = ConditionEvaluator.evaluate(lhs,rhs,operator);
			Logger2.verbose("Action", String.format("Conditional run: %s %s %s evaluated to %s.", lhs, operator, rhs, retval));
			return retval;
		} else {
			return true;
		}
	}

    @Override
    public String toString() {
        String properties = null;
        String name = getName();
        // Prints "null" for the properties when there is no attribute manager or attribute map.
        if ((this.properties != null) && (this.properties.getAttributes() != null)) {
            properties = this.properties.getAttributes().toString();
        }
        return this.type + " (name " + name + ") " + properties;
    }
	public void setParent(Action action) {
		parent = action;
	}

	AttributeManager getProperties() { return properties; }
	List<Action> getChildren() { return children; }

	public String getName() {
		return name;
	}

	public Action(ActionManager actionManager, Action parent, Map<String,String> rawAttributes) {
		super();
		properties = new AttributeManager(actionManager.getRootContainer(), actionManager.getRootContainer());
		properties.setAttributes(rawAttributes);
		
		this.actionManager = actionManager;
		this.parent = parent;
		children = new ArrayList<Action>();
		if (rawAttributes != null) {
			attributes = new HashMap<String, String>(rawAttributes);
		} else {
			attributes = new HashMap<String, String>();
		}
		completionListeners = new ArrayList<ActionListener>();
		complete = false;
		completedChildren = 0;
		
		loadAttributes();
		initialize();
	}
	
	/**
	 * Specify where we're running.
	 */
	void setActiveContainer(Container c) {
		activeContainer = c;
	}

	public ActionManager getActionManager() {
		return actionManager;
	}
	
	Container getActiveContainer() {
		return activeContainer;
	}

	/**
	 * Returns the target container for a given action.
	 */
	Container resolveTarget() {
		// Without a "target" attribute, the target is the action's own container. Otherwise the
		// target value is resolved through the root view's property manager and looked up in
		// container; a miss logs an error and returns null.
		Container retval = null;
		if (container == null) {
			Logger2.warn("Action", "Active container is null - this shouldn't happen.");
		} else {
			RootView rootView;
			if (container instanceof RootView) {
				rootView = ((RootView)container);
			} else {
				rootView = container.getRootView();
			}
			PropertyManager pm = rootView.getPropertyManager(); 
			if (properties.hasAttribute("target")) {
				String unevaluated = getAttribute("target");
				String evaluated = pm.resolve(unevaluated, container);
				retval = container.findContainer(evaluated);
				if (retval == null) {
					/* didn't find it in this layout, so let's look in the rootview */    
					Container root = container.getRootView();
					// The fallback climbs through the enclosing IncludeContainer roots and
					// searches them by the unresolved name.
					for ( ; retval == null && root instanceof IncludeContainer; root = root.getRootView()) {
						retval = root.findContainer(unevaluated);
					}
				}
				if (retval == null) {
					Logger2.error("Action", "Target " + unevaluated + " (evaluated to '" + evaluated + "') was not found.");
					return null;
				}
			} else {
				retval = container;
			}
		}
		return retval;
	}

	/** returns the renderable container for this action. */
	Container resolveContainer(Container container) {
		// A null argument is replaced by the application's root container. The target is resolved
		// with evaluateAttributes against this.container, and a miss is retried once in the root
		// view of an include container, either the argument or its root. With no target, the
		// argument itself is returned.
		Container retval, renderableContainer;
		
		if (container instanceof RootView) {
			// For a RootView argument, the renderable container comes from this.container, not
			// from the argument.
			renderableContainer = (RootView)this.container;
		} else if (container == null) {
			renderableContainer = ApplicationContext.getInstance().getContainer();
			container = renderableContainer;
		} else {
			renderableContainer = container.getRootView();
		}
		
		retval = null;
		if (properties.hasAttribute("target")) { 
			Map<String, String> evaluated = evaluateAttributes(this.container, properties.getAttributes());
			String unevaluated = evaluated.get("target");
			retval = container.findContainer(unevaluated);
			if (retval == null && container instanceof IncludeContainer) {
				retval = container.getRootView().findContainer(unevaluated);
			} else if (retval == null && renderableContainer instanceof IncludeContainer) {
				retval = renderableContainer.getRootView().findContainer(unevaluated);
			}
			if (retval == null) {
				Logger2.error("Action", "Target " + unevaluated + " (evaluated to '" + retval + "') was not found.");
				return null;
			}
		} else {
			retval = container;
		}
		return retval;
	}

	/** Replaces the property placeholders in the attributes
	 * with values from the props map. For instance,
	 * given _dataitem_3554601 in attributes, property dataitem_3554601
	 * from props would be substituted. */
	Map<String,String> substituteProperties(Map<String,String> attributes, Map<String,String> props) {
		// Changes the given attributes map in place and returns it.
		String newValue, rawValue;
		// Orders the prop keys longest first, so a longer placeholder is replaced before a shorter
		// one it contains. With keys "_item" and "_item_3", the value "_item_3" becomes the value
		// of "_item_3", not the value of "_item" followed by "_3". Equal lengths never compare as
		// equal, so every key is kept.
		Set<String> propval = new TreeSet<String>(new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				if (lhs.length() > rhs.length()) {
					return -1;
				} else if (lhs.length() < rhs.length()) {
					return 1;
				} else if (lhs.length() == rhs.length()) {
					return 1;
				}
				return 0; // never reached; just a compile-time thing.
			}
		});
		// Copies the keys while holding the key set's lock, so the loop below works on a snapshot.
		synchronized(props.keySet()) {
			propval.addAll(props.keySet());
		}
		for (String key : attributes.keySet()) {			
			rawValue = attributes.get(key);
			newValue = rawValue;
			
			// A value without an underscore cannot hold a placeholder, so it is skipped.
			if (!newValue.contains("_")) {
				continue;
			}
			for (String prop : propval) {
				// Only keys that start with "_" act as placeholders; other keys are ignored even
				// if their text appears in the value.
				if (newValue.contains(prop) && prop.startsWith("_")) {
					newValue = newValue.replace(prop, props.get(prop));
				}
			}
			attributes.put(key, newValue);
		}
		return attributes;
	}
	
	void runChildren(Container container) {
		runChildrenWith(container, null);
	}

	/** Runs the children of this action, substituting properties in attributes
	 * except attributes that this container already has.
	 */
	void runChildrenWith(Container container, Map<String,String> attributes) {
		// Resets the count, then starts only the first child, leaving the rest to
		// onActionComplete, or starts all children at once. The map is passed to each child as
		// overrides.
		completedChildren = 0;
		if (sequential && children.size() > 0) {
			runChild(0, container, attributes);
		} else {
			for (int i = 0; i < children.size(); i++) {
				runChild(i, container, attributes);
			}
		}
	}

	/** Map of key-value pairs of attributes substituted with their evaluated values. */
	Map<String,String> evaluateAttributes(Container c, Map<String, String> attributes) {
		// Resolves every value through the root view's property manager into a new map. When no
		// root view is found, it returns the input map unchanged.
		RootView rv;
		if (c instanceof RootView) {
			rv = (RootView)c;
		} else {
			rv = c.getRootView();
		}
		if (rv == null && c instanceof RootView) {
			// Ugh, container is a rootview, which apparently has a null
			// rootview. Go figure. Let's assume that rootviews can look
			// after themselves for properties, since they don't have anyone
			// else.
			rv = (RootView)c;
		}
		if (rv == null) {
			return attributes;
		} else {
			Map<String,String> retval = new HashMap<String, String>();
			String unevaluated, evaluated;
			for (String key : attributes.keySet()) {
				unevaluated = attributes.get(key);
				evaluated = rv.getPropertyManager().resolve(unevaluated, c);
				retval.put(key, evaluated);
			}
			return retval;
		}
	}

	/** True if this action has any of the attributes sent in as args */
	public boolean hasAnyAttribute(String ... attributeNames) {
		boolean retval = false;
		// Stops at the first attribute found; an empty argument list gives false.
		for (String attributeName : attributeNames) {
			if (hasAttribute(attributeName)) {
				retval = true;
				break;
			}
		}
		return retval;
	}

	/** True if this action has the given attribute. */
	boolean hasAttribute(String string) {
		return properties.hasAttribute(string);
	}

	/** Runs a single child action, using the values in the attributes map for substitution. */
	/** If attributes is null, uses only the attributes in the child to be run.
	 *  Note that this is not considered "overriding" unless a later value is set. */
	void runChild(int i, Container c, Map<String,String> overrides) {
		// Indices past the last child are logged and ignored.
		if (i >= children.size()) {
			Logger2.error("Action", "Tried to run child %d of %d.", i, children.size());
			return;
		}
		Action childTemplate = children.get(i);

    	Action child = null;
    	try {
    		// Each run uses a fresh instance from the action manager, so per-run state and
    		// substituted values never touch the template.
    		child = getActionManager().instantiate(childTemplate);
    	} catch (Exception e) {
    		Logger2.error("Action", e, "Error instantiating template for action %s.  This is probably a programmer error.", children.get(i).getName());
    		return;
    	}
    	
    	child.setContainer(c);
    	// The parent listens for the child's completion; that callback drives the count and the
    	// sequential progress.
    	child.addCompletionListener(this);
    	child.overrides = overrides;
    	Container childActiveContainer = this.activeContainer;
		child.setActiveContainer(childActiveContainer);

		// Overrides are merged into the child's raw attributes before substitution.
		if (overrides != null) {
    		// Add overrides to child's attributes
    		child.setAttributes(ParamUtil.resolveParams(child.getAttributes(), overrides));
    	}
		
    	Action current = child;
		// Substitution order is the active container's variables first, then the properties of
		// each ancestor action, starting at the child's parent. Earlier sources win for the same
		// placeholder.
		Map<String,String> vars = new HashMap<String, String>(child.getAttributes());
		if (this.activeContainer != null) {
			vars = child.substituteProperties(vars, childActiveContainer.getVariables());
		}
		for (Action act = current.parent; act != null; act = act.parent) {
			if (act.getProperties() != null) {
				vars = child.substituteProperties(vars, act.getProperties().getAttributes());
			}
		}

    	child.getProperties().setAttributes(vars);
		// run2 may sleep for the delay, so a delayed child, or any child started from the main
		// thread, goes to the action manager. Any other child runs inline on the current thread.
		if (isMainThread() || child.delay > 0) {
			// We need to run the child on its target wire if:
			// 1. it defines a delay
			// 2. this action is running on the main thread.
			actionManager.runActionOn(child, c);
		} else {
			// Everything is already in the runnable's container
			child.run2(c);
		}
	}

	
	/**
	 * Synchronized and guarded by the complete flag, so concurrent completions notify the
	 * listeners once. The listeners run later, as a LayoutTask queued on the application wire, not
	 * on the calling thread; null listeners are skipped.
	 */
	synchronized void complete(Container c) {
		if (!complete) {
			complete = true;
			Logger2.verbose("Action", "Action complete: " + toString() + ". " + (c == null ? "null" : c.getName()));
			LayoutTask actionComplete = new LayoutTask(null) {
				@Override
				protected void execute() {
					for (ActionListener listener : completionListeners) {
						Logger2.info("Action", "Running onActionComplete for %s.", listener);
						if (listener != null) {
							listener.onActionComplete(Action.this);
						}
					}
				}
				@Override
				public String toString() {
					return String.format("Action: actionComplete: %s", Action.this.toString());
				}
			};
			ApplicationContext ac = ApplicationContext.getInstance();
			ac.getWire().queueCallback(actionComplete);
		}
	}	

	void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	String getAttribute(String string) {
		return properties.getString(string, container);
	}

	/** True if this action has all of the attribute names sent in. */
	boolean hasAllAttributes(String ... attributeNames) {
		boolean retval = true;
		for (String theString : attributeNames) {
			if (!properties.hasAttribute(theString)) {
				retval = false;
				break;
			}
		}
		return retval;
	}

	Map<String,String> getAttributes() {
		return attributes;
	}

	void addCompletionListener(ActionListener listener) {
		completionListeners.add(listener);
	}
	
	/**
	 * Each child completion raises the count, and the action completes once the count reaches the
	 * number of children. In sequential mode the count is also the next index: with 3 children,
	 * completions 1 and 2 start children 1 and 2, and completion 3 completes the action and starts
	 * nothing. An action with no children completes on the first callback (1 >= 0), which is how a
	 * childless PlayAction finishes when the action it played completes.
	 */
	@Override
	public synchronized void onActionComplete(Action action) {
		completedChildren++;
		
		Logger2.info("Action", "Action done: %s.", action);
		Logger2.info("Action", "%d children of %d are done running. Action %s", completedChildren, children.size(), this);
		if (!complete && completedChildren >= children.size()) {
			complete(container);
		}
		if (sequential && !complete) {
			runChild(completedChildren, container, overrides);
		}
	}

}
