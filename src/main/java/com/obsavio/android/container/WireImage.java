/*
 * Displays one bitmap inside a layout container, loaded from a source path, a full path, a URL, a
 * picked asset or base64 data. Most loaders decode on a worker task, read the cache, or wait for a
 * download handler, then store the bitmap in pendingBitmap and queue this image for layout.
 * applyLayout does the consuming. When needsLoad is set and nothing is pending, it starts a load.
 * On a later pass it measures the pending bitmap, sizes the ImageView with a fill matrix and
 * attaches the bitmap. markForLoad, called on attribute changes, accept and rotation, makes the
 * next pass reload. While suppressed is set, source and full-path loads are skipped.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import app.util.StringUtils;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.WireTask;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.BitmapLoader;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.PathResolver;
import com.obsavio.android.cache.CacheElement;
import com.obsavio.android.cache.CacheManager;
import com.obsavio.android.cache.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Container that shows one bitmap taken from source, fullpath, url, asset or base64 data. A load
 * only stores the result in pendingBitmap and enqueues this image. The next applyLayout sizes the
 * view and attaches the bitmap.
 */
public class WireImage extends Container {
    /**
     * Fallback source that applyLayout uses only when source, url, asset and fullPath are all
     * blank.
     */
    private String altSource;
    /**
     * Path read by loadFromSource. It is also overwritten by fullPath, by the path of a
     * file-scheme URL and by widesource on large screens.
     */
    public String source;
    private String url;
    private String asset;
    private String fullPath;
    /**
     * When true, measureBitmap caps the scaled side at the parent's size, and renderBitmap keeps
     * the loaded bitmap unscaled.
     */
    private boolean contain;
    /**
     * largeWidth, largeHeight, widthAttr and heightAttr are captured by applyLayout just before
     * measureBitmap reads them from these fields.
     */
    private String largeWidth;
    private String largeHeight;
    private String widthAttr;
    private String heightAttr;
    /**
     * Set by markForLoad and cleared once applyLayout has started a load, or by the content-URI
     * path of loadUrl.
     */
    private boolean needsLoad;
    boolean suppressed = false;
    /**
     * Hand-off slot between the loaders and applyLayout. It is set back to null once the bitmap is
     * attached to the ImageView.
     */
    private Bitmap pendingBitmap;
    /**
     * Runs at most once: after the image is built, or at once when loadFromSource finds no source.
     * It is cleared after running.
     */
    private Runnable imageLoadedCallback;
    /**
     * Null until measureBitmap runs. Until then, the width and height setters skip updateMatrix.
     */
    private RectF bitmapBounds;
    ImageView imageView;
    /**
     * Counts layout passes requeued because the parent had no size. It is reset to 0 only after
     * applyLayout starts a load.
     */
    private int retryCount = 0;
    /**
     * The ImageView is created with the current activity rather than the context argument, and
     * becomes this container's first child.
     */
    public WireImage(Context context) {
        super(context);
        imageView = new ImageView(WireFragment.currentActivity);
        addView(imageView);
    }

    /**
     * Needs parentContainer to be non-null. Returns false when the parent has no layout params yet
     * or when either of its dimensions is zero.
     */
    private boolean parentHasSize() {
        // make sure we've done all the layout processing we need.
        if (parentContainer.getLayoutParams() == null) {
            return false;
        }

        return parentContainer.getLayoutParams().height != 0
                && parentContainer.getLayoutParams().width != 0;
    }

    /**
     * Does nothing for a blank asset. Otherwise it decodes on a worker task and queues a layout
     * pass when the task reports its result.
     */
    private void loadFromAsset() {
        if (asset != null && asset.trim() != null && !asset.trim().isEmpty()) {
            new WireTask<Void, Void, Void>() {
                @Override
                public Void doWork(Void... o) {
                    // The loader target is the current layout size converted from px to dp.
                    BitmapLoader loader = new BitmapLoader(
                            DeviceMatcher.pxToDp(getLayoutParams().width),
                            DeviceMatcher.pxToDp(getLayoutParams().height));
                    loader.loadFile(asset);

                    setPendingBitmap(loader.getAligned(new BitmapLoader.Alignment(2)));
                    return null;
                }

                @Override
                public void onTaskResult(Void bmp) {
                    queueBuild();
                }
            }.execThreaded();
        }
    }

    /**
     * A non-blank source is decoded on a worker task through loadBitmap, which also scales it. A
     * null result is logged and still stored. The following pass then finds no pending bitmap and,
     * with needsLoad already cleared, keeps the previous drawable.
     */
    private void loadFromSource() {
        if (source != null && source.trim() != null && !source.trim().isEmpty()) {
            new WireTask<Void, Void, Void>() {
                @Override
                public Void doWork(Void... o) {
                    Bitmap bmp = loadBitmap(source);

                    if (bmp == null) {
                        Logger2.error("Image", "Couldn't decode bitmap: %s", source);
                    }

                    setPendingBitmap(bmp);
                    return null;
                }

                @Override
                public void onTaskResult(Void bmp) {
                    queueBuild();
                }
            }.execThreaded(new Void[]{null});
        } else {
            // With nothing to load, the image-loaded callback fires now instead of after a build.
            // It is then cleared so it cannot fire again.
            if (imageLoadedCallback != null) {
                imageLoadedCallback.run();
            }

            imageLoadedCallback = null;
        }
    }
    /**
     * Marks the image both for reloading and as unbuilt, so the next applyLayout takes the loading
     * branch.
     */
    private void markForLoad() {
        needsLoad = true;
        setLayoutBuilt(false);
    }

