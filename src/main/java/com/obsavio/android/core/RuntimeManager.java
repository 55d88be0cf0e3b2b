/*
 * Drives loading of a wire document into a view tree and owns the layout builder that later work
 * is queued on. buildContainer configures and sizes the root, then chains stages through
 * completion callbacks: styles, data sources, actions (with a shake listener when needed), and the
 * main node's layout. That last stage's completion hands over to RootLoader, which starts the
 * layout thread and runs init actions. The remaining public methods either walk container trees
 * recursively or hand tasks to the single layout builder, which startLayoutThread starts once.
 */
package com.obsavio.android.core;

import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.webkit.WebView;

import com.obsavio.android.AppSettings;
import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.IncludeException;
import com.obsavio.android.container.NodeCollector;
import com.obsavio.android.container.Pager;
import com.obsavio.android.container.PlacePanel;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireImage;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.runtime.JavaScriptContext;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.cache.JsSyncCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXParseException;

public class RuntimeManager {
    /**
     * Set in createRootContainer.
     */
    private ElementFactory layout;
    /**
     * Resolved attribute map for the createContainer call in progress; set at its start and
     * cleared at its end.
     */
    private Map<String, String> attributes = null;
    /**
     * Single layout builder for this wire; every queue and schedule method below hands work to it.
     */
    private LayoutBuilder layoutThread = null;
    /**
     * Makes startLayoutThread start the builder once, and gates resumeLayoutThread.
     */
    private boolean started = false;
    private String wireName = null;
    /**
     * Document loader shared with root views this manager creates; its styles, data sources,
     * actions and main nodes feed the build chain.
     */
    private WireDocumentLoader wireParser;

    /**
     * Creates the loader and the layout builder; the builder is not started here, only in
     * startLayoutThread.
     */
    public RuntimeManager(String wireName) {
        this.wireName = wireName;
        this.wireParser = new WireDocumentLoader();
        this.layoutThread = new LayoutBuilder(wireName);
    }

    /**
     * Waits in the background for WireImage descendants of the root to finish building, then
     * queues the root's onInit actions on the layout builder.
     */
    void runOnInitActions(final RootView contentLayout) {
        new WireTask<Void, Void, Void>() {

            private long startTime;
            // Filled once by collectChildren; only the root's descendants are gathered, never the
            // root itself.
            private final List<WireImage> images = new ArrayList<>();

            private void collectChildren() {
                for (Container container : contentLayout.getChildrenArray()) {
                    collect(container);
                }
            }

            // True once strictly more than 5000 ms have passed since startTime, so the wait ends
            // after about 5 seconds even if some image never builds.
            private boolean isTimedOut() {
                return System.currentTimeMillis() - startTime > 5000;
            }

            private void waitForImages() {
                collectChildren();

                // Timing starts after the tree walk, so collection time does not count against the
                // 5-second limit.
                startTime = System.currentTimeMillis();
                // Polls every 100 ms; with no images, imagesLoaded is true at once and no sleep
                // happens.
                while (!isTimedOut() && !imagesLoaded()) {
                    SystemClock.sleep(100);
                }
            }

            private void collect(Container container) {
                if (container instanceof WireImage) {
                    images.add((WireImage) container);
                }
                for (Container child: container.getChildrenArray()) {
                    collect(child);
                }
            }

            private boolean imagesLoaded() {
                for (WireImage image : images) {
                    if (!image.isLayoutBuilt()) {
                        return false;
                    }
                }
                Logger2.info("RuntimeManager", "Images are loaded.  Running oninit actions.");
                return true;
            }

            @Override
            public Void doWork(Void... params) {
                waitForImages();
                return null;
            }

            @Override
            public void onTaskResult(Void aVoid) {
                // Init actions are queued whether the images loaded or the wait timed out.
                layoutThread.addTaskSafely(new LayoutTask(contentLayout) {
                    @Override
                    protected void execute() {
                        RootView root = (RootView)container;
                        try {
                            Logger2.verbose("RuntimeManager", "Running oninit actions for root layout." + container);
                            // Exceptions from onInit are logged and do not escape the task.
                            root.getActionManager().onInit(root);
                        } catch (Exception e) {
                            Logger2.error("RuntimeManager", e, "There was an error encountered while running `init` actions: %s.", e.getMessage());
                        }
                    }

                    @Override
                    public String toString() {
                        return "RuntimeManager: runOnInitActions";
                    }
                });
            }

        }.execThreaded((Void)null);
    }

