/*
 * Turns a node's attributes into a placed, styled view inside its parent container, and routes
 * data-source messages and swipe flings to actions named in its attributes. applyAttributes takes
 * the name and subscribes to the named data source on the root. applyLayout resolves size,
 * position and background, then hands the container to its parent's buildDependents, which adds
 * the view. Once laid out, requestBuild reruns applyLayout and applyState on the ui thread.
 * Handler messages and swipe gestures both end in runAttributeAction. The child list is guarded by
 * this object's monitor, and readers work on the snapshot from getChildrenArray.
 */
package com.obsavio.android.container;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.device.InactivityMonitor;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.WireFragment;
import com.obsavio.android.action.Action;
import com.obsavio.android.action.ActionListener;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.PairListener;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.properties.PropertySet;
import com.obsavio.android.util.BorderedDrawable;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.Logger2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every view built from a wire tag. A container holds its attributes (AttributeManager),
 * its typed properties (PropertySet) and its child containers. It places itself inside its parent
 * from the attributes width/height, xpos/ypos, align/valign, leftof/rightof/topof/bottomof (with
 * the "l" landscape variants), listens to the data source named by its "datasource" attribute and
 * runs its swipe actions.
 */
public class Container extends WireLayout implements OnLoadHandler, PairListener, ActionListener {
	private static final String TAG = "Container";

	protected PropertySet propertyManager;
	/**
	 * Guarded by this container's monitor; iteration elsewhere goes through the copy that
	 * getChildrenArray makes, so removal during a loop is allowed.
	 */
	protected List<Container> children = new ArrayList<Container>();
	protected RootView rootView;
	protected Container parentContainer;
	protected boolean canBuildBeforeParents;
	/**
	 * Both zoom limits start at 1.0, so until something assigns these public fields, the minimum
	 * and maximum zoom are equal.
	 */
	public float minZoomValue = 1.0f;
	public float maxZoomValue = 1.0f;
	protected int borderWidth;
	protected int borderColor;
	protected float cornerRadius;
	protected boolean positionsChildren;
	protected boolean touchEnabled = true;
	protected boolean borderCorner;

	private String name;
	private WireNode wireNode;
	private AttributeManager attributeManager;
	/**
	 * The three flags are volatile because requestBuild can run off the ui thread while its posted
	 * runnable clears rebuilding on the ui thread.
	 */
	private volatile boolean layoutBuilt;
	private volatile boolean laidOut;
	private volatile boolean rebuilding;
	private String dataSource;
	/**
	 * Set by applyLayout when the resolved size is WRAP_CONTENT, which only the value "fit"
	 * produces.
	 */
	private boolean fitWidth;
	private boolean fitHeight;
	private BorderedDrawable shapeDrawable;
	private GestureDetector gestureDetector;
	private Handler dataSourceHandler;

	public Container(Context context) {
		super(context);
		propertyManager = new PropertySet(this);
		// Children may draw outside this container's bounds; setClip turns clipping back on.
		setClipChildren(false);
	}

