package com.obsavio.android.runtime;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Environment;

import app.cache.list.StorageLocation;
import app.scanner.FileStorage;
import app.scanner.PermissionManager;

import com.brinetia.mobileclient.appmain.AppMain;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.obsavio.android.AppSettings;
import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.RuntimeManager;
import com.obsavio.android.intent.LaunchIntent;
import com.obsavio.android.intent.SubRoutineIntent;
import com.obsavio.android.util.FileProcessor;
import com.obsavio.android.util.Logger;
import com.obsavio.android.util.Logger2;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * {@link com.obsavio.android.runtime.ApplicationContext} provides a central point of access to some global runtime properties for the core library.
 * <p/>
 * <p><strong>IMPORTANT:</strong> The {@link com.obsavio.android.runtime.ApplicationContext} exists as a singleton - you should access the static properties of this class via the
 * {@code getInstance()} method.</p>
 *
 * @see com.obsavio.android.WireFragment
 */
public class ApplicationContext implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * The single instance is built when the class is first loaded, so there is exactly one
     * application context per class loader and it is never replaced.
     */
    private static final ApplicationContext instance = new ApplicationContext();

    /**
     * Get the singleton instance of this class.  It is recommended that any access to the application context be made via this method.
     *
     * @return The singleton instance of the {@link ApplicationContext}.
     */
    public static ApplicationContext getInstance() {
        return instance;
    }

    private RuntimeManager wire;                        // The runtime manager for this application.
    private RootView container;                        // The root-level UI container for the application UI.
    private static Context _appContext;                        // The application context (tied to other Contexts)
    private HttpContext httpContext;                    // The current HTTP context.
    /**
     * This starts at 1, so the first nextId() returns 1, then 2, 3, and so on. Past
     * Integer.MAX_VALUE it wraps to a negative value.
     */
    private int idCounter = 1;                        // Used for creating unique IDs.
    private Properties properties = new Properties(); // Stores derived props for the currently running wire app.
    /**
     * -1 is the "not loaded yet" marker checked by getMaxTextureSize(). A loaded value is never
     * -1, because 0 is replaced by 2048.
     */
    private int _maxTextureSize = -1;                // The maximum texture size supported by the device.
    private FileProcessor storage;
    private final EvaluationGuard evaluationGuard = new EvaluationGuard();

    private final HashMap<String, LaunchIntent> activityHandlers = new HashMap<>();
    private final HashMap<String, SubRoutineIntent> intentCallbacks = new HashMap<>();
    private boolean loggingEnabled;                // Is debug logging currently enabled?
    private boolean active = false;
    private String sessionToken;


    private final List<PlaybackEntry> playbackEntries = new ArrayList<>();    // Active media segments being played.

    private GoogleApiClient apiClient;                    // Holds the Google GeoLocation API client object.

    private LocationRequest locationRequest;                                // Holds the LocationRequest class used by the Google GeoLocation API.
    private LocationListener locationListener;                            // Holds the LocationListener object used by the Google GeoLocation API (to receive location info).

    /**
     * A {@link File} reference to the temporary file used for taking pictures/video on a device.
     */
    public static final File tempImageFile = new File(FileStorage.getLocationPath(AppMain.appRepository, StorageLocation.LOCAL), "temp.png");
    /**
     * These static fields are evaluated once, at class load. They use whatever
     * AppMain.appRepository holds at that moment, and later changes to it are not reflected here.
     */
    public static final File tempVideoFile = new File(FileStorage.getLocationPath(AppMain.appRepository, StorageLocation.LOCAL), "temp.mp4");

    /**
     * Ensures that the API Client object is created for us to work with the Google GeoLocation API.
     */
    private void ensureApiClient() {
        if (apiClient == null) {
            GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(WireFragment.getCurrentActivity());

            clientBuilder.addConnectionCallbacks(this); // Pass a reference to our listener class.
            clientBuilder.addOnConnectionFailedListener(this); // Pass a reference to our listener class.
            clientBuilder.addApi(LocationServices.API); // Indicate that we're using the geolocation API (via a provider).

            apiClient = clientBuilder.build(); // Create the client.
        }
    }

    /**
     * Loads the maximum texture size of the device.
     */
    private void loadMaxTextureSize() {
        int[] maxTextureSize = new int[1];
        // The query needs a current GL context on the calling thread. If nothing is written, the
        // array keeps its initial 0 and the check below falls back to 2048.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        _maxTextureSize = maxTextureSize[0];

        if (_maxTextureSize == 0) {
            _maxTextureSize = 2048;
        }
    }

    /**
     * Returns the static application context.
     *
     * @return A static application context for this library.
     */
    public static Context getAppContext() {
        return _appContext;
    }

    public String getProperty(String key) {
        Logger2.warn("ApplicationContext", "GET PROP: " + key + " = " + properties.get(key));
        // The cast assumes every value in the bag is a String. getProperties() exposes the bag
        // itself, so a non-String put there would make this throw ClassCastException.
        return (String) properties.get(key);
    }

    public RootView getContainer() {

        return container;
    }

    /**
     * The FileProcessor is bound to the container that is set at the first call. A later
     * setContainer() does not rebind it.
     */
    public void processFile(String filename) {
        if (storage == null) {
            storage = new FileProcessor(getContainer());
        }
        storage.process(filename);
    }

    public EvaluationGuard getEvaluationGuard() {
        return evaluationGuard;
    }

    /**
     * Each call gives a context of its own over the shared one, so requests that run at once
     * don't take each other's connection from it; cookies still come from the shared store.
     */
    public HttpContext getHttpContext() {
        return new BasicHttpContext(httpContext);
    }

    /**
     * The size is loaded lazily on first call and cached from then on, so later calls skip the GL
     * query.
     */
    public int getMaxTextureSize() {
        if (_maxTextureSize == -1)
            loadMaxTextureSize();

        return _maxTextureSize;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Returns a reference to the {@link com.obsavio.android.core.RuntimeManager} for this application.
     *
     * @return The {@link com.obsavio.android.core.RuntimeManager} for this application.
     */
    public RuntimeManager getWire() {
        return wire;
    }

    public int nextId() {
        return idCounter++;
    }

    /**
     * Checks to see if we have an active network connection.
     *
     * @return TRUE if the network connection is active, otherwise, false.
     */
    public boolean isNetworkConnected() {
        // This needs setAppContext() to have been called first, because getAppContext() returns
        // null until then.
        final ConnectivityManager cm = (ConnectivityManager) ApplicationContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Initializes the application context with some global preferences.
     */
    public void initializeApp() {
        properties.setProperty("applicationId", "applicationTokenId");

        AppSettings.initialize();
    }


    public void stopLocationUpdates() {
        // Removal only happens on a connected client. Otherwise nothing is sent and the listener
        // stays registered with the client.
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
        }
    }

    /**
     * Stops playback on any currently playing media (audio or video).
     */
    public void stopAllPlayback() {
        synchronized (this.playbackEntries) {
            for (ListIterator<PlaybackEntry> eIter = playbackEntries.listIterator(); eIter.hasNext(); ) {
                PlaybackEntry entry = eIter.next();
                // stop() is only valid in some player states, so it is called only while playing.
                // The entry is still removed and released either way.
                if (entry.player.isPlaying())
                    entry.player.stop();
                // The entry is removed before release, so the list never holds a released player.
                eIter.remove();
                entry.player.release();
            }
        }
    }

    public void deactivate() {
        active = false;
    }

    /**
     * Explicitly sets a property on the properties bag for this application.
     *
     * @param key   The name of the property.
     * @param value The value of the property.
     */
    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Gets a registered plugin that has been added to the activity context by name.
     *
     * @param name The name of the plugin to retrieve.
     * @return The plugin requested (if it can be found).
     */
    public SubRoutineIntent getPlugin(String name) {
        if (intentCallbacks.containsKey(name)) {
            return intentCallbacks.get(name);
        }

        return null;
    }

    /**
     * Requests location updates once the client is connected, if the location permission has been granted.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        // Updates are requested only when the fine-location permission is held. Without it,
        // connecting does nothing further, and this method does not retry.
        if (PermissionManager.hasPermission(WireFragment.getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) && apiClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    public void removePlugin(String name) {
        if (intentCallbacks.containsKey(name)) {
            intentCallbacks.remove(name);
        }
    }

    /**
     * Directly sets the application context to be associated with this object.
     *
     * @param ctx A static application context for this library.
     */
    public static void setAppContext(Context ctx) {
        storeAppContext(ctx);
    }

    /**
     * Sets the root container for this application.
     *
     * @param container The root container for the application UI.
     */
    public void setContainer(RootView container) {
        this.container = container;
    }

    /**
     * Sets a reference to the {@link RuntimeManager} instance created for this application.
     *
     * @param wire The {@link RuntimeManager} instance that should be retrieved during the lifetime of this application.
     */
    public void setWire(RuntimeManager wire) {
        this.wire = wire;
    }

    /**
     * Gets the last known geolocation for the device.
     *
     * @return The last known position of the device or NULL if one can't be determined.
     */
    @SuppressLint("MissingPermission")
    public Location getLastLocation() {
        // This builds the client if none exists but does not call connect(). The result depends on
        // whatever connection state the client already has.
        ensureApiClient();

        if (!apiClient.isConnected()) {
            return null;
        }

        return LocationServices.FusedLocationApi.getLastLocation(apiClient);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Stops playback of any currently running instances of a media player that were given a specific asset tag.
     *
     * @param assetName The asset tag that was used to flag this media player when it was created.
     */
    public void stopPlaybackByTag(String assetName) {
        synchronized (this.playbackEntries) {
            for (ListIterator<PlaybackEntry> eIter = playbackEntries.listIterator(); eIter.hasNext(); ) {
                PlaybackEntry entry = eIter.next();
                if (entry.assetName != null && entry.assetName.equals(assetName)) {
                    entry.player.stop();
                    eIter.remove();
                    entry.player.release();
                }
            }
        }
    }

    /**
     * Sets the app context to be associated with this object.
     *
     * @param ctx A static application context for this library.
     */
    private static void storeAppContext(Context ctx) {
        _appContext = ctx;
    }

    public void setSessionToken(String s) {
        sessionToken = s;
    }

    public void setHttpContext(HttpContext ctx) {
        httpContext = ctx;
    }

    /**
     * Create a File for saving an image or video.
     *
     * @param albumName A name (appended to the folder name) of where to store the results.
     * @param type      The type of asset to create (1 for images, 2 for videos).
     * @return The file reference for the new asset, or null if the folder can't be created or the type is unknown.
     */
    public static File createMediaFile(String albumName, int type) {
        if (albumName == null) {
            albumName = "CameraRoll";
        }

        // Get a reference to the folder where the media will be stored.
        final File mediaStorage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);

        // Create the folder if necessary.
        if (!mediaStorage.exists() && !mediaStorage.mkdirs()) {
            Logger2.debug(albumName, "failed to create directory");
            return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == 1) {
            mediaFile = new File(mediaStorage.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == 2) {
            mediaFile = new File(mediaStorage.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Stores a URI reference in memory, starts the URI playing and sets the completion handler for it.
     *
     * @param completionListener A listener that will be notified when a media asset is done playing.
     * @param uri                The URI of the media (audio or video) that we're playing.
     */
    public void playUri(Uri uri, MediaPlayer.OnCompletionListener completionListener) {
        // create() returns a player that is already prepared, so start() can follow without
        // prepare(). playAsset() has to prepare its player explicitly.
        MediaPlayer player = MediaPlayer.create(WireFragment.getCurrentActivity(), uri);
        if (player == null) {
            return;
        }
        PlaybackEntry pbEntry = new PlaybackEntry();
        pbEntry.player = player;
        pbEntry.uri = uri;
        pbEntry.listener = completionListener;

        synchronized (this.playbackEntries) {
            this.playbackEntries.add(pbEntry);
        }

        // The shared listener is installed, not the caller's. It removes and releases the entry
        // first, then forwards to the caller's listener.
        player.setOnCompletionListener(this.completionListener);
        player.start();
    }

    /**
     * Stops the current play back of a specific URI and removes the reference to it from the media player reference list.
     *
     * @param uri The URI of the media (audio or video) that we're stop playing.
     */
    public void stopPlayback(Uri uri) {
        synchronized (this.playbackEntries) {
            for (ListIterator<PlaybackEntry> eIter = playbackEntries.listIterator(); eIter.hasNext(); ) {
                PlaybackEntry entry = eIter.next();
                if (entry.uri != null && entry.uri.equals(uri)) {
                    if (entry.player.isPlaying())
                        entry.player.stop();
                    eIter.remove();
                    entry.player.release();
                }
            }
        }
    }

    /**
     * Plays a resource packaged by this application.
     *
     * @param afd      The {@link AssetFileDescriptor} to play.
     * @param assetTag A tag can be associated with this asset (so we can stop it playing later).
     */
    public void playAsset(AssetFileDescriptor afd, String assetTag) throws IOException {
        // Get our asset fds for this file and create the media player using that local resource.
        MediaPlayer player = new MediaPlayer();
        // The offset and length are passed because an asset descriptor can point into a larger
        // packaged file. Passing only the descriptor would play from the wrong place.
        try {
            player.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength()
            );
        } catch (IOException | RuntimeException e) {
            player.release();
            throw e;
        }

        // Prepare our new entry and save our new media player reference.
        PlaybackEntry pbEntry = new PlaybackEntry();
        pbEntry.player = player;
        pbEntry.assetName = assetTag;

        synchronized (this.playbackEntries) {
            this.playbackEntries.add(pbEntry);
        }

        player.setOnCompletionListener(this.completionListener);
        // prepare() blocks until the player is ready. start() is only valid after it.
        player.prepare();
        player.start();
    }

    /**
     * Enables debug logging on this application.  The given state is currently ignored.
     *
     * @param state Whether we should enable or disable logging output.
     */
    public void setLoggingEnabled(boolean state) {
        loggingEnabled = true;
    }

    /**
     * Logs a message if logging is enabled.
     */
    public void log(int logLevel, String tag, String message, Throwable t) {
        if (loggingEnabled) {
            Logger.log(logLevel, tag, message, t);
        }
    }

    /**
     * Starts receiving location updates from the geolocation API.
     */
    public void startLocationUpdates(LocationListener listener) {
        if (apiClient != null) {
            stopLocationUpdates();
            apiClient.disconnect();
        }
        this.locationListener = listener;

        // Setup our location request settings.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(300000);
        locationRequest.setFastestInterval(60000);
        locationRequest.setPriority(102);
        // Updates are delivered only after the device moves at least 1000 metres.
        locationRequest.setSmallestDisplacement(1000);

        // Create the api client for receiving location updates from.
        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(WireFragment.getCurrentActivity());

        // Register listeners.
        clientBuilder.addConnectionCallbacks(this);
        clientBuilder.addOnConnectionFailedListener(this);
        clientBuilder.addApi(LocationServices.API);

        // Create and connect the client.
        apiClient = clientBuilder.build();
        // Updates are requested in onConnected(), once this asynchronous connect completes.
        apiClient.connect();
    }

    /**
     * Logs debugging information about a layout event.
     *
     * @param layoutElement The element that was laid out.
     */
    public void logLayoutDebug(Container layoutElement) {
        LayoutDebugUtil.recordLayout(layoutElement);
    }

    /**
     * Registers an activity result handler under the given id.  Null or empty ids and null handlers are ignored.
     *
     * @param id      The unique id of the handler; a handler registered earlier under the same id is replaced.
     * @param handler The handler to be registered.
     */
    public void registerHandler(String id, LaunchIntent handler) {
        // Null or empty ids and null handlers are dropped silently. A repeated id replaces the
        // earlier handler.
        if (id == null || id.isEmpty() || handler == null) {
            return;
        }

        activityHandlers.put(id, handler);
    }

    /**
     * Registers a {@link SubRoutineIntent} plugin under the given name.  Null or empty names and null plugins are ignored.
     *
     * @param name                       The name of the intent
     * @param intentCallbacks The implemented intent to store
     */
    public void registerPlugin(String name, SubRoutineIntent intentCallbacks) {
        if (name == null || name.isEmpty() || intentCallbacks == null) {
            return;
        }

        this.intentCallbacks.put(name, intentCallbacks);
    }

    public LaunchIntent getHandler(String name) {
        if (activityHandlers.containsKey(name)) {
            return activityHandlers.get(name);
        }

        return null;
    }

    public void activate() {
        active = true;
    }

    /**
     * Sends the call for activity results to the right plugin or activity handler.
     *
     * @param requestEvent The name of the plugin to notify.
     * @param requestCode  The request code to be passed.
     * @param resultCode   The result code passed back by the activity.
     * @param data         The response values/location usually passed back by the activity.
     * @return True if the response value was handled properly, false, otherwise.
     */
    public boolean onActivityResult(String requestEvent, int requestCode, int resultCode, Intent data) {
        // Request code 1200 is routed by name to a plugin. Any other code goes to the first
        // handler whose getRequestCode() matches it.
        if (requestCode == 1200) {
            if (intentCallbacks.containsKey(requestEvent)) {
                SubRoutineIntent sri = intentCallbacks.get(requestEvent);
                // sri is non-null here, because registerPlugin() never stores a null plugin.
                sri.onActivityResult(resultCode, data);

                return true;
            }
        } else {
            // HashMap iteration order is unspecified. If two handlers share a request code, which
            // one receives the result is not fixed.
            for (LaunchIntent handler : activityHandlers.values()) {
                if (requestCode == handler.getRequestCode()) {
                    handler.onActivityResult(resultCode, data);
                    return true;
                }
            }
        }
        return false;
    }

    public void applyParams(Map<String, String> dict) {

    }

    /**
     * Our completion listener to respond to media playback events.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Logger2.debug("ApplicationContext", "Media done playing.");

            // The entries are copied first because removing from playbackEntries while iterating
            // it directly would throw ConcurrentModificationException.
            List<PlaybackEntry> pbEntries = new ArrayList<>();
            MediaPlayer.OnCompletionListener cl = null;
            synchronized (ApplicationContext.this.playbackEntries) {
                for (PlaybackEntry pbEntry : ApplicationContext.this.playbackEntries) {
                    pbEntries.add(pbEntry);
                }

                for (PlaybackEntry pbEntry : pbEntries) {
                    // Entries are matched by audio session id rather than by player identity.
                    // Every matching entry is removed, and the listener of the last match is the
                    // one called.
                    if (pbEntry.player.getAudioSessionId() == mediaPlayer.getAudioSessionId()) {
                        cl = pbEntry.listener;
                        ApplicationContext.this.playbackEntries.remove(pbEntry);
                    }
                }
                // The player is released before the caller's listener runs. That listener
                // therefore receives a player that is already released.
                mediaPlayer.release();
            }

            if (cl != null) {
                cl.onCompletion(mediaPlayer);
            }
        }
    };

    /**
     * Wraps any audio/video playback sessions that are currently active in the scene.  This is used when we need to control sound.
     */
    private class PlaybackEntry {
        public MediaPlayer player;
        public String assetName;
        public Uri uri;
        public MediaPlayer.OnCompletionListener listener;
    }
}