    /**
     * A container that is itself a RootView is its own root; any other container asks for its root
     * view.
     */
    private RootView toRootView(Container container) {
        if (container instanceof RootView)
            return (RootView) container;
        else
            return container.getRootView();
    }

    /**
     * Prepares every descendant of container, but not container itself, through
     * applyChildAttributes.
     */
    public void loadContainer(Container container) {
        applyChildAttributes(container, null);
    }

    /**
     * Unloads only the direct children of root, logging each path; root itself is not unloaded,
     * and null is ignored.
     */
    public void unloadContainers(Container root) {
        if (root == null)
            return;

        for (Container container : root.getChildrenArray()) {
            Logger2.info("RuntimeManager", "Unloading container " + container.getPath());
            container.unload();
        }
    }

    /**
     * Applies an empty attribute map through loadContainerProps.
     */
    void prepareContainer(Container container) {
        loadContainerProps(container, null);
    }

    /**
     * Calls onDeviceRotate on root, then on each descendant, parent before children.
     */
    public void resetContainer(Container root) {
        if (root == null)
            return;

        root.onDeviceRotate();

        for (Container container : root.getChildrenArray()) {
            resetContainer(container);
        }
    }

    public void queueLayout(Container root) {
        if (root == null)
            return;

        layoutThread.addLayout(root);
    }

    /**
     * Unlike queueLayout, this uses insertLayout and has no null check; queueContainerLoad makes
     * the same call.
     */
    public void scheduleInit(Container root) {
        layoutThread.insertLayout(root);
    }

    public void scheduleActions(Container container) {
        if (container == null)
            return;
        layoutThread.prepareTree(container);
    }

    /**
     * Data-source stage: DataSourceBuilder processes the data sources node, then its callback runs
     * buildWireLayout, the actions stage.
     */
    private void buildActions(final RootView root) {
        Runnable nextLayoutBuilder = new Runnable() {
            @Override
            public void run() {
                Logger2.info("RuntimeManager", "Building actions.");
                buildWireLayout(root);
            }
        };
        DataSourceBuilder dataBuilder = new DataSourceBuilder(root, nextLayoutBuilder);
        dataBuilder.execThreaded(new WireNode[] {wireParser.getDataSourcesNode() });
    }

    private void buildLayout(RootView root) {
        // Layout stage: builds the main node into the root with an empty parameter map, and
        // RootLoader runs on completion.
        final NodeListBuilder builder = new NodeListBuilder(this, root, root, new HashMap<String, String>());
        builder.setCompletionCallback(new RootLoader(this, root));
        builder.execThreaded(wireParser.getMainNode());
    }

    /**
     * Needs the current activity from WireFragment as the view's context.
     */
    public WebView createWebView() {
        return new WebView(WireFragment.getCurrentActivity());
    }

    public void stopLayoutThread() {
        Logger2.info("RuntimeManager", "stopLayoutThread called " + wireName + "No of tasks queued is ::" + layoutThread.pendingCount());
        layoutThread.stopRunning();
    }

    /**
     * Loads the stream into the shared loader and returns its root node. A SAX error becomes a
     * WireParseException with the same message. A WireParseException passes through unchanged,
     * which is why it is caught before the generic Exception. Anything else is logged and then
     * wrapped.
     */
    public WireNode parseWire(InputStream stream, RootView rootContainer) throws WireParseException {
        try {
            wireParser.load(stream,rootContainer);
        } catch (SAXParseException e) {
            throw new WireParseException(e.getMessage());
        }
        catch (WireParseException e){
            throw e;
        }
        catch (Exception e) {
            Logger2.error("RuntimeManager", e, "Unidentified error occurred while parsing wire: %s.", e.getMessage());
            throw new WireParseException(e.getMessage());
        }
        Logger2.info("RuntimeManager", "Wire done PARSING!");

        return wireParser.getRoot();
    }