    /**
     * Receives progress from an authenticated download. what 2 carries the downloaded file path in
     * obj, 1 carries an exception, and 0 only logs. The weak reference lets the image be collected
     * while a download is still running.
     */
    static class AuthHandler extends Handler {
        private final String url;
        private final WeakReference<WireImage> imageRef;

        public AuthHandler(String url, WireImage wireImage) {
            this.url = url;
            imageRef = new WeakReference<WireImage>(wireImage);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    WireImage image = imageRef.get();

                    if (image != null) {
                        Bitmap drawable;
                        String path = (String) msg.obj;

                        if (path != null) {
                            // Decodes the file at full size with BitmapFactory, with none of the
                            // scaling loadBitmap applies. The result is stored and onload runs
                            // even if decoding returned null.
                            drawable = BitmapFactory.decodeFile(path);
                            image.setPendingBitmap(drawable);
                            image.runOnLoadAction();
                            Logger2.verbose("Image", "Image " + image.getName() + " setting autbenticated downloaded drawable: " + url);
                            image.queueBuild();
                        }
                    }
                    break;

                case 1:
                    Exception e = (Exception) msg.obj;

                    Logger2.debug("Image", e, "Error handling authenticated image: %s.",
                            e.getMessage()); //$NON-NLS-1$
                    break;

                case 0:
                    Logger2.debug("Image", "Downloading image: " + url);
                    break;
            }
        }
    }

    /**
     * Used for plain cached downloads. On what 2 the bitmap is re-read from the cache through
     * loadBitmap, so it gets the same sizing as a local source.
     */
    static class ImageHandler extends Handler {
        private final String url;
        // Weak reference so the handler does not keep the image alive.
        private final WeakReference<WireImage> imageRef;

        /**
         * Constructor with specified URL and image.
         *
         * @param url The URL
         * @param image the image to update when the download completes
         */
        public ImageHandler(String url, WireImage image) {
            this.url = url;
            imageRef = new WeakReference<WireImage>(image);
        }

        /**
         * Retrieves the downloaded drawable from the cache, sets it and runs
         * the onload action if any.
         *
         * @see Handler#handleMessage(Message message)
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    WireImage image = imageRef.get();

                    if (image != null) {
                        Bitmap drawable;
                        drawable = image.loadBitmap(CacheManager.getInstance().getBitmapString(url));

                        // A failed decode leaves pendingBitmap unchanged, and the onload action
                        // does not run.
                        if (drawable != null) {
                            image.setPendingBitmap(drawable);
                            image.runOnLoadAction();
                            Logger2.verbose("Image", "Image " + image.getName() + " setting downloaded drawable: " + url);
                            image.queueBuild();
                        }
                    }
                    break;

                case 1:
                    Exception e = (Exception) msg.obj;

                    Logger2.debug("Image", e, "Error handling image: %s.",
                            e.getMessage()); //$NON-NLS-1$
                    break;

                case 0:
                    Logger2.debug("Image", "Downloading image: " + url); //$NON-NLS-1$
                    break;
            }
        }
    }

    /**
     * Any exception from the onload action is logged and swallowed, so the download handlers and
     * loadUrl carry on and still queue the layout pass.
     */
    void runOnLoadAction() {
        String onload = getAttributeManager().getString("onload", this);

        try {
            if (onload != null && !onload.isEmpty()) {
                getRootView().getActionManager().runAction(onload, this, getVariables());
            }
        } catch (Exception e) {
            Logger2.error("Image", "Error running 'onload' action (" + onload + "): "
                    + e.getMessage(), e);
        }
    }

    public boolean isContain() {
        return contain;
    }

    /**
     * Asks the shared layout queue for another pass over this image. The worker task results, the
     * handlers and accept all call it after changing pendingBitmap or the sources.
     */
    synchronized void queueBuild() {
        ApplicationContext.getInstance().getWire().queueLayout(this);
    }
    /**
     * Also writes "no" to the suppress attribute, so a later applyAttributes reads the flag back
     * as cleared. It does not queue a layout pass itself.
     */
    public void unsuppress() {
        suppressed = false;
        getAttributeManager().setAttribute("suppress", "no");
    }
    /**
     * Picks the target size in this order: layout params, then the width or height attribute, then
     * the parent's size when both are still zero. Example: layout width 0, width "50%", parent
     * width 400 px gives 200. With no height, renderBitmap then takes its width-only branch.
     */
    Bitmap scaleBitmap(Bitmap bitmap) {
        int scaledWidth = 0;
        int scaledHeight = 0;

        if (getLayoutParams().width != 0) {
            scaledWidth = getLayoutParams().width;
        } else if (getAttributeManager().hasAttribute("width") || DeviceMatcher.isLargeScreen() && getAttributeManager().hasAttribute("lwidth")) {
            String newSize = getAttributeManager().getString("width", this);
            scaledWidth = parseWidth(newSize);
        }

        if (getLayoutParams().height != 0) {
            scaledHeight = getLayoutParams().height;
        } else if (getAttributeManager().hasAttribute("height") || DeviceMatcher.isLargeScreen() && getAttributeManager().hasAttribute("lheight")) {
            String newSize = getAttributeManager().getString("height", this);
            scaledHeight = parseHeight(newSize);
        }

        // The parent's size is used only when neither dimension was found, so one known side is
        // never paired with the parent's other side.
        if (scaledHeight == 0 && scaledWidth == 0 && getParentContainer() != null && getParentContainer().getLayoutParams() != null) {
            scaledWidth = getParentContainer().getLayoutParams().width;
            scaledHeight = getParentContainer().getLayoutParams().height;
        }

        BitmapLoader loader = new BitmapLoader(scaledWidth, scaledHeight);
        loader.setBitmap(bitmap);

        return renderBitmap(scaledWidth, scaledHeight, loader);
    }

    @Override
    public String getAttributeValue(String attribute) {
        String value = super.getAttributeValue(attribute);

        if (value != null) {
            return value;
        } else {
            return super.getAttributeValue(attribute);
        }
    }

    /**
     * Registers the two snapshot properties, reads the source attributes into fields, and finally
     * marks the image for a reload.
     */
    @Override
    public void applyAttributes() {
        super.applyAttributes();

        // Returns "" when there is no ImageView or no drawing cache. The cache is copied before it
        // is switched off, so the encoded PNG comes from the copy. NO_WRAP keeps the base64 text
        // on a single line.
        propertyManager.addProperty(new StringProperty("base64png", Property.Access.ReadOnly) {
            @Override
            public String getValue() {
                if (imageView == null) {
                    return "";
                }

                imageView.setDrawingCacheEnabled(true);
                imageView.buildDrawingCache(true);
                android.graphics.Bitmap cached = imageView.getDrawingCache();
                if (cached == null) {
                    imageView.setDrawingCacheEnabled(false);
                    return "";
                }
                android.graphics.Bitmap savedImage = android.graphics.Bitmap.createBitmap(cached);
                imageView.setDrawingCacheEnabled(false);
                ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
                savedImage.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, streamOut);
                return Base64.encodeToString(streamOut.toByteArray(), Base64.NO_WRAP);
            }
        });
        // Same snapshot as base64png but encoded as JPEG, which has no alpha channel, so
        // transparent areas are not kept.
        propertyManager.addProperty(new StringProperty("base64jpg", Property.Access.ReadOnly) {
            @Override
            public String getValue() {
                if (imageView == null) {
                    return "";
                }

                imageView.setDrawingCacheEnabled(true);
                imageView.buildDrawingCache(true);
                android.graphics.Bitmap cached = imageView.getDrawingCache();
                if (cached == null) {
                    imageView.setDrawingCacheEnabled(false);
                    return "";
                }
                android.graphics.Bitmap savedImage = android.graphics.Bitmap.createBitmap(cached);
                imageView.setDrawingCacheEnabled(false);
                ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
                savedImage.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, streamOut);
                return Base64.encodeToString(streamOut.toByteArray(), Base64.NO_WRAP);
            }
        });

        altSource = getAttributeManager().getString("altsource", this);

        source = getAttributeManager().getString("source", this);
        url = getAttributeManager().getString("url", this);
        fullPath = getAttributeManager().getString("fullpath", this);

        // Routed through accept so the value is normalised the same way as an incoming asset. That
        // also marks a reload and queues a build.
        if (getAttributeManager().getString("asset", this) != null)
            accept("asset", getAttributeManager().getString("asset", this));

        contain = getAttributeManager().getBoolean("contain", this);

        // Reads back the flag that unload stores as an attribute, so a refreshed image stays
        // suppressed.
        suppressed = getAttributeManager().getBoolean("suppress", this);

        markForLoad();
    }

    public String getAlt() {
        return altSource;
    }

    public String getFullpath() {
        return fullPath;
    }

    public ImageView getImageView() {
        return imageView;
    }

    String getSource() {
        return source;
    }

    String getUrl() {
        return url;
    }

    /**
     * Returns the smaller of the two box-to-bitmap ratios, so the bitmap fits inside the
     * ImageView's layout box with its aspect ratio kept. Example: box 300x200 and bitmap 600x200
     * give 0.5 and 1.0, so 0.5, and the result is 300x100. A null bitmap gives 1.
     */
    private float computeScale(Bitmap bmp) {
        if (bmp == null) {
            return 1.0f;
        }

        float outerWidth = imageView.getLayoutParams().width;
        float innerWidth = bmp.getWidth();
        float scaledWidth = outerWidth / innerWidth;
        float outerHeight = imageView.getLayoutParams().height;
        float innerHeight = bmp.getHeight();
        float scaledHeight = outerHeight / innerHeight;

        // Use the smaller of the two scale factors
        return scaledHeight < scaledWidth ? scaledHeight : scaledWidth;
    }

    /**
     * Accepts "N%" of the parent (or of the root view when there is no parent container), "Npx" or
     * a bare number, both converted from dp to px. A blank value gives the parent's fill height,
     * or 0. A non-numeric value throws a RuntimeException naming the node.
     */
    private int parseHeight(String height) {
        if (height != null && !height.trim().isEmpty()) {
            // indexOf > 0 needs at least one character before the '%'. The substring drops the
            // last character, so the '%' must come last.
            if (height.indexOf('%') > 0) {
                double percent = Double.valueOf(height.substring(0, height.length() - 1));
                ViewGroup parent;

                if (getParentContainer() == null) {
                    parent = getRootView();
                } else {
                    parent = getParentContainer();
                }

                if (parent.getLayoutParams() == null) {
                    Logger2.error("Image", "Couldn't get parent container's layout params for percentage height: %s", getPath());
                    return 0;
                }

                double factor = (float) percent / 100.0;
                // Example: "25%" with a parent height of 800 px gives 200. If the parent height is
                // 0, the same factor is applied to this image's own layout height instead.
                int parentHeight = (int) (parent.getLayoutParams().height * factor);

                // Fall back to our own height when the parent has none
                return parentHeight == 0 ? (int) (factor * getLayoutParams().height) : parentHeight;
            }

            // The remaining number goes through the same dp-to-px conversion as a bare number.
            if (height.indexOf("px") > 0) {
                height = height.substring(0, height.length() - 2);
            }

            // Must be a scalar
            try {
                // Adding 0.5 before truncating rounds non-negative values to the nearest integer.
                // For example, "12.6" becomes 13.1 and then 13 dp.
                float heightVal = Float.parseFloat(height) + 0.5f;

                return DeviceMatcher.dpToPx((int) heightVal);
            } catch (NumberFormatException e) {
                throw new RuntimeException(String.format("Invalid height string `%s` for image `%s`: %s.", height,
                        getWireNode(), e.getMessage()));
            }
        }

        // Return the fill height
        if (getParentContainer() != null && getParentContainer().getLayoutParams() != null) {
            return DeviceMatcher.dpToPx(getParentContainer().getLayoutParams().height);
        } else {
            return 0;
        }
    }

    /**
     * Same formats as parseHeight, except there is no root-view fallback for percentages. Without
     * parent layout params it logs and returns 0.
     */
    private int parseWidth(String width) {
        if (width != null && !width.trim().isEmpty()) {
            if (width.indexOf('%') > 0) {
                double percent = Double.valueOf(width.substring(0, width.length() - 1));

                if (getParentContainer() != null && getParentContainer().getLayoutParams() != null) {
                    double factor = (float) percent / 100.0;
                    int newWidth = (int) (getParentContainer().getLayoutParams().width * factor);

                    if (newWidth != 0) {
                        return newWidth;
                    } else {
                        return (int) (factor * getLayoutParams().width);
                    }
                } else {
                    Logger2.error("Image", "Couldn't get parent container's layout params for percentage width: %s", getPath());
                    return 0;
                }
            }

            if (width.indexOf("px") > 0) {
                width = width.substring(0, width.length() - 2);
            }

            // Must be a scalar
            try {
                float widthVal = Float.parseFloat(width) + 0.5f;

                return DeviceMatcher.dpToPx((int) widthVal);
            } catch (NumberFormatException e) {
                throw new RuntimeException(String.format("Invalid width string `%s` for image `%s`: %s.", width,
                        getWireNode(), e.getMessage()));
            }
        }

        // Return the fill width
        if (getParentContainer() != null && getParentContainer().getLayoutParams() != null) {
            return DeviceMatcher.dpToPx(getParentContainer().getLayoutParams().width);
        } else {
            return 0;
        }
    }

    private boolean isUrl(String asset) {
        if (StringUtils.isEmpty(asset)) {
            return false;
        }

        if (asset.startsWith("file:///") || asset.startsWith("content://")) {
            return true;
        }

        return false;
    }

    /**
     * Dispatches on the URI scheme. A file URL becomes source for a worker load. A content URI is
     * decoded and scaled synchronously on the calling thread. Anything else goes through the cache
     * or a download, provided the url field is non-empty.
     */
    private void loadUrl(String url) {
        ImageHandler imageHandler = new ImageHandler(url, this);

        if (url == null || url.trim().isEmpty()) {
            return;
        }

        // applyLayout zeroes the layout params before loading, so on that path this loader starts
        // with a 0x0 target.
        BitmapLoader loader = new BitmapLoader(getLayoutParams().width, getLayoutParams().height);
        Uri uri = Uri.parse(url);

        if (uri != null && "file".equalsIgnoreCase(uri.getScheme())) {
            source = uri.getPath();
            loadFromSource();
        } else if (uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
            loader.loadUri(uri);

            Bitmap bitmap = scaleBitmap(loader.getBitmap());

            setPendingBitmap(bitmap);
            needsLoad = false;
            queueBuild();
        } else if (this.url != null && this.url.length() > 0) {
            CacheManager cache = ((WireFragment) WireFragment.getInstance()).getEngine();

            try {
                String rawTimeout = ApplicationContext.getInstance().getProperty("urlcacheduration");
                // urlcacheduration is in seconds and is converted to milliseconds; if it is absent
                // the timeout is 0. Example: "60" gives 60000. A non-integer value throws here and
                // ends in the catch below.
                int cacheTimeout = rawTimeout == null ? 0 : Integer.valueOf(rawTimeout) * 1000;

                if (cache.isCached(url)) {

                    boolean downloading = false;
                    // An expired entry is fetched again, and ImageHandler stores the new bitmap
                    // when the download completes.
                    if (new CacheElement(url, cacheTimeout).isExpired()) {
                        HttpConnection conn = new HttpConnection(imageHandler);
                        conn.getStream(url, cacheTimeout);
                        downloading = true;
                    } else {
                        // While suppressed, a cached entry is not decoded and pendingBitmap is
                        // left as it was.
                        if (!suppressed) {
                            loader.loadFile(cache.getBitmapString(url));
                            Bitmap bitmap = loader.getBitmap();
                            setPendingBitmap(bitmap);

                            // A cache entry that no longer decodes is purged and downloaded again.
                            if (bitmap == null) {
                                cache.purge(url);
                                HttpConnection conn = new HttpConnection(imageHandler);
                                conn.getStream(url, cacheTimeout);
                                downloading = true;
                            }
                        }
                    }

                    // For a cached url decoded here the onload action runs now; a started
                    // download runs it from ImageHandler.
                    if (!downloading) {
                        runOnLoadAction();
                    }
                    // The pass is queued even while a download is running. Until the handler
                    // delivers the bitmap, that pass finds no pending bitmap.
                    queueBuild();
                } else {
                    // Uncached URLs with an authenticate attribute are downloaded through the
                    // named data source into a cache file, and AuthHandler delivers the result.
                    if (getAttributeManager().hasAttribute("authenticate")) {
                        String authentication = getAttributeManager().getString("authenticate", this);

                        loadAuthenticated(url, loader, authentication);
                    } else {
                        HttpConnection conn = new HttpConnection(imageHandler);
                        conn.getStream(url, cacheTimeout);
                    }
                }
            } catch (Exception e) {
                Logger2.error("Image", e, "Image load failed: %s.", e.getMessage());
                // Rewrites the url attribute from the field and removes the source and asset
                // attributes. It does not mark a reload.
                setUrl(this.url);
            }
        }
    }

    @Override
    public void unload() {
        super.unload();

        if (!suppressed) {
            removeView(imageView);
            imageView = null;
            imageView = new ImageView(WireFragment.currentActivity);
            addView(imageView);

            if (url != null) {
                CacheManager.getInstance().evict(url);
            } else if (source != null) {
                PathResolver resolver = new PathResolver();
                // Eviction uses the path resolved against the root view when there is one,
                // otherwise the raw source string.
                String relative = resolver.resolve(source, getRootView());

                if (relative == null) {
                    CacheManager.getInstance().evict(source);
                } else {
                    CacheManager.getInstance().evict(relative);
                }
            }

            // After a refresh the image stays suppressed, so applyLayout will not reload from
            // source or fullpath. Loading resumes only when loadAttributes or unsuppress clears
            // the flag.
            suppressed = true;
            // Stored as an attribute so that applyAttributes reads the suppression back.
            getAttributeManager().setAttribute("suppress", "yes");
            markForLoad();
            setLayoutBuilt(false);
        }
    }

    @Override
    public void applyLayout() {
        super.applyLayout();

        // Re-read on every pass, so on large screens widesource replaces any source that was set
        // earlier.
        if (DeviceMatcher.isLargeScreen() && getAttributeManager().hasAttribute("widesource")) {
            source = getAttributeManager().getString("widesource", this);
        }

        // Needs a parent container. When the parent draws border corners, its border and radius
        // are copied instead of this image's own attributes.
        if (getParentContainer().borderCorner) {
            setHasBorderCornerDrawable(true);
            setBorderColor(getParentContainer().getBorderColor());
            setCornerRadius(getParentContainer().getCornerRadius());
            setBorderWidth(getParentContainer().getBorderWidth());
        } else {
            if (hasAttribute("bordercolor")) {
                setBorderColor(parseColor(getAttribute("bordercolor"), 0));
            }

            if (hasAttribute("cornerradius")) {
                // The dp value is truncated before conversion. For example, "3.7" becomes
                // dpToPx(3).
                setCornerRadius(DeviceMatcher.dpToPx((int) Float.parseFloat(getAttribute("cornerradius"))));
            }

            if (hasAttribute("borderwidth")) {
                setBorderWidth(DeviceMatcher.dpToPx((int) Float.parseFloat(getAttribute("borderwidth"))));
            }
        }

        // assetthumb is used only when no url is set, and it is then loaded as a URL.
        if ((url == null || url.isEmpty()) && hasAttribute("assetthumb")) {
            url = getAttribute("assetthumb");
        }

        if (pendingBitmap != null || !needsLoad) {
            if (pendingBitmap != null) {
                if (!suppressed) {
                    // While the parent has no size, the pass is requeued with retryCount at 0 to
                    // 3, which is four retries. After that the bitmap is attached anyway.
                    if (!parentHasSize() && retryCount <= 3) {
                        retryCount++;
                        ApplicationContext.getInstance().getWire().queueLayout(this);
                        return;
                    }

                    // Some containers have attributes we use to optimize...
                    heightAttr = getAttributeManager().getString("height", this);
                    // Cached in fields because measureBitmap reads these fields, not the
                    // attributes.
                    widthAttr = getAttributeManager().getString("width", this);

                    largeHeight = getAttributeManager().getString("lheight", this);
                    largeWidth = getAttributeManager().getString("lwidth", this);

                    // Also records bitmapBounds and applies a fill matrix sized to the result.
                    Point size = measureBitmap(pendingBitmap);

                    // The base setters skip this class's overrides. The ImageView params are then
                    // set directly on the next line.
                    super.setHeightInPixels(size.y);
                    super.setWidthInPixels(size.x);
                    imageView.setLayoutParams(new WireLayout.LayoutParams(size.x, size.y));

                    // removeAllViews drops the ImageView, any earlier card and the child
                    // containers. The image is then wrapped in a transparent, flat CardView that
                    // clips the corners. FIT_XY replaces the matrix scale type set by
                    // measureBitmap, so the bitmap is stretched to the card.
                    if (getCornerRadius() > 0) {
                        removeAllViews();

                        CardView card = new CardView(WireFragment.currentActivity);

                        card.setRadius(getCornerRadius());
                        card.setCardElevation(0.0f);
                        card.setCardBackgroundColor(Color.TRANSPARENT);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        // A view can have only one parent, so it is detached before being added to
                        // the card.
                        if (imageView.getParent() != null) {
                            ((ViewGroup) imageView.getParent()).removeView(imageView);
                        }
                        card.addView(imageView);
                        card.setLayoutParams(new WireLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        addView(card);
                    }

                    imageView.setAdjustViewBounds(false);
                    imageView.setImageBitmap(pendingBitmap);

                    // Cleared so that later passes reuse the attached drawable instead of
                    // attaching again.
                    pendingBitmap = null;

                    // Re-adding each child container puts it after the image, which also restores
                    // any child removed by removeAllViews. Each child then gets its own layout
                    // pass.
                    for (Container child : children) {
                        removeView(child);
                        addView(child);
                        ApplicationContext.getInstance().getWire().queueLayout(child);
                    }
                }

                // The built flag is set even when suppression skipped the attach.
                Logger2.info("Image", "Image %s is built.", getPath());
                setLayoutBuilt(true);

                if (imageLoadedCallback != null) {
                    imageLoadedCallback.run();
                    imageLoadedCallback = null;
                }
            } else {
                // With nothing pending and no load needed, the size is taken from the current
                // drawable. Without a drawable the image stays unbuilt.
                if (imageView.getDrawable() != null && imageView.getLayoutParams() != null) {
                    setHeightInPixels(imageView.getLayoutParams().height);
                    setWidthInPixels(imageView.getLayoutParams().width);
                    setLayoutBuilt(true);
                }
            }
        } else {
            // The size is zeroed before loading so that scaleBitmap and loadBitmap read the width
            // and height attributes again instead of reusing the previous layout size.
            setLayoutParams(new WireLayout.LayoutParams(0, 0));

            // A blank altSource sets source to null, and loadFromSource then runs the image-loaded
            // callback instead of loading.
            if ((source == null || source.trim().isEmpty()) && (url == null || url.trim().isEmpty())
                    && (asset == null || asset.trim().isEmpty())
                    && (fullPath == null || fullPath.trim().isEmpty())) {
                // Nothing else to load, so fall back to the alternative source
                source = StringUtils.isEmpty(altSource) ? null : altSource;

                if (!suppressed) {
                    loadFromSource();
                }
            } else {
                try {
                    // The priority is source, then fullPath, then url, then asset. fullPath is
                    // copied into source, so later passes load it as a source.
                    if (source != null) {
                        if (!suppressed) {
                            loadFromSource();
                        }
                    } else if (fullPath != null) {
                        source = fullPath;

                        if (!suppressed) {
                            loadFromSource();
                        }
                    } else if (url != null) {
                        // Fetch image from URL
                        loadUrl(url);
                    } else if (asset != null) {
                        loadFromAsset();
                    }

                    // Cleared even when suppression skipped the load. The next pass then takes the
                    // reuse branch.
                    needsLoad = false;
                } catch (RejectedExecutionException e) {
                    Logger2.warn("Image", "Overran the task queue - resubmitting for later.");
                    ApplicationContext.getInstance().getWire().queueLayout(this);
                    return;
                }
            }

            retryCount = 0;
        }
    }

    /**
     * Uses the cache and full-size sampling.
     */
    Bitmap loadBitmap(String url) {
        return loadBitmap(url, BitmapLoader.CacheMode.USE_CACHE, BitmapLoader.SampleMode.SAMPLE_FULLSIZE);
    }

    @Override
    public void onDeviceRotate() {
        markForLoad();
        super.onDeviceRotate();
    }

    public void setAlt(String altSource) {
        this.altSource = altSource;
    }

    /**
     * Makes the asset the only source by removing the source and url attributes and clearing their
     * fields. fullPath is not touched.
     */
    void setAsset(String value) {
        getAttributeManager().setAttribute("asset", value);
        getAttributeManager().getAttributes().remove("source");
        getAttributeManager().getAttributes().remove("url");

        this.asset = value;
        source = null;
        url = null;
    }

    /**
     * Decodes synchronously and fits the bitmap into the ImageView's current box. Example: box
     * 200x200 and bitmap 400x100 give a scale of 0.5, so the result is 200x50. Invalid data is
     * only logged, and pendingBitmap stays unchanged.
     */
    void setBase64source(String data) {
        byte[] imageData = Base64.decode(data.getBytes(), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

        if (bitmap == null) {
            Logger2.warn("Image", "Invalid bitmap passed.");
            return;
        }

        float scale = computeScale(bitmap);

        imageView.getLayoutParams().width = (int) (bitmap.getWidth() * scale);
        imageView.getLayoutParams().height = (int) (bitmap.getHeight() * scale);

        try {
            // A zero box gives a zero scale, and createScaledBitmap rejects zero dimensions. That
            // exception is caught and logged, and no bitmap is stored.
            pendingBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
        } catch (Exception e) {
            Logger2.debug("Image", e, "Failed to create scaled bitmap from base64 image");
        }
    }

    public void setFullpath(String fullPath) {
        this.fullPath = fullPath;
    }

    @Override
    public void setHeightInPixels(int height) {
        imageView.getLayoutParams().height = height;

        if (bitmapBounds != null) {
            updateMatrix(imageView.getLayoutParams().width, height);
        }

        super.setHeightInPixels(height);
    }

    public void setImageLoaded(Runnable runnable) {
        imageLoadedCallback = runnable;
    }

    /**
     * Stored without queueing a layout pass; callers queue it themselves.
     */
    void setPendingBitmap(Bitmap bitmap) {
        // Only stores the bitmap. It is shown on the next applyLayout.
        pendingBitmap = bitmap;
    }

    /**
     * A null value is ignored. Otherwise the url attribute is removed and the url and asset fields
     * are cleared.
     */
    void setSource(String value) {
        if (value == null) {
            return;
        }

        getAttributeManager().setAttribute("source", value);
        getAttributeManager().getAttributes().remove("url");

        source = value;
        url = null;
        asset = null;
    }

    /**
     * A null value is ignored. Otherwise url becomes the only source, in both the attributes and
     * the fields.
     */
    void setUrl(String url) {
        if (url != null) {
            getAttributeManager().setAttribute("url", url);
            getAttributeManager().getAttributes().remove("source");
            getAttributeManager().getAttributes().remove("asset");

            this.url = url;
            source = null;
            asset = null;
        }
    }

    @Override
    public void setWidthInPixels(int width) {
        imageView.getLayoutParams().width = width;

        if (bitmapBounds != null) {
            updateMatrix(width, imageView.getLayoutParams().height);
        }

        super.setWidthInPixels(width);
    }

    @Override
    public void setSize(String width, String height, String largeWidth, String largeHeight) {
        if (DeviceMatcher.isLargeScreen() && (largeWidth != null || largeHeight != null)) {
            width = largeWidth;
            height = largeHeight;
        }

        applySize(width, height);
    }

    /**
     * Only replaces the reference; the view is not added to this container.
     */
    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * A missing data source throws, and loadUrl catches it. The target file name depends only on
     * the URL's hash code, so the same URL always maps to the same cache file.
     */
    private void loadAuthenticated(String url, BitmapLoader loader, String authentication) throws Exception {
        DataSource datasource = getRootView().findDataSource(authentication);

        if (datasource == null) {
            throw new Exception(String.format("Authentication datasource %s could not be found.", authentication));
        }

        String file = FileUtils.getInstance().getCacheDirectory().getCanonicalPath() + File.separator
                + Integer.toHexString(url.hashCode()) + ".dat"; //$NON-NLS-1$

        datasource.getProvider().downloadAuthenticated(url, file, null, null, new AuthHandler(url, this));
    }

    /**
     * Returns the display size in px from the cached attributes. Example: height 300 px, no width
     * and a 600x400 bitmap give a ratio of 0.75, so 450x300. With contain and a parent width of
     * 400, the size becomes 400x266. With neither attribute, the bitmap's pixel size is treated as
     * dp.
     */
    Point measureBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        Point size = new Point();

        String height = heightAttr;
        String width = widthAttr;

        if (DeviceMatcher.isLargeScreen() && (largeWidth != null || largeHeight != null)) {
            height = largeHeight;
            width = largeWidth;
        }

        // Presence is tested against null only. A blank attribute counts as set, and the parser
        // then returns the parent's fill size.
        boolean hasHeight = height != null;
        boolean hasWidth = width != null;
        int calculatedHeight = parseHeight(height);
        int calculatedWidth = parseWidth(width);

        if (hasHeight && hasWidth) {
            size.x = calculatedWidth;
            size.y = calculatedHeight;
        } else if (hasHeight && !hasWidth) {
            // Use calculated height, scale width proportionally
            double percent = (double) calculatedHeight / (double) bitmap.getHeight();

            size.x = (int) ((double) bitmap.getWidth() * percent); // Scale it

            size.y = calculatedHeight;

            if (contain) {
                if (size.x > getParentWidth()) {
                    size.x = getParentWidth();
                    percent = (double) size.x / (double) bitmap.getWidth();
                    size.y = (int) ((double) bitmap.getHeight() * percent);
                }
            }
        } else if (!hasHeight && hasWidth) {
            size.x = calculatedWidth;

            double percent = (double) calculatedWidth / (double) bitmap.getWidth();

            size.y = (int) ((double) bitmap.getHeight() * percent); // Scale it

            if (contain) {
                if (size.y > getParentHeight()) {
                    size.y = getParentHeight();
                    percent = (double) size.y / (double) bitmap.getHeight();
                    size.x = (int) ((double) bitmap.getWidth() * percent);
                }
            }
        } else {
            // use intrinsic height and width
            size.x = DeviceMatcher.dpToPx(bitmap.getWidth());
            size.y = DeviceMatcher.dpToPx(bitmap.getHeight());
        }

        // The FILL matrix maps the whole bitmap onto the box, so when both sides are given with a
        // different aspect ratio the image is stretched.
        bitmapBounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        updateMatrix(size.x, size.y);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        return size;
    }

    /**
     * Needs bitmapBounds to be set. It edits the view's current matrix and hands it back to the
     * ImageView.
     */
    private void updateMatrix(int width, int height) {
        Matrix matrix = imageView.getImageMatrix();
        RectF rectView = new RectF(0, 0, width, height);

        matrix.setRectToRect(bitmapBounds, rectView, Matrix.ScaleToFit.FILL);

        imageView.setImageMatrix(matrix);
    }

    /**
     * Chooses the output shape. With contain or no target, the bitmap stays as loaded. With both
     * sides, it is scaled. With one side, the other side is the parent's and the valign or align
     * attribute picks the alignment. An empty loader is filled from the source field, not from any
     * URL argument.
     */
    Bitmap renderBitmap(int scaledWidth, int scaledHeight, BitmapLoader loader) {
        Bitmap bitmap;

        if (loader.getBitmap() == null) {
            loader.setBitmap(loader.loadAsset(source));
        }

        if (contain) {
            bitmap = loader.getBitmap();
        } else if (scaledWidth > 0 && scaledHeight > 0) {
            bitmap = loader.getScaledBitmap();
        } else if (scaledWidth > 0) {
            loader.setHeight(getParentHeight());

            if (getAttributeManager().hasAttribute("valign")) {
                String valign = getAttributeManager().getString("valign", this);

                if ("top".equals(valign)) {
                    bitmap = loader.getAligned(new BitmapLoader.Alignment(32));
                } else if ("bottom".equals(valign)) {
                    bitmap = loader.getAligned(new BitmapLoader.Alignment(16));
                } else {
                    bitmap = loader.getAligned(new BitmapLoader.Alignment(48));
                }
            } else {
                bitmap = loader.getAligned(new BitmapLoader.Alignment(48));
            }
        } else if (scaledHeight > 0) {
            loader.setWidth(getParentWidth());

            if (getAttributeManager().hasAttribute("align")) {
                String align = getAttributeManager().getString("align", this);

                if ("right".equals(align)) {
                    bitmap = loader.getAligned(new BitmapLoader.Alignment(1));
                } else if ("center".equals(align)) {
                    bitmap = loader.getAligned(new BitmapLoader.Alignment(3));
                } else {
                    bitmap = loader.getAligned(new BitmapLoader.Alignment(2));
                }
            } else {
                bitmap = loader.getAligned(new BitmapLoader.Alignment(2));
            }
        } else {
            bitmap = loader.getBitmap();
        }

        // Fall back to decoding the source stream directly
        if (bitmap == null) {
            // Last resort when the loader produced nothing. The stream is closed in finally even
            // if decoding throws.
            java.io.InputStream in = FileUtils.getInstance().openStream(source, getRootView());
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (java.io.IOException e) {
                        Logger2.debug("Image", e, "Failed to close image stream");
                    }
                }
            }
        }

        if (bitmap == null) {
            return null;
        } else {
            Logger2.verbose("Image", "Bitmap is %dx%d for %s.", bitmap.getWidth(), bitmap.getHeight(), getPath());

            return bitmap;
        }
    }

    /**
     * Measures the target the way scaleBitmap does, then loads. A path resolved against the root
     * view, or an existing file, is read uncached. Anything else is read as an asset with the
     * given cache mode.
     */
    Bitmap loadBitmap(String url, BitmapLoader.CacheMode cacheMode, BitmapLoader.SampleMode sampleMode) {
        int scaledHeight = 0;
        int scaledWidth;

        // Unlike scaleBitmap, a non-zero layout width leaves scaledWidth at 0 here.
        // getParentContainer must not be null below.
        if (getLayoutParams().width != 0 || !getAttributeManager().hasAttribute("width")
                && (!DeviceMatcher.isLargeScreen() || !getAttributeManager().hasAttribute("lwidth"))) {
            scaledWidth = 0;
        } else {
            String newSize = getAttributeManager().getString("width", this);
            scaledWidth = parseWidth(newSize);
        }

        if (getLayoutParams().height == 0 && (getAttributeManager().hasAttribute("height")
                || DeviceMatcher.isLargeScreen() && getAttributeManager().hasAttribute("lheight"))) {
            String newSize = getAttributeManager().getString("height", this);
            scaledHeight = parseHeight(newSize);
        }

        int loaderWidth;
        int loaderHeight;

        // Assume the parent's size for loading when no size is known
        if (scaledHeight == 0 && scaledWidth == 0 && getParentContainer().getLayoutParams() != null) {
            loaderWidth = getParentContainer().getLayoutParams().width;
            loaderHeight = getParentContainer().getLayoutParams().height;
        } else {
            loaderWidth = scaledWidth;
            loaderHeight = scaledHeight;
        }

        // The loader may get the parent's size, while renderBitmap gets the attribute sizes.
        // Example: with no width or height attributes both are 0, so the loader decodes at the
        // parent's size and renderBitmap returns the bitmap unchanged.
        BitmapLoader loader = new BitmapLoader(loaderWidth, loaderHeight);
        String relative = new PathResolver().resolve(url, getRootView());

        if (relative == null) {
            File file = new File(url);

            if (file.exists()) {
                loader.loadFileCached(url, BitmapLoader.CacheMode.DO_NOT_CACHE, sampleMode);
            } else {
                loader.loadAssetCached(url, cacheMode, sampleMode);
            }
        } else {
            loader.loadFileCached(relative, BitmapLoader.CacheMode.DO_NOT_CACHE, sampleMode);
        }

        return renderBitmap(scaledWidth, scaledHeight, loader);
    }

    @Override
    public void applyAttributes(Map<String, String> values) throws java.io.IOException {
        if (values.containsKey("url")) {
            String value = values.get("url");

            if (value.isEmpty()) {
                // An empty url re-applies the current url, so the image reloads from the same
                // address.
                setUrl(url);
            } else {
                setUrl(value);
            }

            markForLoad();
            return;
        }

        if (values.containsKey("source")) {
            String value = values.get("source");

            if (value.isEmpty()) {
                Logger2.warn("Image", "Empty source attribute passed in to <load>.");
                return;
            }

            setSource(value);
            markForLoad();
            return;
        }

        if (values.containsKey("asset")) {
            String value = values.get("asset");

            if (value.isEmpty()) {
                Logger2.warn("Image", "Empty asset attribute passed in to <load>.");
                return;
            }

            // Unlike accept, a relative value is always placed under the public Pictures
            // directory, even if it looks like a file or content URL.
            if (value.startsWith("/")) {
                setAsset(value);
            } else {
                setAsset(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + value);
            }

            markForLoad();
            return;
        }

        if (values.containsKey("onload")) {
            String value = values.get("onload");

            if (value.isEmpty()) {
                Logger2.warn("Image", "Empty onload attribute passed in to <load>.");
                return;
            }

            // Changes only the action; no reload is marked.
            getAttributeManager().setAttribute("onload", value);
            return;
        }

        // With none of the keys above, a suppressed image is unsuppressed and reloaded. An
        // unsuppressed image is left unchanged.
        if (suppressed) {
            suppressed = false;
            getAttributeManager().getAttributes().put("suppress", "no");
            markForLoad();
        }
    }

    @Override
    public void accept(String tag, String data) {
        // Every tag marks a reload, including onload and tags passed on to the base class. Tag
        // names are matched case-insensitively.
        markForLoad();

        if (tag.equalsIgnoreCase("URL")) {
            setUrl(data);
            setLayoutBuilt(false);
            queueBuild();
        } else if (tag.equalsIgnoreCase("base64source")) {
            // The decoded bitmap lands straight in pendingBitmap. Because a bitmap is pending, the
            // next applyLayout attaches it instead of loading from a source.
            setBase64source(data);
            setLayoutBuilt(false);
            queueBuild();
        } else if (tag.equalsIgnoreCase("source")) {
            setSource(data);
            setLayoutBuilt(false);
            queueBuild();
        } else if (tag.equalsIgnoreCase("asset")) {
            // An absolute path stays an asset, a file or content URL becomes the url, and any
            // other value is placed under the public Pictures directory.
            if (data.startsWith("/")) {
                setAsset(data);
            } else if (isUrl(data)) {
                setUrl(data);
            } else {
                setAsset(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + data);
            }

            setLayoutBuilt(false);
            queueBuild();
        } else if (tag.equalsIgnoreCase("onload")) {
            getAttributeManager().setAttribute("onload", data);
        } else {
            super.accept(tag, data);
        }
    }
}