	// ---- identity and tree

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		// An unnamed container uses its class name, e.g. an unnamed Container under a root named
		// "main" gives "main.Container".
		String own = name == null ? getClass().getSimpleName() : name;
		return parentContainer == null ? own : parentContainer.getPath() + "." + own;
	}

	public Container getParentContainer() {
		return parentContainer;
	}

	public void setParent(Container parent) {
		this.parentContainer = parent;
	}

	public Container[] getChildrenArray() {
		// The copy is taken under the lock, so callers can walk it while other threads add or
		// remove children.
		synchronized (this) {
			return children == null ? new Container[0] : children.toArray(new Container[children.size()]);
		}
	}

	/**
	 * The descendant with this name, nearest level first; null when there is none.
	 */
	public Container findContainer(String name) {
		if (name == null)
			return null;
		// Direct children are checked first, then each child's whole subtree in list order, so a
		// deep match under an early child wins over a shallower one under a later child; among
		// equal names the first in list order wins.
		Container[] kids = getChildrenArray();
		for (Container child : kids)
			if (name.equals(child.getName()))
				return child;
		for (Container child : kids) {
			Container found = child.findContainer(name);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * No duplicate check: adding the same child twice lists it twice.
	 */
	public synchronized void addChildContainer(Container child) {
		children.add(child);
	}

	public void removeChildContainer(Container child) {
		synchronized (this) {
			children.remove(child);
		}
		// The view is removed only when this container is its view parent, since a child that was
		// never laid out has no view parent yet.
		if (child.getParent() == this)
			removeView(child);
	}

	public void destroyChildren() {
		// Iterates a snapshot because removeChildContainer changes the list.
		for (Container child : getChildrenArray())
			removeChildContainer(child);
	}

	public int getRecursiveChildCount() {
		int count = 0;
		// Each child counts itself plus its descendants, e.g. two children, one with three
		// children of its own, gives 1 + (1 + 3) = 5.
		for (Container child : getChildrenArray())
			count += 1 + child.getRecursiveChildCount();
		return count;
	}

	public boolean allChildrenBuilt() {
		// A container with no children counts as fully built.
		for (Container child : getChildrenArray())
			if (!child.isLayoutBuilt())
				return false;
		return true;
	}

	/**
	 * The child's "state" attribute carries the state name.
	 */
	public void registerContainer(String state, Container container) {
		// Only the child's attribute changes; this container keeps no record of the state.
		container.getAttributeManager().setAttribute("state", state);
	}

	/**
	 * Adds the child containers that have no view parent yet as views of this container.
	 */
	public void attachOrphanChildren() {
		// Children already attached to some other view parent are left where they are.
		for (Container child : getChildrenArray())
			if (child.getParent() == null)
				addView(child);
	}

	/**
	 * Called when a child has built its layout: the child's view joins this container.
	 */
	protected void buildDependents(Container child) {
		// Called at the end of the child's applyLayout; the parent check keeps a rebuild from
		// adding the same view twice, which Android rejects with an exception.
		if (child.getParent() == null)
			addView(child);
	}

	// ---- root

	@Override
	public RootView getRootView() {
		// Returns the wire RootView field rather than the view hierarchy root; it is null until
		// setRootView runs.
		return rootView;
	}

	public void setRootView(RootView rootView) {
		this.rootView = rootView;
	}

	public void setRootAttribute(String key, String value) {
		// Without a root the value is dropped silently.
		if (getRootView() != null)
			getRootView().setRootAttribute(key, value);
	}

	// ---- attributes and properties

	public AttributeManager getAttributeManager() {
		return attributeManager;
	}

	public void setAttributeManager(AttributeManager attributeManager) {
		this.attributeManager = attributeManager;
	}

	public String getAttribute(String name) {
		// Unlike hasAttribute, this expects the attribute manager to have been set.
		return attributeManager.getString(name, this);
	}

	public boolean hasAttribute(String name) {
		return attributeManager != null && attributeManager.hasAttribute(name);
	}

	public boolean hasAttributes(String... names) {
		// An empty list of names gives true.
		for (String n : names)
			if (!hasAttribute(n))
				return false;
		return true;
	}

	public void removeAttributes(String... names) {
		for (String n : names)
			attributeManager.removeAttribute(n);
	}

	/**
	 * The value of an attribute as scripts and placeholders read it; subclasses add computed ones.
	 */
	public String getAttributeValue(String name) {
		return attributeManager.getString(name, this);
	}

	/**
	 * A readable typed property when there is one, else the attribute value.
	 */
	public String getProperty(String name) {
		// A typed property wins only when it is readable; an unreadable one falls back to the
		// attribute of the same name.
		if (propertyManager.containsKey(name) && propertyManager.get(name).getAccess().isReadable())
			return propertyManager.readString(name);
		return getAttributeValue(name);
	}

	public Map<String, String> getVariables() {
		// A new map, so actions given these variables can't change the attribute manager's map
		// through it.
		return new HashMap<String, String>(attributeManager.getAttributes());
	}

	public WireNode getWireNode() {
		return wireNode;
	}

	public void setWireNode(WireNode wireNode) {
		this.wireNode = wireNode;
	}

	/**
	 * A property or attribute set from outside (set/assign, data bindings).
	 */
	@Override
	public void accept(String name, String value) {
		// Names known to the property set go there; every other name becomes an attribute. Nothing
		// is rebuilt here; that is left to the caller.
		if (propertyManager.containsKey(name))
			propertyManager.setProperty(name, value);
		else
			attributeManager.setAttribute(name, value);
	}

	public void applyType(AttributeManager attributes) {
	}

	/**
	 * An action run on this container has finished; its effects reach the container through its
	 * attributes, so nothing is left to do here.
	 */
	@Override
	public void onActionComplete(Action action) {
	}

	/**
	 * A terminate/event action sent to this container; containers with a type of their own
	 * handle it in applyType.
	 */
	public void handleTerminate(AttributeManager attributes) {
		applyType(attributes);
	}

	// ---- build cycle

	/**
	 * Reads the name and data source binding from the attributes.
	 */
	public void applyAttributes() {
		String n = attributeManager.getString("name", this);
		// Without a "name" attribute the earlier name is kept.
		if (n != null)
			setName(n);
		String ds = attributeManager.getString("datasource", this);
		if (ds != null) {
			setDataSource(ds);
			// With no root or an unknown source name, the name is still recorded but no listener
			// is added.
			DataSource source = getRootView() == null ? null : getRootView().findDataSource(ds);
			if (source != null) {
				// Registers under the same two keys that unload removes.
				source.addListener(0, this);
				source.addListener(1, this);
			}
		}
	}

	public void applyAttributes(Map<String, String> attrs) throws IOException {
		// Entries are added or overwritten one by one; attributes not in the map stay, and a null
		// map changes nothing.
		if (attrs != null)
			for (Map.Entry<String, String> e : attrs.entrySet())
				attributeManager.setAttribute(e.getKey(), e.getValue());
	}

	public void loadAttributes(Map<String, String> values) {
		attributeManager.setAttributes(values);
	}

	public void restoreState(Map<String, String> values) {
		loadAttributes(values);
	}

	/**
	 * Runs after the tree is built: visibility and alpha from the attributes.
	 */
	public void applyState() {
		if (attributeManager == null)
			return;
		String alpha = attributeManager.getString("alpha", this);
		if (alpha != null) {
			try {
				// An unreadable value is logged and the current alpha stays.
				setAlpha(Float.parseFloat(alpha));
			} catch (NumberFormatException e) {
				Logger2.warn(TAG, "Invalid alpha `%s` for %s.", alpha, getPath());
			}
		}
		String visible = attributeManager.getString("visible", this);
		// Only "no" or "false" in any case hides; any other value, such as "yes" or "0", shows; an
		// absent attribute leaves visibility alone.
		if (visible != null && ("no".equalsIgnoreCase(visible) || "false".equalsIgnoreCase(visible)))
			hide();
		else if (visible != null)
			show();
	}

	/**
	 * Places this container in its parent (size, position, background, border) and adds its view
	 * to the parent. Runs on the ui thread.
	 */
	public void applyLayout() {
		// Set before anything can fail, so later requestBuild calls are accepted even if this
		// first pass throws.
		laidOut = true;
		// E.g. "50%" with a 400 px parent gives 200; an absent height gives MATCH_PARENT, which is
		// then replaced by the parent's height in pixels.
		int width = parseXValue(pick("width", "lwidth"));
		int height = parseYValue(pick("height", "lheight"));
		if (width == LayoutParams.MATCH_PARENT)
			width = getParentWidth();
		if (height == LayoutParams.MATCH_PARENT)
			height = getParentHeight();
		fitWidth = width == LayoutParams.WRAP_CONTENT;
		fitHeight = height == LayoutParams.WRAP_CONTENT;

		LayoutParams lp = new LayoutParams(width, height);
		// Positions use the resolved size, so right and center alignment account for it; a
		// WRAP_CONTENT size counts as 0 there.
		lp.x = positionX(width);
		lp.y = positionY(height);
		setLayoutParams(lp);

		String background = attributeManager.getString("background", this);
		String radius = attributeManager.getString("cornerradius", this);
		String border = attributeManager.getString("borderwidth", this);
		int bg = parseColor(background, Color.TRANSPARENT);
		if (radius != null || border != null) {
			// Numbers are truncated before scaling, e.g. "2.7" becomes 2. If the border width is
			// unreadable, the new radius is kept, the previous border width stays, and the
			// drawable is still built.
			try {
				cornerRadius = radius == null ? 0 : DeviceMatcher.scaleSize((int) Float.parseFloat(radius));
				borderWidth = border == null ? 0 : DeviceMatcher.scaleSize((int) Float.parseFloat(border));
			} catch (NumberFormatException e) {
				Logger2.warn(TAG, "Invalid corner radius `%s` or border width `%s` in %s.", radius, border, getPath());
			}
			borderColor = parseColor(attributeManager.getString("bordercolor", this), Color.TRANSPARENT);
			// The drawable carries the background colour as its fill, so background, radius and
			// border all show together.
			shapeDrawable = new BorderedDrawable((int) cornerRadius, bg, borderColor, borderWidth);
			setBackgroundDrawable(shapeDrawable);
		} else if (background != null) {
			setBackgroundColor(bg);
		}

		// Last step, so the parent adds a view whose layout params are already set.
		if (parentContainer != null)
			parentContainer.buildDependents(this);
	}

	public void buildLayout() {
		applyLayout();
	}

	public void refreshLayout() {
		// requestLayout redoes measure and layout; invalidate redraws with the current values.
		requestLayout();
		invalidate();
	}

	/**
	 * The attributes changed: a container already laid out builds its layout again on the ui
	 * thread. Requests made while that rebuild runs are dropped.
	 */
	public void requestBuild() {
		// Requests before the first applyLayout are ignored, and requests while one rebuild is
		// pending collapse into it.
		if (!laidOut || rebuilding)
			return;
		rebuilding = true;
		Activity activity = WireFragment.getCurrentActivity();
		if (activity == null) {
			// Reset here, otherwise no later request could ever run.
			rebuilding = false;
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Layout runs before state so the visibility and alpha set by applyState are
					// not followed by another pass; failures are logged and the finally clears the
					// flag either way.
					applyLayout();
					applyState();
				} catch (RuntimeException e) {
					Logger2.error(TAG, e, "Error rebuilding %s: %s.", getPath(), e.getMessage());
				} finally {
					rebuilding = false;
				}
			}
		});
	}

	public boolean isLayoutBuilt() {
		return layoutBuilt;
	}

	public void setLayoutBuilt(boolean built) {
		this.layoutBuilt = built;
	}

	public void setCanBuildBeforeParents(boolean value) {
		this.canBuildBeforeParents = value;
	}

	/**
	 * Leaves the data source: this container no longer hears its events.
	 */
	public void unload() {
		if (dataSource != null && getRootView() != null) {
			DataSource source = getRootView().findDataSource(dataSource);
			if (source != null) {
				source.removeListener(0, this);
				source.removeListener(1, this);
			}
		}
	}

	/**
	 * The screen turned: the layout is computed again.
	 */
	public void onDeviceRotate() {
		// Only clears the flag that allChildrenBuilt reads; nothing here starts a new layout.
		setLayoutBuilt(false);
	}

	public void onDataChangedNotify() {
		setLayoutBuilt(false);
	}

	public void onDataSourceLoaded() {
		runLoadCompleteAction();
	}

	/**
	 * The data source has new results: the container is laid out again, which reads them.
	 */
	protected void loadDataSourceMapping() {
		// When this is called from the data source handler on the main thread, runOnUiThread runs
		// the rebuild at once, so the layout is rebuilt before the load-complete action runs.
		requestBuild();
		onDataSourceLoaded();
	}

	/**
	 * Runs the "onloadcomplete" action, if any.
	 */
	protected void runLoadCompleteAction() {
		runAttributeAction("onloadcomplete");
	}

	private boolean runAttributeAction(String attribute) {
		String action = attributeManager.getString(attribute, this);
		// Returns true whenever an action is named and a root exists, even if running it throws;
		// the error is only logged.
		if (action == null || action.isEmpty() || getRootView() == null)
			return false;
		try {
			getRootView().getActionManager().runAction(action, this, getVariables());
		} catch (Exception e) {
			Logger2.error(TAG, e, "Error running %s action `%s`: %s.", attribute, action, e.getMessage());
		}
		return true;
	}

	// ---- data source

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Receives data source events on the ui thread: 0 query complete, 1 query error,
	 * 2 interaction request, 3 interaction response.
	 */
	public Handler getDataSourceHandler() {
		if (dataSourceHandler == null) {
			// Created once and bound to the main looper, so handleMessage runs on the ui thread
			// whichever thread sends; other message codes are ignored.
			dataSourceHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case 0:
							loadDataSourceMapping();
							break;
						case 1:
							runAttributeAction("ondatasourceerror");
							break;
						case 2:
							runAttributeAction("oninteractionrequest");
							break;
						case 3:
							runAttributeAction("oninteractionresponse");
							break;
					}
				}
			};
		}
		return dataSourceHandler;
	}

	// ---- geometry

	private String pick(String name, String landscapeName) {
		String value = null;
		// The landscape name is read only in landscape and falls back to the portrait name, e.g.
		// with no "lwidth" but width "300", "300" is used.
		if (DeviceMatcher.isLandscape())
			value = attributeManager.getString(landscapeName, this);
		return value != null ? value : attributeManager.getString(name, this);
	}

	/**
	 * Sizes pass fit=true and get WRAP_CONTENT for "fit"; positions pass false and get 0. E.g.
	 * "50%" of 720 gives 360; "12.9px" and "12.9" both become scale(12). Unreadable text is logged
	 * and becomes MATCH_PARENT.
	 */
	private int parseSize(String value, int parentSize, boolean fit) {
		if (value == null || value.isEmpty())
			return LayoutParams.MATCH_PARENT;
		if ("fit".equalsIgnoreCase(value)) {
			if (fit)
				return LayoutParams.WRAP_CONTENT;
			return 0;
		}
		try {
			if (value.endsWith("%"))
				return (int) (Float.parseFloat(value.substring(0, value.length() - 1)) / 100.0 * parentSize);
			if (value.endsWith("px"))
				return DeviceMatcher.scale((int) Float.parseFloat(value.substring(0, value.length() - 2)));
			return DeviceMatcher.scale((int) Float.parseFloat(value));
		} catch (NumberFormatException e) {
			Logger2.warn(TAG, "Invalid size `%s` in %s.", value, getPath());
			return LayoutParams.MATCH_PARENT;
		}
	}

	/**
	 * A width or x value in pixels: "50%" of the parent width, "12px", "12" (scaled), "fit", or
	 * MATCH_PARENT when empty.
	 */
	public int parseXValue(String value) {
		return parseSize(value, getParentWidth(), true);
	}

	/**
	 * Same rules as parseXValue, with percentages taken of the parent height.
	 */
	public int parseYValue(String value) {
		return parseSize(value, getParentHeight(), true);
	}

	/**
	 * Order of precedence is rightof, then leftof, then align, then xpos. Named siblings are
	 * searched from the parent container and must already have layout params, otherwise the next
	 * rule applies. E.g. a sibling at x 10, width 100 gives 110 for rightof; leftof with own width
	 * 50 gives -40, which is not clamped; align right in 400 gives 300, center gives 150, and any
	 * other value gives 0.
	 */
	private int positionX(int width) {
		String xpos = pick("xpos", "lxpos");
		String align = pick("align", "lalign");
		String rightOf = attributeManager.getString("rightof", this);
		String leftOf = attributeManager.getString("leftof", this);
		int parentWidth = getParentWidth();
		int w = width < 0 ? 0 : width;
		if (rightOf != null && parentContainer != null) {
			Container near = parentContainer.findContainer(rightOf);
			if (near != null && near.getLayoutParams() instanceof LayoutParams)
				return ((LayoutParams) near.getLayoutParams()).x + near.getLayoutParams().width;
		}
		if (leftOf != null && parentContainer != null) {
			Container near = parentContainer.findContainer(leftOf);
			if (near != null && near.getLayoutParams() instanceof LayoutParams)
				return ((LayoutParams) near.getLayoutParams()).x - w;
		}
		if (align != null) {
			if ("right".equalsIgnoreCase(align))
				return parentWidth - w;
			if ("center".equalsIgnoreCase(align))
				return (parentWidth - w) / 2;
			return 0;
		}
		int x = parseSize(xpos, parentWidth, false);
		// An absent xpos comes back as MATCH_PARENT (-1) and is clamped to 0.
		return x < 0 ? 0 : x;
	}

	/**
	 * Same rules as positionX on the vertical axis: bottomof places this below the sibling, topof
	 * above it, and valign accepts bottom and center.
	 */
	private int positionY(int height) {
		String ypos = pick("ypos", "lypos");
		String valign = pick("valign", "lvalign");
		String bottomOf = attributeManager.getString("bottomof", this);
		String topOf = attributeManager.getString("topof", this);
		int parentHeight = getParentHeight();
		int h = height < 0 ? 0 : height;
		if (bottomOf != null && parentContainer != null) {
			Container near = parentContainer.findContainer(bottomOf);
			if (near != null && near.getLayoutParams() instanceof LayoutParams)
				return ((LayoutParams) near.getLayoutParams()).y + near.getLayoutParams().height;
		}
		if (topOf != null && parentContainer != null) {
			Container near = parentContainer.findContainer(topOf);
			if (near != null && near.getLayoutParams() instanceof LayoutParams)
				return ((LayoutParams) near.getLayoutParams()).y - h;
		}
		if (valign != null) {
			if ("bottom".equalsIgnoreCase(valign))
				return parentHeight - h;
			if ("center".equalsIgnoreCase(valign))
				return (parentHeight - h) / 2;
			return 0;
		}
		int y = parseSize(ypos, parentHeight, false);
		return y < 0 ? 0 : y;
	}

	public int getParentWidth() {
		// Walks up the ancestors to the first positive width, skipping WRAP_CONTENT ones; with
		// none, the screen width is used.
		for (Container p = parentContainer; p != null; p = p.getParentContainer())
			if (p.getLayoutParams() != null && p.getLayoutParams().width > 0)
				return p.getLayoutParams().width;
		return DeviceMatcher.getScreenSize().x;
	}

	public int getParentHeight() {
		for (Container p = parentContainer; p != null; p = p.getParentContainer())
			if (p.getLayoutParams() != null && p.getLayoutParams().height > 0)
				return p.getLayoutParams().height;
		return DeviceMatcher.getScreenSize().y;
	}

	public void setSize(String width, String height, String landscapeWidth, String landscapeHeight) {
		// A null argument keeps the existing attribute; the new size applies only at the next
		// applyLayout.
		setAttribute("width", width);
		setAttribute("height", height);
		setAttribute("lwidth", landscapeWidth);
		setAttribute("lheight", landscapeHeight);
	}

	private void setAttribute(String name, String value) {
		if (value != null)
			attributeManager.setAttribute(name, value);
	}

	public void applySize(String width, String height) {
		setAttribute("width", width);
		setAttribute("height", height);
	}

	/**
	 * Animated by ObjectAnimator ("widthInPixels").
	 */
	public void setWidthInPixels(int width) {
		// Changes the current layout params in place, so applyLayout must have run first; the
		// width attribute is untouched, so the next applyLayout puts the attribute value back.
		getLayoutParams().width = width;
		requestLayout();
	}

	public void setHeightInPixels(int height) {
		getLayoutParams().height = height;
		requestLayout();
	}

	public boolean isFitWidth() {
		return fitWidth;
	}

	public void setFitWidth(boolean fitWidth) {
		this.fitWidth = fitWidth;
	}

	public boolean isFitHeight() {
		return fitHeight;
	}

	public void setFitHeight(boolean fitHeight) {
		this.fitHeight = fitHeight;
	}

	public void setClip(boolean clip) {
		setClipChildren(clip);
		setClipToPadding(clip);
	}

	private void onUiThread(Runnable r) {
		// Runs at once on the main thread, otherwise posts to this view's queue, so show and hide
		// are callable from any thread.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			post(r);
	}

	/**
	 * Shown again after hide().
	 */
	public void show() {
		onUiThread(new Runnable() {
			public void run() {
				setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Hidden and taking no room.
	 */
	public void hide() {
		onUiThread(new Runnable() {
			public void run() {
				setVisibility(View.GONE);
			}
		});
	}

	public void setBackground(String color) {
		// Replaces any border drawable; an unreadable colour gives transparent.
		setBackgroundColor(parseColor(color, Color.TRANSPARENT));
	}

	protected void setBorder(int width) {
		borderWidth = width;
		// Uses the current cornerRadius and borderColor with a transparent fill, so set those
		// first; any background colour is replaced.
		shapeDrawable = new BorderedDrawable((int) cornerRadius, Color.TRANSPARENT, borderColor, borderWidth);
		setBackgroundDrawable(shapeDrawable);
	}

	public BorderedDrawable getShapeDrawable() {
		return shapeDrawable;
	}

	public void setShapeDrawable(BorderedDrawable drawable) {
		this.shapeDrawable = drawable;
	}

	/**
	 * "#rrggbb", "#aarrggbb", "rrggbb" or a colour name; the default when it can't be read.
	 */
	public int parseColor(String value, int defaultColor) {
		if (value == null || value.isEmpty())
			return defaultColor;
		try {
			// Six or eight bare hex digits get a "#", e.g. "ff0000" becomes "#ff0000"; names such
			// as "red" go to Color.parseColor unchanged.
			if (value.charAt(0) != '#' && value.matches("[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))
				value = "#" + value;
			return Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			return defaultColor;
		}
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(int borderColor) {
		// Only stored; it shows at the next setBorder, and applyLayout overwrites it from
		// "bordercolor" when a radius or border is set.
		this.borderColor = borderColor;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public float getCornerRadius() {
		return cornerRadius;
	}

	public void setCornerRadius(float cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	public void setHasBorderCornerDrawable(boolean value) {
		this.borderCorner = value;
	}

	public void setHorizontalAlignment(String align, String landscapeAlign) {
		setAttribute("align", align);
		setAttribute("lalign", landscapeAlign);
	}

	public void setVerticalAlignment(String valign, String landscapeValign) {
		setAttribute("valign", valign);
		setAttribute("lvalign", landscapeValign);
	}

	public float getMinZoom() {
		return minZoomValue;
	}

	public float getMaxZoom() {
		return maxZoomValue;
	}

	public float getScaleFactor() {
		// Only the horizontal scale is read; the vertical scale is not considered.
		return getScaleX();
	}

	public float getZoomScale() {
		return getScaleX();
	}

	// ---- input

	/**
	 * Tells the app's inactivity monitor that the user did something.
	 */
	public void notifyUserActivity() {
		InactivityMonitor monitor = AppMain.inactivityMonitor;
		// With no monitor set, the activity is simply not recorded.
		if (monitor != null)
			monitor.recordActivity();
	}

	public GestureDetector getWireGestureDetector() {
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					// Returning true from onDown means a caller that returns the detector's
					// onTouchEvent result keeps receiving the rest of the gesture.
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
					return onFlingGesture(e1, e2, vx, vy);
				}
			});
		}
		return gestureDetector;
	}

	public boolean onFlingGesture(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The first event can be null, and then the fling is not handled.
		if (e1 == null || e2 == null)
			return false;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// The larger movement decides the axis, and ties go vertical; screen y grows downwards, so
		// dy < 0 is up. E.g. dx -120, dy 30 gives a left swipe; dx 50, dy 50 gives a down swipe.
		if (Math.abs(dx) > Math.abs(dy))
			return dx < 0 ? onSwipeLeftGesture() : onSwipeRightGesture();
		return dy < 0 ? onSwipeUpGesture() : onSwipeDownGesture();
	}

	protected boolean onSwipeLeftGesture() {
		return runSwipeAction("onswipeleft");
	}

	protected boolean onSwipeRightGesture() {
		return runSwipeAction("onswiperight");
	}

	protected boolean onSwipeUpGesture() {
		return runSwipeAction("onswipeup");
	}

	protected boolean onSwipeDownGesture() {
		return runSwipeAction("onswipedown");
	}

	/**
	 * Runs the action named by the swipe attribute; false when there is none.
	 */
	protected boolean runSwipeAction(String attribute) {
		// Activity is recorded before it is known whether an action exists, so every fling counts.
		notifyUserActivity();
		return runAttributeAction(attribute);
	}

	@Override
	public String toString() {
		// E.g. "Container(main.header)" for a Container named header under a root named main.
		return getClass().getSimpleName() + "(" + getPath() + ")";
	}
}