    /**
     * Wraps the node and root view in a JsSyncCache, the JavaScript path createRootContainer takes
     * when Rhino is off.
     */
    public JsSyncCache createWireLoader(WireNode node, RootView container) {
        return new JsSyncCache(node, container);
    }

    //If the layoutBuilder is not yet started start the same
    void startLayoutThread() {
        if (!started) {
            started = true;
            layoutThread.start();
        }
    }

    /**
     * Actions stage. When it is done, a wire with device-shake actions gets its shake listener
     * (registerShakeListener), and then the layout stage starts.
     */
    private void buildWireLayout(final RootView root) {
        Runnable onDone = new Runnable() {
            @Override
            public void run() {
                // The shake listener is registered only when the action manager reports
                // device-shake actions; otherwise the root gets none.
                if (root.getActionManager().hasDeviceShakeActions()) {
                    root.registerShakeListener();
                }
                Logger2.info("RuntimeManager", "Building wire layout.");
                buildLayout(root);
            }
        };

        ActionsListBuilder actionsListBuilder = new ActionsListBuilder(this, root, onDone, wireParser.getActionsNode());
        actionsListBuilder.start();
        Logger2.info("RuntimeManager", "Building wire layout.");
    }

    /**
     * Resolves each attribute value through the root view's property manager, with root as the
     * context.
     */
    private Map<String, String> resolveProperties(Container root, Map<String, String> attrs) {
        RootView rootView = root.getRootView();
        // A RootView with no root reference of its own is treated as the root.
        if (rootView == null && root instanceof RootView) {
            rootView = (RootView)root;
        }

        // With no root view, the caller's map is returned as is: unresolved and not copied.
        if (rootView == null)
            return attrs;

        // Otherwise the results go into a new map, and the caller's attrs are only read.
        Map<String, String> retval = new HashMap<String, String>();

        Set<String> keys = attrs.keySet();
        for (String key : keys) {
            String value = attrs.get(key);
            retval.put(key, rootView.getPropertyManager().resolve(value, root));
        }

        return retval;
    }

    public void scheduleLayout(Container root) {
        layoutThread.queueTree(root);
    }

