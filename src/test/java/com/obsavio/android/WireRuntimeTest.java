/*
 * Runs wire files end to end under Robolectric. Before each test, a loopback HttpServer starts
 * with fixed JSON, XML and PNG endpoints. The program is then started through SplashScreen, a
 * ClientAppScreenImpl is built for the "wiretest" app, and the template wire file is copied into
 * OTHER storage with ${port} replaced by the server's port. Tests may rewrite that copy through
 * editWire or addActions before openWire runs a WireItem step and polls until the wire is laid
 * out. Assertions read containers, data sources and properties through the static
 * ApplicationContext. Layout and loading post back to the main thread, so every wait idles the
 * looper, and @After drains the AsyncTask pool and clears static properties.
 */
package com.obsavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.engine.AppDefinition;
import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.cache.list.StorageLocation;
import app.flow.step.ExitSubroutineStep;
import app.flow.step.SubroutineStep;
import app.flow.step.WireItem;
import app.login.ClientSession;
import app.scanner.FileStorage;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.brinetia.mobileclient.screens.SplashScreen;
import com.google.android.youtube.player.YouTubePlayer;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.SimpleTextContainer;
import com.obsavio.android.container.VideoPlayerFragment;
import com.obsavio.android.container.WireImage;
import com.obsavio.android.container.map.MapAnnotation;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.billing.FacebookAuthHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The wire runtime as the program reaches it: the program starts (splash), a flow's wire step
 * hands the wire to the client app screen, whose WireFragment runs the wire file the host served
 * (stubs/host-data/apps/wiretest+android.wire). Data sources read a small HTTP endpoint on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WireRuntimeTest {
    /**
     * Bound to loopback on an ephemeral port; the port is written into the wire copy, so the
     * server must be running before that copy is made.
     */
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; it holds
     * the Authorization header of the last /signed.json request.
     */
    private volatile String authorization;
    /**
     * Counts /count.json requests. Each reply carries the new count, so a refresh that really hit
     * the network would show a number above 1.
     */
    private final java.util.concurrent.atomic.AtomicInteger hits = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Counts /logo.png downloads, so a reload can be shown to come from the cache.
     */
    private final java.util.concurrent.atomic.AtomicInteger logoHits = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * The session the splash created; openWire and the subroutine test both drive flow steps
     * through it.
     */
    private ClientSession session;
    /**
     * The client app screen that wire steps hand their wire to; tests read its started intents,
     * fragments and current wire.
     */
    private ClientAppScreenImpl screen;

    @Before
    public void startProgram() throws Exception {
        // A backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/items.json", ex -> reply(ex, "[{\"name\":\"apple\",\"qty\":\"3\"},{\"name\":\"pear\",\"qty\":\"5\"}]"));
        server.createContext("/places.json", ex -> reply(ex, "[{\"name\":\"depot\",\"lat\":\"51.5\",\"lng\":\"-0.12\"}]"));
        server.createContext("/feed.xml", ex -> reply(ex, "<feed><entry><title>one</title></entry><entry><title>two</title></entry></feed>"));
        // "n" is the count after this request, so the first hit replies with "1".
        server.createContext("/count.json", ex -> reply(ex, "[{\"n\":\"" + hits.incrementAndGet() + "\"}]"));
        server.createContext("/logo.png", ex -> {
            logoHits.incrementAndGet();
            // An 8x8 PNG filled with 0xFFFF9800; the pixel check in wireOpensAndItsContainersShow
            // expects this colour inside the logo area.
            Bitmap logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            logo.eraseColor(0xFFFF9800);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            logo.compress(Bitmap.CompressFormat.PNG, 100, png);
            // The length sent is the exact number of PNG bytes, so the client reads a fixed-length
            // body.
            ex.sendResponseHeaders(200, png.size());
            try (OutputStream out = ex.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.createContext("/signed.json", ex -> {
            // The header is kept so that the OAuth signing can be checked after the signed data
            // source refreshes.
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            reply(ex, "[{\"ok\":\"yes\"}]");
        });
        server.start();

        // The permissions the user grants at the first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.GET_TASKS, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The splash initialises the session off the main thread, so the next line polls until
        // both AppMain.appRepository and Services.fileOptions are set.
        Robolectric.buildActivity(SplashScreen.class).setup();
        waitUntil(() -> AppMain.appRepository != null && Services.fileOptions != null);
        session = AppMain.appRepository;
        // The AppInfo with id "wiretest" becomes the session's current app before
        // ClientAppScreenImpl is built.
        session.currentApp = new AppInfoWrapper(new AppInfo("android.device", "wiretest", "region", "product", "brand", "Wire test", "Wire test"));
        screen = Robolectric.buildActivity(ClientAppScreenImpl.class).setup().get();

        // The app's wire file, where the app download leaves it, named after the running app's file.
        waitUntil(() -> session.deviceId != null);
        // Each ${port} in the template is replaced with the server's real port, so data source and
        // image URLs reach this server.
        String wire = new String(Files.readAllBytes(new File("stubs/host-data/apps/wiretest+android.wire").toPath()), StandardCharsets.UTF_8);
        File dir = new File(FileStorage.getLocationPath(session, StorageLocation.OTHER));
        dir.mkdirs();
        Files.write(new File(dir, "wiretest+android.wire").toPath(),
                wire.replace("${port}", String.valueOf(server.getAddress().getPort())).getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() throws Exception {
        // Only stops a layout thread when a WireFragment was ever created; tests that never opened
        // a wire skip this.
        if (WireFragment.instance != null)
            ApplicationContext.getInstance().getWire().stopLayoutThread();
        // A layout pass still waits for the main thread: let it end, or its pool thread stays taken
        // for a minute, and once the pool is full the next tests' wires never lay out.
        waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
        // The purchase record and the pushEnabled and urlcacheduration properties live in static
        // state, so they are cleared here to keep them out of the next test.
        FacebookAuthHelper.clearPurchases();
        ApplicationContext.getInstance().getProperties().remove("pushEnabled");
        ApplicationContext.getInstance().getProperties().remove("urlcacheduration");
    }

    /**
     * Sends a 200 reply with the UTF-8 body and its byte length, and closing the body stream ends
     * the exchange.
     */
    private static void reply(HttpExchange ex, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Polls for up to 20 s, each pass advancing the paused main looper by 20 ms so posted and
     * delayed tasks run, then sleeping 10 ms; when time runs out it fails with "timed out".
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Boolean.TRUE.equals makes a condition that returns null count as false rather than
        // throw.
        while (!Boolean.TRUE.equals(condition.call())) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Runs the flow's wire step and waits until the wire's containers are laid out. */
    private RootView openWire() throws Exception {
        // The previous fragment is kept so the wait passes only for a new one; otherwise the wait
        // could pass on an old root.
        Object before = WireFragment.instance;
        WireItem step = new WireItem("1", "wire");
        // "wid:wiretest" names the wire. The step loads against the session and is then executed
        // with its app definition, and execute must return true.
        step.load(session, new ArrayList<>(Arrays.asList("wid:wiretest")));
        assertTrue(step.execute(session, session.appDefinition));
        // Ready means a new fragment, a root attached to a parent, and a laid-out "stock"
        // container.
        waitUntil(() -> WireFragment.instance != before && root() != null && root().getParent() != null
                && root().findContainer("stock") != null && root().findContainer("stock").isLayoutBuilt());
        return root();
    }

    private static RootView root() {
        // ApplicationContext is a singleton, so this returns the root of the wire open at the
        // moment of the call, which changes after each openWire.
        return ApplicationContext.getInstance().getContainer();
    }

    private static String text(String name) {
        Container c = root().findContainer(name);
        // Returns null for an unknown name; a container that is not a SimpleTextContainer makes
        // the cast throw.
        return c == null ? null : ((SimpleTextContainer) c).getTextView().getText().toString();
    }

    private void runAction(String name) throws Exception {
        // Runs the named action with the root as its context and no event parameters.
        root().getActionManager().runAction(name, root(), null);
    }

    @Test
    public void wireOpensAndItsContainersShow() throws Exception {
        RootView root = openWire();
        assertEquals("Hello wire", text("title"));
        Container banner = root.findContainer("banner");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getParent() == root && banner.getLayoutParams().height > 0);
        // rowtext joins the first items.json row, so name "apple" and qty "3" show as "apple x 3".
        waitUntil(() -> root.findContainer("rowtext") != null && "apple x 3".equals(((SimpleTextContainer) root.findContainer("rowtext")).getTextView().getText().toString()));
        // The other container kinds lay out and show.
        for (String name : new String[] { "cards", "pick", "when", "pages", "help", "stockchart", "where", "logo" }) {
            // name is fresh on each loop pass, so the lambda can capture it.
            waitUntil(() -> root.findContainer(name) != null && root.findContainer(name).isLayoutBuilt());
            Container c = root.findContainer(name);
            assertTrue(name, c.getVisibility() == View.VISIBLE && c.getParent() != null && c.getLayoutParams().height > 0);
        }
        assertEquals("Page one", text("page1text"));
        // The image came from its URL through the cache and shows.
        String logo = "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png";
        // Once the drawable is set, the downloaded file must also exist in the URL cache under
        // that exact URL.
        waitUntil(() -> ((WireImage) root.findContainer("logo")).getImageView().getDrawable() != null);
        assertTrue(FileUtils.getInstance().getCacheFile(logo).exists());

        // Lays the root out offscreen at 320x980 so pixels can be sampled. (2,2) must hold
        // 0xFF1565C0, and (20,950) falls inside the logo, which the /logo.png handler filled with
        // 0xFFFF9800.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(980, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 980);
        Bitmap shot = Bitmap.createBitmap(320, 980, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        assertEquals(0xFF1565C0, shot.getPixel(2, 2));
        assertEquals(0xFFFF9800, shot.getPixel(20, 950));
        // Kept for inspection only; the test never reads the file back.
        File out = new File(System.getProperty("screenshotDir", "target/screenshots"));
        out.mkdirs();
        try (FileOutputStream png = new FileOutputStream(new File(out, "wire.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    @Test
    public void thePushTokenPropertyGivesTheSavedPushToken() throws Exception {
        RootView root = openWire();
        // The token is stored in AppMainScreen's private preferences under registration_id after
        // the wire is open; [system:pushtoken] is resolved on demand, so it must still give
        // "tok-1".
        RuntimeEnvironment.getApplication().getSharedPreferences(com.brinetia.mobileclient.appmain.AppMainScreen.class.getSimpleName(),
                android.content.Context.MODE_PRIVATE).edit().putString("registration_id", "tok-1").commit();
        assertEquals("tok-1", root.getPropertyManager().resolveWithParams("[system:pushtoken]", root, null));
    }

    @Test
    public void aRecordFilterThatDoesNotParseFailsItsValidation() throws Exception {
        // A data source whose query "1 +" is an unfinished expression is put at the front of the
        // list. The test passes once the recordset provider's log shows "Filter validation
        // failed".
        editWire("<datasources>", "<datasources><datasource name=\"recs\" providertype=\"recordset\" source=\"Orders\" query=\"1 +\"/>");
        openWire();
        waitUntil(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("RecordsetDataSourceProvider").stream()
                .anyMatch(l -> l.msg.startsWith("Filter validation failed")));
    }

    @Test
    public void anImageLoadsAgainFromTheCacheWhileItIsFresh() throws Exception {
        RootView root = openWire();
        waitUntil(() -> root.findContainer("logo") != null && ((WireImage) root.findContainer("logo")).getImageView().getDrawable() != null);
        WireImage logo = (WireImage) root.findContainer("logo");
        // With urlcacheduration at "60", the cached logo counts as fresh. Clearing the drawable
        // and reloading must refill it while logoHits stays at 1, meaning no second download.
        ApplicationContext.getInstance().getProperties().setProperty("urlcacheduration", "60");
        logo.getImageView().setImageDrawable(null);
        runAction("reload");
        waitUntil(() -> logo.getImageView().getDrawable() != null);
        assertEquals(1, logoHits.get());
    }

    @Test
    public void initActionSetsTextThroughJavaScript() throws Exception {
        openWire();
        // "started 3" is the status the init action sets; "upper" must then hold the title in
        // upper case.
        waitUntil(() -> "started 3".equals(text("status")));
        assertEquals("HELLO WIRE", text("upper"));
    }

    @Test
    public void dataSourcesFillContainers() throws Exception {
        RootView root = openWire();
        waitUntil(() -> root.findContainer("rowtext") != null && "apple x 3".equals(((SimpleTextContainer) root.findContainer("rowtext")).getTextView().getText().toString()));
        // The two items.json rows give the "stock" list two children.
        assertEquals(2, root.findContainer("stock").getChildrenArray().length);

        DataSource feed = root.findDataSource("feed");
        waitUntil(() -> feed.getResultCount() == 2);
        // Index 1 is the second feed entry, titled "two".
        assertEquals("two", feed.getProvider().getValuesMap(1).get("title"));

        // The "local" source reads wiretest.db in the cache directory. The table is created only
        // after the wire has opened, so refresh() is needed before it can return the one row
        // "fig".
        File db = new File(FileUtils.getInstance().getCacheDirectory(), "wiretest.db");
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("create table stock (name text, qty integer)");
        sql.execSQL("insert into stock values ('fig', 7)");
        sql.close();
        DataSource local = root.findDataSource("local");
        local.refresh();
        waitUntil(() -> local.getResultCount() == 1);
        assertEquals("fig", local.getProvider().getValuesMap(0).get("name"));
        assertEquals("1", local.getProperty("1.dataSourceIndex"));

        // With consumer key and secret set, the signed source's request must carry an "OAuth "
        // header that names the key, checked through the header the handler captured.
        ApplicationContext.getInstance().getProperties().setProperty("oauthconsumerkey", "key");
        ApplicationContext.getInstance().getProperties().setProperty("oauthconsumersecret", "secret");
        DataSource signed = root.findDataSource("signed");
        signed.refresh();
        waitUntil(() -> signed.getResultCount() == 1);
        assertTrue(authorization, authorization.startsWith("OAuth ") && authorization.contains("oauth_consumer_key=\"key\""));
    }

    @Test
    public void aCachedDataSourceKeepsWhatItLoaded() throws Exception {
        // After the first load, hits is 1 and the "loads" text is overwritten with "-". "loaded 1"
        // appearing again shows the refresh ran, and hits still at 1 shows the data came from the
        // cache, not from /count.json.
        RootView root = openWire();
        DataSource cached = root.findDataSource("cached");
        waitUntil(() -> cached.getResultCount() == 1 && root.findContainer("loads").isLayoutBuilt());
        ((SimpleTextContainer) root.findContainer("loads")).getTextView().setText("-");
        cached.refresh();
        waitUntil(() -> "loaded 1".equals(text("loads")));
        assertEquals(1, hits.get());
    }

    @Test
    public void aWiresMapShowsItsAnnotationAsAMarker() throws Exception {
        RootView root = openWire();
        // The marker's title comes from places.json's name. The map's location property uses six
        // decimals, so 51.5 and -0.12 become "51.500000 -0.120000".
        waitUntil(() -> root.findContainer("pin") != null && ((MapAnnotation) root.findContainer("pin")).getMarker() != null);
        assertEquals("depot", ((MapAnnotation) root.findContainer("pin")).getMarker().getTitle());
        // The camera moved to it.
        assertEquals("51.500000 -0.120000", root.findContainer("where").getProperty("location"));
    }

    @Test
    public void aWireWithPushEnabledGetsAnInstallationId() throws Exception {
        // The app's session asks for push.
        ApplicationContext.getInstance().getProperties().setProperty("pushEnabled", "yes");
        // pushEnabled was set before openWire; the id it yields must have the lower-case
        // 8-4-4-4-12 hex form of a UUID.
        RootView root = openWire();
        String id = root.getPropertyManager().resolveWithParams("[system:parseid]", root, null);
        assertTrue(id, id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
    }

    @Test
    public void actionsRunOnEvents() throws Exception {
        RootView root = openWire();
        runAction("fade");
        // fade sets the banner's alpha to 0.5, and the attribute manager reports it back as the
        // string "0.5".
        waitUntil(() -> root.findContainer("banner").getAlpha() == 0.5f);
        assertEquals("0.5", root.findContainer("banner").getAttributeManager().getString("alpha", root));

        runAction("browse");
        // A one-element array lets the lambda keep the match; intents that are not ACTION_VIEW are
        // taken off the queue and ignored.
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction()))
                started[0] = next;
            return started[0] != null;
        });
        assertEquals("http://127.0.0.1/help", started[0].getDataString());
    }

    /** Adds actions to the wire file before it is opened. */
    private void addActions(String xml) throws Exception {
        editWire("<actions>", "<actions>" + xml);
    }

    /** Adds the actions, opens the wire and, once its init action has set the status, runs the named one. */
    private void openWireAndRun(String actions, String name) throws Exception {
        // Actions are inserted at the start of <actions> before the wire opens. Waiting for
        // "started 3" keeps the named action from racing the init action's own status write.
        addActions(actions);
        openWire();
        waitUntil(() -> "started 3".equals(text("status")));
        runAction(name);
    }

    @Test
    public void aScrollWithNeitherPageNorPixelLeavesThePagerWhereItIs() throws Exception {
        openWireAndRun("<action name=\"topixel\"><scroll target=\"pages\" pixel=\"100\" animated=\"no\"/></action>"
                + "<action name=\"still\"><sync><scroll target=\"pages\" animated=\"no\"/><set target=\"status\" text=\"scrolled\"/></sync></action>", "topixel");
        // The pager's first child is the view that scrolls. After "topixel" it sits at 100, and a
        // scroll with neither page nor pixel must leave it there while the sequence still reaches
        // its set.
        View pages = ((android.view.ViewGroup) root().findContainer("pages")).getChildAt(0);
        waitUntil(() -> pages.getScrollX() == 100);
        runAction("still");
        waitUntil(() -> "scrolled".equals(text("status")));
        assertEquals(100, pages.getScrollX());
    }

    @Test
    public void aSkippedConditionalActionLetsItsSequenceGoOn() throws Exception {
        // The inner action's condition a = b is false, so its set is skipped, and the sync
        // sequence must still go on to "after".
        openWireAndRun("<action name=\"guarded\"><sync><action lhs=\"a\" operator=\"=\" rhs=\"b\"><set target=\"status\" text=\"ran\"/></action>"
                + "<set target=\"status\" text=\"after\"/></sync></action>", "guarded");
        waitUntil(() -> "after".equals(text("status")));
    }

    @Test
    public void aWireThatFailedToLoadOutlivesAConfigurationChange() throws Exception {
        // The wire copy is overwritten with an unclosed "<wire>" so loading fails. The step is run
        // by hand because openWire waits for a layout that never comes.
        Files.write(new File(FileStorage.getLocationPath(session, StorageLocation.OTHER), "wiretest+android.wire").toPath(),
                "<wire>".getBytes(StandardCharsets.UTF_8));
        Object before = WireFragment.instance;
        WireItem step = new WireItem("1", "wire");
        step.load(session, new ArrayList<>(Arrays.asList("wid:wiretest")));
        assertTrue(step.execute(session, session.appDefinition));
        waitUntil(() -> WireFragment.instance != before && ((WireFragment) WireFragment.instance).fatalError);
        // The test passes if a configuration change on the screen throws nothing while the
        // fragment is in fatalError.
        screen.onConfigurationChanged(screen.getResources().getConfiguration());
    }

    @Test
    public void revealOfAMissingContainerLetsItsSequenceGoOn() throws Exception {
        // "nothere" names no container in the wire.
        openWireAndRun("<action name=\"show\"><sync><reveal target=\"nothere\"/><set target=\"status\" text=\"revealed\"/></sync></action>", "show");
        waitUntil(() -> "revealed".equals(text("status")));
    }

    @Test
    public void purchaseIsUnpaidUnlessATestRecordsOne() throws Exception {
        openWire();
        // The init action runs once the image has loaded and sets the status first.
        waitUntil(() -> "started 3".equals(text("status")));
        // With no purchase recorded, buy sets "unpaid". After setPurchase records "gold", the same
        // action sets "paid", and @After clears the record.
        runAction("buy");
        waitUntil(() -> "unpaid".equals(text("status")));
        FacebookAuthHelper.setPurchase("gold", "token-1");
        runAction("buy");
        waitUntil(() -> "paid".equals(text("status")));
    }

    @Test
    public void aWireActionRunsASubroutineOfTheFlow() throws Exception {
        openWire();
        // The client state (and its event queue) the engine holds while the wire shows.
        session.pushClientState();
        // callsub queues an event with key "Wire_Sub" on the item queue that was just pushed.
        runAction("callsub");
        waitUntil(() -> session.itemQueues.lastElement().peek() != null);
        assertEquals("Wire_Sub", session.itemQueues.lastElement().peek().getKey());

        // The engine takes the event: the flow's subroutine of that name runs next, and its end
        // (no more events, the page a wire's) leaves the wire.
        AppDefinition app = new AppDefinition();
        // A bare AppDefinition holding only a subroutine with the event's name, so that
        // findByHandle can resolve the token to it.
        SubroutineStep sub = new SubroutineStep("Wire_Sub", "");
        app.items.add(sub);
        ExitSubroutineStep exit = new ExitSubroutineStep("X1", "");
        assertTrue(exit.execute(session, app));
        assertTrue(app.items.findByHandle(session.clientState.token) == sub);
        assertTrue(exit.execute(session, app));
        waitUntil(() -> screen.getCurrentWire() == null);
    }

    @Test
    public void exitLeavesTheWireBackToTheFlow() throws Exception {
        openWire();
        assertNotNull(screen.getCurrentWire());
        runAction("leave");
        // Leaving must clear both the screen's current wire and the fragment in
        // client_app_content.
        waitUntil(() -> screen.getCurrentWire() == null
                && screen.getFragmentManager().findFragmentById(com.brinetia.mobileclient.honeywell.R.id.client_app_content) == null);
    }

    @Test
    public void anIfWithoutAnOperatorLetsItsSequenceGoOn() throws Exception {
        // An if with no operator; the sync sequence must still reach "checked".
        openWireAndRun("<action name=\"check\"><sync><if lhs=\"a\" rhs=\"a\"><set target=\"status\" text=\"ran\"/></if>"
                + "<set target=\"status\" text=\"checked\"/></sync></action>", "check");
        waitUntil(() -> "checked".equals(text("status")));
    }

    @Test
    public void aDataSourceLoopRunsForEachRow() throws Exception {
        addActions("<action name=\"rows\"><sync><loop datasource=\"local\"><set target=\"status\" text=\"[ds:name]\"/></loop>"
                + "<set target=\"loads\" text=\"looped\"/></sync></action>");
        RootView root = openWire();
        waitUntil(() -> "started 3".equals(text("status")));
        // The table is created after init, so refreshing "local" gives one row. "looped" in
        // "loads" shows the loop ended, and status then holds that row's name, "fig".
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(new File(FileUtils.getInstance().getCacheDirectory(), "wiretest.db"), null);
        sql.execSQL("create table stock (name text, qty integer)");
        sql.execSQL("insert into stock values ('fig', 7)");
        sql.close();
        DataSource local = root.findDataSource("local");
        local.refresh();
        waitUntil(() -> local.getResultCount() == 1);
        runAction("rows");
        waitUntil(() -> "looped".equals(text("loads")));
        waitUntil(() -> "fig".equals(text("status")));
    }

    @Test
    public void aReplaceWithATargetStartsItsFlip() throws Exception {
        addActions("<action name=\"flip\"><replace target=\"page1\" replacement=\"page2\" time=\"1\"/></action>");
        RootView root = openWire();
        waitUntil(() -> root.findContainer("pages").isLayoutBuilt());
        runAction("flip");
        // With time "1", the replace must start an animation on page1; the test only checks that
        // one is set.
        waitUntil(() -> root.findContainer("page1").getAnimation() != null);
    }

    @Test
    public void aDataSourceWhoseFileIsMissingRunsItsErrorAction() throws Exception {
        // Puts a json source whose file does not exist at the front of the list; its
        // datasourceerror attribute names the action that sets the title to "missing".
        editWire("<datasources>",
                "<datasources><datasource name=\"gone\" providertype=\"json\" source=\"gone.json\" query=\"/\" datasourceerror=\"missed\"/>");
        addActions("<action name=\"missed\"><set target=\"title\" text=\"missing\"/></action>");
        openWire();
        waitUntil(() -> "missing".equals(text("title")));
    }

    @Test
    public void aViewsDebugDataSourceListsEveryAttributeOfAContainer() throws Exception {
        // The debug provider over path=title gives one row, whose "attributes" value must list the
        // title container's attributes, including style and ypos.
        editWire("<datasources>",
                "<datasources><datasource name=\"views\" providertype=\"debug\" source=\"views\" query=\"path=title\"/>");
        RootView root = openWire();
        DataSource views = root.findDataSource("views");
        waitUntil(() -> views.getResultCount() == 1);
        String attributes = views.getProvider().getValuesMap(0).get("attributes");
        assertTrue(attributes, attributes.contains("\"style\"") && attributes.contains("\"ypos\""));
    }

    /** Replaces a piece of the wire file before it is opened. */
    private void editWire(String from, String to) throws Exception {
        // Edits the copy in OTHER storage. String.replace changes every match, and a pattern that
        // is not found leaves the file unchanged.
        File f = new File(FileStorage.getLocationPath(session, StorageLocation.OTHER), "wiretest+android.wire");
        String wire = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Files.write(f.toPath(), wire.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void assigningRichTextShowsIt() throws Exception {
        // Adds a richtext container as the last child of <main>.
        editWire("</main>", "<richtext name=\"note\" text=\"plain\" xpos=\"0\" ypos=\"0\" width=\"100\" height=\"40\"/></main>");
        // Assigning to object:note.text must change the text the container shows.
        addActions("<action name=\"rich\"><assign property=\"object:note.text\" value=\"bold\"/></action>");
        RootView root = openWire();
        waitUntil(() -> root.findContainer("note") != null && root.findContainer("note").isLayoutBuilt());
        runAction("rich");
        waitUntil(() -> "bold".equals(text("note")));
    }

    @Test
    public void aContainerHiddenByItsAttributeShowsAgainWhenItIsSetVisible() throws Exception {
        addActions("<action name=\"hidebanner\"><set target=\"banner\" visible=\"no\"/></action>"
                + "<action name=\"showbanner\"><set target=\"banner\" visible=\"yes\"/></action>");
        RootView root = openWire();
        runAction("hidebanner");
        // visible="no" must give GONE rather than INVISIBLE.
        waitUntil(() -> root.findContainer("banner").getVisibility() == View.GONE);
        runAction("showbanner");
        waitUntil(() -> root.findContainer("banner").getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRoundedImageShowsAgainAfterItIsReloaded() throws Exception {
        // Gives the logo a corner radius of 4; after a cached reload the image view must still get
        // a drawable.
        editWire("<image name=\"logo\" ", "<image name=\"logo\" cornerradius=\"4\" ");
        RootView root = openWire();
        waitUntil(() -> root.findContainer("logo") != null && ((WireImage) root.findContainer("logo")).getImageView().getDrawable() != null);
        WireImage logo = (WireImage) root.findContainer("logo");
        ApplicationContext.getInstance().getProperties().setProperty("urlcacheduration", "60");
        logo.getImageView().setImageDrawable(null);
        runAction("reload");
        waitUntil(() -> logo.getImageView().getDrawable() != null);
    }

    @Test
    public void deletingAPagersPageRemovesThePage() throws Exception {
        addActions("<action name=\"droppage\"><delete target=\"page2\"/></action>");
        RootView root = openWire();
        waitUntil(() -> root.findContainer("page2") != null && root.findContainer("page2").getParent() != null);
        runAction("droppage");
        // Deleting page2 must leave a single child in "pages".
        waitUntil(() -> root.findContainer("pages").getChildrenArray().length == 1);
    }

    @Test
    public void aTagThatResolvesToNothingLeavesTheNextTagsResolved() throws Exception {
        RootView root = openWire();
        // [template:none] resolves to nothing, yet the [math:1+2] after it must still resolve,
        // giving "n=3".
        assertEquals("n=3", root.getPropertyManager().resolveWithParams("[template:none]n=[math:1+2]", root, null));
    }

    @Test
    public void theElementRightAfterAPlatformTagIsBuilt() throws Exception {
        // A platform block for device "android" holds "mine". "after" comes right after the
        // closing tag and must be built as well.
        editWire("<main>", "<main><platform device=\"android\"><text name=\"mine\" text=\"Mine\" width=\"10\" height=\"10\"/></platform>"
                + "<text name=\"after\" text=\"After\" width=\"10\" height=\"10\"/>");
        RootView root = openWire();
        assertNotNull(root.findContainer("mine"));
        assertNotNull(root.findContainer("after"));
    }

    @Test
    public void aHiddenCollectionStaysHidden() throws Exception {
        editWire("<collection name=\"cards\"", "<collection name=\"cards\" visible=\"no\"");
        RootView root = openWire();
        waitUntil(() -> root.findContainer("cards").getVisibility() == View.GONE);
    }

    @Test
    public void aCollectionDropsTheRowsItsDataSourceNoLongerHas() throws Exception {
        RootView root = openWire();
        // page0 holds the collection's rows: two, one for each of the two items.
        waitUntil(() -> root.findContainer("page0") != null && root.findContainer("page0").getChildCount() == 2);
        Container page = root.findContainer("page0");
        // The handler is swapped for a one-row reply. After refresh, the extra row must be gone
        // from both the child views and getChildrenArray.
        server.removeContext("/items.json");
        server.createContext("/items.json", ex -> reply(ex, "[{\"name\":\"apple\",\"qty\":\"3\"}]"));
        root.findDataSource("items").refresh();
        waitUntil(() -> page.getChildCount() == 1 && page.getChildrenArray().length == 1);
        assertEquals("apple x 3", ((SimpleTextContainer) page.getChildrenArray()[0].findContainer("rowtext")).getTextView().getText().toString());
    }

    @Test
    public void aCollectionsObjectConditionDropsTheRowsThatFailIt() throws Exception {
        // Adds the condition qty gt 4 to the row object. apple (3) fails it and pear (5) passes,
        // so the first remaining row reads "pear x 5".
        editWire("qty=\"[ds:qty]\"/>\n    </collection>", "qty=\"[ds:qty]\" lhs=\"[ds:qty]\" rhs=\"4\" operator=\"gt\"/>\n    </collection>");
        RootView root = openWire();
        waitUntil(() -> root.findContainer("page0") != null && root.findContainer("page0").getChildrenArray().length > 0
                && root.findContainer("page0").getChildrenArray()[0].findContainer("rowtext") != null);
        Container row = root.findContainer("page0").getChildrenArray()[0].findContainer("rowtext");
        assertEquals("pear x 5", ((SimpleTextContainer) row).getTextView().getText().toString());
    }

    @Test
    public void aSoundThePlayerCannotOpenLeavesNoPlayerBehind() throws Exception {
        // The file holds bytes that are not audio, so the player cannot open it; the sync must
        // still reach "played", and stopAllPlayback releases anything left behind.
        File note = new File(FileStorage.getLocationPath(session, StorageLocation.OTHER), "note.mp3");
        Files.write(note.toPath(), "not a sound".getBytes(StandardCharsets.UTF_8));
        openWireAndRun("<action name=\"beep\"><sync><sound action=\"play\" source=\"" + note.getAbsolutePath() + "\"/>"
                + "<set target=\"status\" text=\"played\"/></sync></action>", "beep");
        waitUntil(() -> "played".equals(text("status")));
        ApplicationContext.getInstance().stopAllPlayback();
    }

    @Test
    public void anMd5AssignKeepsTheDigestsLeadingZero() throws Exception {
        // Assigns the md5 of "fig" to the status text; the expected 32-digit digest begins with
        // "0", which must survive the hex formatting.
        openWireAndRun("<action name=\"hash\"><assign property=\"object:status.text\" value=\"fig\" encoding=\"md5\"/></action>", "hash");
        waitUntil(() -> !"started 3".equals(text("status")));
        assertEquals("04d8b0d72264ac23a02fdafcc5fb364e", text("status"));
    }

    @Test
    public void aPdfsSourceIsResolvedToItsFile() throws Exception {
        // The PDF file lies in REPOSITORY storage, and its bare source name must resolve to that
        // absolute path.
        File book = new File(FileStorage.getLocationPath(session, StorageLocation.REPOSITORY), "book.pdf");
        Files.write(book.toPath(), new byte[1]);
        editWire("</main>", "<pdf name=\"book\" source=\"book.pdf\" xpos=\"0\" ypos=\"0\" width=\"100\" height=\"100\"/></main>");
        RootView root = openWire();
        assertEquals(book.getAbsolutePath(), root.findContainer("book").getProperty("source"));
    }

    @Test
    public void aWaitSpinnerFitsItsContainerOnceTheContainerIsCapped() throws Exception {
        // A 300x300 wait container; its spinner child must end up with the same width as the
        // container's layout params.
        editWire("</main>", "<wait name=\"spin\" xpos=\"0\" ypos=\"0\" width=\"300\" height=\"300\"/></main>");
        RootView root = openWire();
        waitUntil(() -> root.findContainer("spin").isLayoutBuilt());
        Container spin = root.findContainer("spin");
        assertEquals(spin.getLayoutParams().width, spin.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void aCollectionsRowsKeepTheirFullHeight() throws Exception {
        RootView root = openWire();
        waitUntil(() -> root.findContainer("page0") != null && root.findContainer("page0").getChildCount() == 2);
        Container[] rows = root.findContainer("page0").getChildrenArray();
        // Row 1's ypos must equal row 0's height, so the rows stack without shrinking.
        assertEquals(rows[1].getAttributeManager().getString("ypos", rows[1]), rows[0].getAttributeManager().getString("height", rows[0]));
    }

    @Test
    public void aYoutubeFinishActionRunsWhenTheVideoEnds() throws Exception {
        editWire("</main>", "<youtube name=\"tube\" onfinish=\"ended\" xpos=\"0\" ypos=\"0\" width=\"100\" height=\"60\"/></main>");
        addActions("<action name=\"ended\"><set visible=\"no\"/></action>");
        openWire();
        waitUntil(() -> "started 3".equals(text("status")));
        YouTubePlayer.PlayerStateChangeListener[] listener = new YouTubePlayer.PlayerStateChangeListener[1];
        // A dynamic proxy implements YouTubePlayer. It keeps the listener passed to
        // setPlayerStateChangeListener and returns null for every other call.
        YouTubePlayer player = (YouTubePlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { YouTubePlayer.class },
                (proxy, method, args) -> method.getName().equals("setPlayerStateChangeListener") ? listener[0] = (YouTubePlayer.PlayerStateChangeListener) args[0] : null);
        // Each VideoPlayerFragment on the screen is handed the proxy as a successful
        // initialisation, which registers the listener. The end event then runs "ended", which
        // hides "tube".
        for (android.app.Fragment f : screen.getFragmentManager().getFragments())
            if (f instanceof VideoPlayerFragment)
                ((VideoPlayerFragment) f).onInitializationSuccess(null, player, false);
        listener[0].onVideoEnded();
        waitUntil(() -> root().findContainer("tube").getVisibility() == View.GONE);
    }

    @Test
    public void aListGivenItsFirstDataSourceShowsItsRows() throws Exception {
        // The list's datasource attribute is removed from the file and set to "items" by
        // assignment once the wire is open; the list must then show both rows.
        editWire("<list name=\"stock\" datasource=\"items\"", "<list name=\"stock\"");
        openWireAndRun("<action name=\"bind\"><assign property=\"object:stock.datasource\" value=\"items\"/></action>", "bind");
        Container stock = root().findContainer("stock");
        waitUntil(() -> stock.getChildrenArray().length == 2 && stock.getChildrenArray()[1].isLayoutBuilt());
    }

    @Test
    public void aListWithTwoObjectsPerRowShowsEveryPanelInTurn() throws Exception {
        // Adds a second object to each row; with two items that makes exactly 4 children.
        editWire("height=\"200\">", "height=\"200\"><object class=\"row\" item=\"first\" qty=\"0\"/>");
        Container stock = openWire().findContainer("stock");
        waitUntil(() -> stock.getChildrenArray().length >= 4 && stock.getChildrenArray()[3].isLayoutBuilt());
        assertEquals(4, stock.getChildrenArray().length);
    }

    @Test
    public void aListWithAStepGetsOnePagePerRowItShows() throws Exception {
        // With step set to 2, the two rows must make a single page.
        editWire("<list name=\"stock\"", "<list name=\"stock\" step=\"2\"");
        Container stock = openWire().findContainer("stock");
        waitUntil(() -> stock.getChildrenArray().length > 0 && stock.getChildrenArray()[0].isLayoutBuilt());
        assertEquals(1, stock.getChildrenArray().length);
    }
}
