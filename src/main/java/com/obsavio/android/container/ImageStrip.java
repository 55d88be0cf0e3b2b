/*
 * Plays a frame-by-frame animation built from numbered image files named prefix, frame number and
 * file type. LoadTask reads frames on a background thread upward from the "start" number until a
 * file is missing, storing bitmaps in frames and recording lastFrame; on completion it marks the
 * strip loaded, runs onload, and either plays it or shows a still frame. playAnimation turns the
 * buffered frames into an AnimationDrawable set as the image view's background and can wait in the
 * background to run onfinish or to unload. UnloadTask waits for the animation to end, shows a
 * placeholder frame and drops the buffer. The loaded and loading flags, changed from task threads,
 * gate these steps through synchronized accessors.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.WireTask;
import com.obsavio.android.properties.ActionProperty;
import com.obsavio.android.properties.BooleanProperty;
import com.obsavio.android.properties.IntegerProperty;
import com.obsavio.android.properties.ListValidatedProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;
import com.obsavio.android.util.BitmapLoader.CacheMode;
import com.obsavio.android.util.BitmapLoader.SampleMode;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.Timers;

import java.util.Locale;
import java.util.Map;

/**
 * An animated image using a set of sequential images.
 */
public class ImageStrip extends WireImage {

  /**
   * Bitmaps keyed by frame number; load and unload replace the whole array rather than clearing
   * it.
   */
  private SparseArray<Bitmap> frames = new SparseArray<Bitmap>();

  /**
   * Highest frame number found by the last load; 0 before any load and after an unload.
   */
  private int lastFrame;
  /**
   * Frame number used for the still image and for sizing in applyLayout.
   */
  private int currentFrame;
  /**
   * Built anew on each play and also used as the lock in awaitAnimationEnd and buildAnimation.
   */
  private AnimationDrawable animation;

  /**
   * isLoaded() reports loaded, and isLoading() reports loading. Both go through
   * synchronized accessors because tasks change them off the main thread.
   */
  private boolean loaded;
  private boolean loading;

  /**
   * Possible file types.
   */
  protected enum FileType {JPG, PNG}

  public ImageStrip(Context context) {
    super(context);
  }

  @Override public void unload() {
    // Runs in the background, since UnloadTask first waits for any running animation to finish.
    new UnloadTask().execThreaded((Void[]) null);
  }