    public void resumeLayoutThread() {
        Logger2.info("RuntimeManager", "resumeLayoutThread called " + wireName + "No of tasks queued is ::" + layoutThread.pendingCount());
        // Before the first start this only logs; afterwards runIfIdle is called on an AsyncTask
        // background thread rather than on the caller's thread.
        if (started) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    layoutThread.runIfIdle();
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Applies state bottom-up: all children are processed first, then the container itself.
     */
    public void postProcessContainer(Container container) {
        if (container != null)
            try {
                //apply state to  child containers for their properties/visibility etc to be overriden
                for (Container cont:container.getChildrenArray()) {
                    postProcessContainer(cont);
                }

                // A plain RootView is skipped; include containers and all other containers get
                // applyState.
                if ((container instanceof IncludeContainer) || (!(container instanceof RootView))) {
                    container.applyState();
                }

                if(container instanceof NodeCollector){
                    return;
                }

            } catch (Exception e) {
                // Each recursive call has its own catch, so a failing child is logged here while
                // its siblings and parent are still processed.
                Logger2.error("RuntimeManager", e, "Error postprocessing %s: %s.", container.getPath(), e.getMessage());
            }
    }

    /**
     * Creates and registers the app's root view with this manager's loader, the app properties,
     * the applicationId token and a new ElementFactory, then picks the JavaScript engine.
     */
    public Container createRootContainer(WireNode root) {
        RootView rootContainer = new RootView(WireFragment.getCurrentActivity());
        rootContainer.setWireParser(wireParser);
        // A null root reference marks this view as the top of its tree; toRootView and
        // resolveProperties handle that case with an instanceof check.
        rootContainer.setRootView(null);
        rootContainer.setProperties(ApplicationContext.getInstance().getProperties());
        rootContainer.setAppToken(rootContainer.getProperties().getProperty("applicationId"));

        layout = new ElementFactory(rootContainer);

        ApplicationContext.getInstance().setContainer(rootContainer);
        // Rhino mode loads the wire's functions into the shared JavaScript context; otherwise the
        // root gets a JsSyncCache from the application's current wire.
        if (AppSettings.isRhinoEnabled()) {
            app.scanner.DiagnosticLog.log(3, "Using Rhino for JavaScript evaluation.", null);
            JavaScriptContext.getInstance().loadFunctions(root, rootContainer);
        } else {
            app.scanner.DiagnosticLog.log(3, "Using native Android WebView for JavaScript evaluation.", null);
            rootContainer.setSyncJS(ApplicationContext.getInstance().getWire().createWireLoader(root, rootContainer));
        }

        return rootContainer;
    }

    /**
     * Appends through addTask; queueTask uses insertTask instead.
     */
    public void queueCallback(LayoutTask callback) {
        layoutThread.addTask(callback);
    }

    @Deprecated()
    public void layoutContainers(final Container root) {
        if (root == null)
            return;

        try {
            if ((root instanceof IncludeContainer) || (!(root instanceof RootView))) {
                try {
                    root.applyLayout();
                } catch (IncludeException e) {
                    Logger2.info("RuntimeManager", "Layout issue with %s: %s.", root.getPath(), e.getMessage());
                }
            }

            // A NodeCollector's children are not laid out by this pass.
            if(root instanceof NodeCollector){
                return;
            }

            //Lay out all children
            for (Container container : root.getChildrenArray()) {
                // A PlacePanel subtree is laid out only while its needsBuildLayout flag is set,
                // and the flag is cleared first, so the next pass skips it until the flag is set
                // again.
                if(container instanceof PlacePanel){
                    // Build layout only when move action is performed
                    if( ((PlacePanel)container).needsBuildLayout()){
                        ((PlacePanel)container).setNeedsBuildLayout(false);
                        layoutContainers(container);
                    }
                }else
                    layoutContainers(container);
            }
        } catch (IncludeException e) {
            Logger2.error("RuntimeManager", e, "Error in layout of %s: %s.", root.getPath(), e.getMessage());
        }
    }

    /**
     * Detaches target from the container tree and its wire node from the parent's wire node; a
     * null target is only warned about.
     */
    public void deleteContainer(final Container target) {
        if (target == null) {
            Logger2.warn("RuntimeManager", "Tried to delete a null target.");
            return;
        }
        final Container parent = target.getParentContainer();
        // A container without a parent is left alone without a log entry.
        if (parent == null)
            return;

        synchronized (target) {
            // View and child removal go through runOnUiThread because they touch Android views.
            WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    target.unload();
                    target.removeAllViews();

                    // Children are detached from target before target is detached from its parent.
                    for (Container child : target.getChildrenArray())
                        target.removeChildContainer(child);
                    target.getParentContainer().removeChildContainer(target);
                    // Wire-node removal is tried only when both nodes exist, and a false result is
                    // logged as a warning.
                    if (parent.getWireNode() != null && target.getWireNode() != null && !parent.getWireNode().removeChild(target.getWireNode()))
                        Logger2.warn("RuntimeManager", "Wire node couldn't be removed: %s.", target);
                }
            });
        }
    }

    public WireDocumentLoader getWireParser(){
        return wireParser;
    }

    /**
     * Null attrs becomes an empty map and a null container is ignored; errors from applyAttributes
     * are logged, not thrown.
     */
    public void loadContainerProps(Container container, Map<String, String> attrs) {
        if (attrs == null)
            attrs = new HashMap<String, String>();

        if (container == null)
            return;

        try {
            container.applyAttributes(attrs);
        } catch (Exception e) {
            Logger2.error("RuntimeManager", e, "Error loading container %s: %s.", container.getPath(), e.getMessage());
        }

    }

    /**
     * Configures the root view from the wire's main node and starts the style stage; the later
     * stages follow from its callback.
     */
    public Container buildContainer(WireNode wireNode, RootView rootView) throws WireParseException {
        wireParser.setRoot(wireNode);
        WireNode mainNode =  wireParser.getMainNode();
        // The main tag is matched case-insensitively, and this check runs before the try, so its
        // exception is thrown without being logged.
        if(mainNode==null || !mainNode.getName().equalsIgnoreCase("main")){
             throw new WireParseException("There is no 'main' tag in the wire.");
        }

        try {

            String buildNumber = rootView.getProperties().getProperty("revision", null);
            String applicationToken = rootView.getProperties().getProperty("applicationId", null);

            // Only the application token is trimmed; the revision is stored as read.
            if (applicationToken != null) {
                applicationToken = applicationToken.trim();
            }

            rootView.setRevision(buildNumber);
            rootView.setAppToken(applicationToken);
            // Only a root view that is not an include container gets main attributes, size, mode
            // and background set here.
            if (!(rootView instanceof IncludeContainer)) {
                rootView.getAttributeManager().setAttributes(mainNode.getAttributes());
                rootView.applyAttributes();
                String height = rootView.getProperties().getProperty("containerheight", null);
                String width = rootView.getProperties().getProperty("containerwidth", null);
                String mode = rootView.getProperties().getProperty("mode", null);
                // Both containerheight and containerwidth must be present to override the screen
                // size. For example, 800 and 480 give a root 480 wide and 800 tall, while a
                // missing value falls back to DeviceMatcher.getScreenSize().
                if (height == null || width == null) {

                    Point size = DeviceMatcher.getScreenSize();

                    rootView.getLayoutParams().width = size.x;
                    rootView.getLayoutParams().height = size.y;
                } else {
                    // A non-numeric value throws NumberFormatException, which the catch below logs
                    // and rethrows as WireParseException.
                    int h = Integer.parseInt(height);
                    int w = Integer.parseInt(width);

                    rootView.getLayoutParams().width = w;
                    rootView.getLayoutParams().height = h;
                }

                // Dev mode is on unless mode is exactly production or release, compared
                // case-sensitively; a missing mode means dev mode.
                if (mode == null || !(mode.equals("production") || mode.equals("release")))
                    rootView.setDevMode(true);
                else
                    rootView.setDevMode(false);

                rootView.setBackgroundColor(Color.BLACK);
                rootView.setLayoutBuilt(true);
            }

            // Runs after styles are built and starts the data-source stage through buildActions.
            Runnable nextLayoutBuilder = new Runnable() {
                @Override
                public void run() {
                    Logger2.info("RuntimeManager", "Building datasources.");
                    buildActions(rootView);
                }
            };

            WireTask<WireNode, Void, Void> styleBuilder = new StyleBuilder(rootView, nextLayoutBuilder);
            Logger2.info("RuntimeManager", "Building styles.");
            styleBuilder.execThreaded(wireParser.getStylesNode());

        } catch (Exception e) {
            Logger2.error("RuntimeManager", e, e.getMessage());
            throw new WireParseException(e.getMessage());
        }
        return rootView;

    }

    /**
     * Marks every descendant as not built, leaving the root's own flag unchanged, then queues the
     * root on the layout builder.
     */
    public void finishRootLayout(final RootView root) {
        for (Container container : root.getChildrenArray()) {
            setLayoutBuiltRecursive(container, false);
        }

        layoutThread.addLayout(root);
    }

    /**
     * Pre-order: the container's flag is set before its children's.
     */
    public void setLayoutBuiltRecursive(Container container, boolean val) {
        container.setLayoutBuilt(val);
        for (Container child : container.getChildrenArray())
            setLayoutBuiltRecursive(child, val);
    }

    /**
     * Builds the wire class named by the class entry into container, after first resolving
     * attribute values through the property manager. When there is no class entry, nothing is
     * built and callback is not run.
     */
    public void createContainer(final Container container, Map<String, String> attrs, final Runnable callback) {
        attributes = resolveProperties(container, attrs);

        final String className = attributes.get("class");
        if (className != null) {
            RootView root = toRootView(container);
            WireNode classNode = root.getWireParser().findClass(className);
            // A missing class is logged, and callback is still queued before returning.
            if (classNode == null) {
                Logger2.error("RuntimeManager", "No class node found during create in wire with class name `%s`. ", className);
                runCallback(callback, container);
                return;
            }

            // Substitutes the caller's unresolved attrs into the class node and all its
            // descendants, rewriting them in place.
            applyNodeAttributes(classNode, attrs);

            try {
                // A Pager takes the class node directly as a new page, and callback runs even if
                // addNode throws.
                if (container instanceof Pager) {

                    try {
                        ((Pager) container).addNode(classNode);
                        scheduleActions(container);
                    }finally{
                        runCallback(callback, container);
                    }
                } else {
                    // Other containers build the class node through NodeBuildTask with the
                    // caller's attrs; its finished hook runs callback in finally, even if
                    // scheduling or the wire-node update throws.
                    NodeBuildTask task = new NodeBuildTask(this, root, container, attrs);
                    task.setOnFinished(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                /* Update the container
                                 * 1) schedule its actions
                                 * 2) add the class node's children to its wire node
                                 */
                                scheduleActions(container);
                                for (WireNode node : classNode.getChildren()) {
                                    container.getWireNode().addChild(node);
                                }
                            }finally{
                                runCallback(callback, container);
                            }
                        }
                    });

                    task.execThreaded(classNode);
                }
            } catch (Exception e) {
                Logger2.error("RuntimeManager", e, "Error processing create: " + e.getMessage());
            }
        }
        attributes = null;
    }

    /**
     * Wraps callback in a LayoutTask queued through addTask, so it runs from the layout builder's
     * queue rather than on the caller's thread; a null callback is ignored.
     */
    void runCallback(final Runnable callback, final Container container) {
        if (callback != null)
            queueCallback(new LayoutTask(container) {
                @Override
                public void execute() {
                    callback.run();
                }

                @Override
                public String toString() {
                    return String.format("RuntimeManager: run callback for container %s", container.getPath());
                }
            });
    }

    /**
     * Recurses pre-order over descendants and prepares each with an empty attribute map; container
     * itself is not prepared.
     */
    public void applyChildAttributes(Container container, Map<String, String> attrs) {
        if (container != null) {
            for (Container child : container.getChildrenArray()) {
                prepareContainer(child);
                applyChildAttributes(child, attrs);
            }
        }
    }

    /**
     * Rewrites node attributes in place through ParamUtil.resolveParams, depth-first over the
     * whole subtree; a null node is only warned about.
     */
    private void applyNodeAttributes(WireNode node, Map<String, String> attrs) {
        if (node == null) {
            Logger2.warn("RuntimeManager", "Tried to evaluate attributes of a null wireNode (this is a programmer error!).");
            return;
        }

        node.setAttributes(ParamUtil.resolveParams(node.getAttributes(), attrs));

        for (WireNode child : node.getChildren())
            applyNodeAttributes(child, attrs);
    }

    public ElementFactory getLayout() {
        return layout;
    }

    /**
     * Replaces the loader that later parse and build calls use.
     */
    public void setWireParser(WireDocumentLoader wireParser) {
        this.wireParser = wireParser;
    }

    public void queueContainerLoad(Container container) {
        layoutThread.insertLayout(container);
    }

    /**
     * Uses insertTask, unlike queueCallback and runCallback, which use addTask.
     */
    public void queueTask(LayoutTask layoutTask) {
        layoutThread.insertTask(layoutTask);
    }
}