  /**
   * Blocks the caller, polling every 200 ms, while a load is in progress or the strip is loaded
   * and not yet showing its last added frame; that frame is start when reverse is set. Returns at
   * once when no animation with frames exists.
   */
  void awaitAnimationEnd() {
    if (animation == null || animation.getNumberOfFrames() <= 0) {
      return;
    }

    synchronized (animation) {
      while (isLoading() || (isLoaded() && animation.getCurrent() != animation.getFrame(animation.getNumberOfFrames() - 1))) {
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          // An interrupt is only logged and the wait goes on.
          Logger2.error("ImageStrip", "Interrupted.");
        }
      }
    }

  }

  synchronized boolean isLoaded() {
    return this.loaded;
  }

  synchronized boolean isLoading() {
    return this.loading;
  }

  void buildAnimation() {
    // Without a prefix no animation is built, and callers that use animation afterwards find it
    // unchanged.
    if (TextUtils.isEmpty(getAttributeValue("prefix"))) {
      Logger2.error("ImageStrip", "The <imagestrip> tag requires the `prefix` attribute to be set.");
      return;
    }

    animation = new AnimationDrawable();

    synchronized (animation) {
      // Frame duration in milliseconds by integer division, e.g. 24 fps gives 1000 / 24 = 41 ms.
      int delay = 1000 / propertyManager.getInt("fps");
      int start = propertyManager.getInt("start");
      // Reverse adds frames from lastFrame down to start; otherwise from start up to lastFrame.
      if (propertyManager.getBoolean("reverse")) {
        for (int i = lastFrame; i >= start; i--) {
          addAnimationFrame(i, delay);
        }
      } else {
        for (int i = start; i <= lastFrame; i++) {
          addAnimationFrame(i, delay);
        }
      }

      // The image view is rebuilt, its bitmap cleared so it does not cover the background, and the
      // animation set as the background.
      resetImageView();
      imageView.setImageBitmap(null);
      imageView.setBackgroundDrawable(animation);
    }
  }

  void startLoading() {
    // Skipped when already loaded; LoadTask itself also skips when a load is in progress.
    if (!isLoaded()) {
      new LoadTask().execThreaded((Void[]) null);
    }
  }

  /**
   * Drops all child views and adds a fresh image view that fills this control.
   */
  void resetImageView() {
    removeAllViews();
    imageView = null;

    imageView = new ImageView(WireFragment.getCurrentActivity());
    imageView.setLayoutParams(new WireLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addView(imageView);
  }

  @Override public void applyAttributes() {
    // Setting a new prefix resets currentFrame to start and unloads, so the next load reads the
    // new set of files.
    propertyManager.addProperty(new StringProperty("prefix", Property.Access.ReadWrite, "") {
      @Override public void setValue(String newValue) {
        setPrefix(newValue);
      }

      public void setPrefix(String newValue) {
        super.setValue(newValue);

        currentFrame = propertyManager.getInt("start");
        unload();
      }
    });

    // Frames per second, default 24.
    propertyManager.addProperty(new IntegerProperty("fps", Property.Access.ReadWrite, 24, 1, 30));

    propertyManager.addProperty(new BooleanProperty("playonload", Property.Access.ReadOnly, false));
    propertyManager.addProperty(new BooleanProperty("unloadonplay", Property.Access.ReadOnly, false));
    propertyManager.addProperty(new BooleanProperty("suppress", Property.Access.ReadOnly, false));
    // First frame number, default 1.
    propertyManager.addProperty(new IntegerProperty("start", Property.Access.ReadWrite, 1, 0, 99999));

    // Changing the file type unloads, so frames are reloaded with the new extension.
    propertyManager.addProperty(new ListValidatedProperty<FileType>("filetype", Property.Access.ReadWrite, FileType.PNG,
        FileType.values()) {
      @Override public void setValue(FileType type) {
        super.setValue(type);
        unload();
      }
    });

    propertyManager.addProperty(new BooleanProperty("contain", Property.Access.ReadWrite, false));
    propertyManager.addProperty(new BooleanProperty("reverse", Property.Access.ReadWrite, false));
    propertyManager.addProperty(new ActionProperty("onfinish", Property.Access.ReadOnly, this));
    propertyManager.addProperty(new ActionProperty("onload", Property.Access.ReadOnly, this));

    super.applyAttributes();

    // Set after the inherited attributes are applied so it reflects the configured start frame.
    currentFrame = propertyManager.getInt("start");
    suppressed = false;
  }

  @Override public void applyLayout() {
    super.applyLayout();

    // Layout starts a load only when nothing is loaded or buffered and suppress is off.
    if (!isLoaded() && frames.size() == 0 && !propertyManager.getBoolean("suppress")) {
      startLoading();
    }

    // Read from file at full size on every layout, apart from the frame buffer, to get the size of
    // this control.
    Bitmap current = loadFrame(currentFrame, SampleMode.SAMPLE_FULLSIZE);

    if (current != null) {

      // With suppress set and no loaded strip, the still frame is shown directly as the image.
      if (propertyManager.getBoolean("suppress") && !isLoaded()) {
        imageView.setImageBitmap(current);
        imageView.setBackgroundDrawable(null);
      }

      // The frame's measured size sets both this control's size and the image view's.
      Point size = measureBitmap(current);
      setHeightInPixels(size.y);
      setWidthInPixels(size.x);
      imageView.setLayoutParams(new WireLayout.LayoutParams(size.x, size.y));
      imageView.setAdjustViewBounds(false);
    }
  }

  @Override public void onDeviceRotate() {
    // After rebuilding the view, a loaded strip shows from the buffer the frame play order starts
    // with, lastFrame when reverse is set and start otherwise; an unloaded strip reads
    // currentFrame from file.
    resetImageView();

    if (isLoaded()) {
      int start = propertyManager.getInt("start");
      Bitmap b;
      if (propertyManager.getBoolean("reverse")) {
        b = this.frames.get(lastFrame);
      } else {
        b = this.frames.get(start);
      }
      setPendingBitmap(b);
    } else {
      setPendingBitmap(loadFrame(currentFrame, SampleMode.SAMPLE_FULLSIZE));
    }

    super.onDeviceRotate();
  }

  synchronized void setLoaded(boolean value) {
    this.loaded = value;
  }

  synchronized void setLoading(boolean value) {
    this.loading = value;
  }

  /**
   * Plays the current image strip animation.
   */
  public void playAnimation(boolean looping) {

    // Playback needs a finished load; otherwise it only logs a warning.
    if (!isLoaded() || isLoading()) {
      Logger2.warn("ImageStrip", "Tried to play an imagestrip that hadn't been loaded yet: %s",
          getPath());
      return;
    }

    Logger2.info("ImageStrip", "Playing imagestrip: %s", getPath());
    buildAnimation();
    // Not looping means one pass that stops on the last added frame.
    animation.setOneShot(!looping);
    animation.start();

    // onfinish waits on a background thread for the last frame, then executes the action in
    // onTaskResult.
    if (propertyManager.getString("onfinish") != null) {
      new WireTask<Void, Void, Void>() {

        @Override protected Void doWork(Void... voids) {
          awaitAnimationEnd();
          return null;
        }

        @Override public void onTaskResult(Void result) {
          ((ActionProperty) propertyManager.get("onfinish")).execute();
        }
      }.execThreaded();
    }

    // Unloading waits for the animation end itself, so it can start right after playback begins.
    if (propertyManager.getBoolean("unloadonplay")) {
      new UnloadTask().execThreaded((Void[]) null);
    }
  }

  /**
   * Tries the plain number first, then five-digit zero padding: prefix "walk", frame 7 and PNG
   * give "walk7.png", then "walk00007.png". Returns null for an empty prefix or when neither file
   * loads; bitmaps are not cached.
   */
  Bitmap loadFrame(int frameNumber, SampleMode sampleMode) {
    String prefix = getAttributeValue("prefix");

    if (prefix == null || prefix.isEmpty()) {
      return null;
    }

    String suffix = getAttributeValue("filetype").toLowerCase(Locale.US);

    String fileName1 =
        String.format(Locale.US, "%s%d.%s", prefix, frameNumber, suffix);
    String fileName2 =
        String.format(Locale.US, "%s%05d.%s", prefix, frameNumber, suffix);

    Bitmap b =
        loadBitmap(fileName1, CacheMode.DO_NOT_CACHE, sampleMode);

    if (b == null) {
      b = loadBitmap(fileName2, CacheMode.DO_NOT_CACHE, sampleMode);
    }

    return b;
  }

  /**
   * A frame missing from the buffer is logged and left out, which shortens the animation.
   */
  void addAnimationFrame(int i, int delay) {
    Bitmap b = this.frames.get(i);
    if (b != null) {
      BitmapDrawable ad = new BitmapDrawable(WireFragment.getCurrentActivity().getResources(), b);
      animation.addFrame(ad, delay);
    } else {
      Logger2.warn("ImageStrip", "Couldn't load frame %d: null bitmap found in frames buffer.", i);
    }
  }

  @Override public void applyType(AttributeManager attrs) {
    // Type "play" starts playback; "loops" chooses looping and defaults to a single pass.
    if ("play".equalsIgnoreCase(attrs.getString("type", this))) {
      boolean loop = false;
      if (attrs.hasAttribute("loops")) {
        loop = attrs.getBoolean("loops", this);
      }
      playAnimation(loop);
    }
  }

  @Override public void applyAttributes(Map<String, String> attrs) {
    try {
      super.applyAttributes(attrs);
    } catch (java.io.IOException e) {
      Logger2.error("ImageStrip", e, "Error applying attributes: %s.", e.getMessage());
    }
    // Each attribute is also passed to accept after the inherited handling.
    for (String k : attrs.keySet()) {
      accept(k, attrs.get(k));
    }

    // Unless a load is already running, a load is started and this thread waits for it to finish.
    if (!isLoading()) {
      WireTask loadTask = new LoadTask();
      loadTask.execThreaded(new Void[] {null});
      loadTask.awaitCompletion();
    }

    // With playonload, currentFrame goes back to start; LoadTask sets it again when it finishes.
    if (propertyManager.getBoolean("playonload")) {
      currentFrame = propertyManager.getInt("start");
    }
  }

  /**
   * Waits for the animation to finish, then releases the loaded frames and shows a placeholder frame.
   */
  class UnloadTask extends WireTask<Void, Void, Void> {

    @Override protected Void doWork(Void... voids) {
      awaitAnimationEnd();
      return null;
    }

    @Override protected void onTaskResult(Void result) {
      // The buffer is released only for a loaded strip, but the loaded flag is cleared either way.
      if (isLoaded()) {

        Logger2.info("ImageStrip", "Unloading animation for imagestrip %s.", getPath());

        animation = null;

        // e.g. lastFrame 40 and start 1 give 40; after a load that found no frames, lastFrame 0
        // and start 1 give 1.
        int frameToShow = Math.max(lastFrame, propertyManager.getInt("start"));

        resetImageView();

        // Reverse shows the start frame, where reverse play ends; otherwise frameToShow.
        currentFrame = propertyManager.getBoolean("reverse") ?
            propertyManager.getInt("start") : frameToShow;

        // Read before the buffer is replaced below.
        Bitmap placeholder = frames.get(currentFrame);
        if (placeholder != null) {
          imageView.setImageBitmap(placeholder);
        } else {
          Logger2.warn("ImageStrip",
              "Couldn't load placeholder frame %d after unloading animation.",
              currentFrame);
        }

        synchronized (frames) {
          frames = new SparseArray<Bitmap>();
        }

        lastFrame = 0;
      }

      setLoaded(false);
    }
  }

  /**
   * Loads the frames of the image strip in the background.
   */
  class LoadTask extends WireTask<Void, Void, Void> {

    /**
     * Set in doWork and read in onTaskResult, which may run on different threads.
     */
    private volatile boolean skipped;

    @Override protected Void doWork(Void... voids) {

      //Don't need to load
      if (isLoaded() || isLoading()) {
        skipped = true;
        return null;
      }

      setLoading(true);
      frames = new SparseArray<Bitmap>();

      int start = propertyManager.getInt("start");

      Timers.Timer t = Timers.startTimer("Loading imagestrip %s frames...", getPath());

      // Uses previous frame's size to vary next frame's size
      boolean noMoreFrames = false;
      int currentFrame = start;

      SampleMode sampleMode;
      // Starting area from this control's layout size, 0 when it has none.
      int previousArea = getLayoutParams() != null ? getLayoutParams().height * getLayoutParams().width : 0;

      synchronized (frames) {
        while (!noMoreFrames) {

          // Frames are sampled at half size when the previous frame's area exceeds 25000 pixels,
          // e.g. 200 x 150 = 30000; the first frame uses the layout area instead.
          sampleMode = (previousArea > 25000) ? SampleMode.SAMPLE_HALFSIZE : SampleMode.SAMPLE_FULLSIZE;

          Bitmap result = loadFrame(currentFrame, sampleMode);

          // The first missing number ends the scan, e.g. start 1 with files 1 to 40 gives
          // lastFrame 40; with none found, lastFrame is start - 1.
          if (result == null) {
            noMoreFrames = true;
            lastFrame = currentFrame - 1;
          } else {
            Logger2.info("ImageStrip", "Loaded frame number %d at %dw x %dh.", currentFrame,
                result.getWidth(), result.getHeight());
            if (frames != null) {
              frames.append(currentFrame, result);
            }
            previousArea = result.getWidth() * result.getHeight();
            currentFrame++;
          }
        }

        // The start and last frames are reread at full size, replacing half-size copies, because
        // they are the ones shown as still images.
        frames.put(start, loadFrame(start, SampleMode.SAMPLE_FULLSIZE));
        // The local name shadows the field, so the field is named through ImageStrip.this.
        Bitmap lastFrame = loadFrame(ImageStrip.this.lastFrame, SampleMode.SAMPLE_FULLSIZE);
        frames.put(ImageStrip.this.lastFrame, lastFrame);
      }

      t.stop();
      return null;
    }

    /**
     * A skipped load neither changes the flags nor runs onload again.
     */
    @Override protected void onTaskResult(Void result) {
      if (skipped) {
        return;
      }

      setLoaded(true);
      setLoading(false);

      ActionProperty onLoadAction = (ActionProperty) propertyManager.get("onload");
      onLoadAction.execute();

      int rawCurrentFrame = propertyManager.getInt("start");
      boolean playAnimation = propertyManager.getBoolean("playonload");
      if (playAnimation) {

        // With playonload, currentFrame is set to the frame play ends on, lastFrame normally and
        // start when reverse, before a single pass plays.
        currentFrame = !propertyManager.getBoolean("reverse") ?
            lastFrame : rawCurrentFrame;

        playAnimation(false);


      } else {
        // Without playonload, the still frame is the one play would start from: start normally,
        // lastFrame when reverse.
        currentFrame = propertyManager.getBoolean("reverse") ?
            lastFrame : rawCurrentFrame;

        // Layout runs first so the image view exists and is sized before the placeholder is set.
        applyLayout();
        Bitmap placeholder = frames.get(currentFrame);
        if (placeholder != null) {
          imageView.setImageBitmap(placeholder);
        } else {
          Logger2.info("ImageStrip", "Couldn't load placeholder frame %d after loading animation.",
              currentFrame);
        }
      }
    }
  }
}
