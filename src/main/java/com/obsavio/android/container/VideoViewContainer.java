/*
 * Embeds a video player whose setup comes from attributes: applyAttributes(Map) calls playFile for
 * "file" or playUri for "url", and each call rebuilds a VideoView inside a frame with a fullscreen
 * button and a media controller. Playback starts in the prepared listener, which can also seek and
 * loop. When a non-looping video completes or stopPlayback is called, the views are removed and
 * the "onstop" action runs. The fullscreen button hands playback to a separate activity and
 * records this container in a static map under a request id. handleResult later looks the
 * container up by that id and resumes inline at the returned position, or finishes.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.VideoPlayback;
import com.obsavio.android.WireFragment;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.PathResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class VideoViewContainer extends Container implements MediaPlayer.OnCompletionListener {

	/**
	 * Set from the "controls" attribute in createVideoView only when that attribute exists,
	 * otherwise it keeps its previous value; decides whether the controller is attached and shown.
	 */
	private boolean showControls = false;
	private MediaController mediaController = null;
	/**
	 * Start offset in seconds, applied in onPrepared as milliseconds (12 becomes seekTo(12000));
	 * onCompletion resets it to 0.
	 */
	private int seekSeconds = 0;
	private VideoView videoView;
	private FrameLayout videoFrame;
	private ImageButton fullscreenButton;
	/**
	 * Read from the "fullscreen" attribute before each rebuild; the fullscreen button can appear
	 * only while this is true.
	 */
	private boolean fullscreen;

	/**
	 * Shared by every instance: containers waiting for a fullscreen result, keyed by the id sent
	 * in the intent; playFullscreen adds an entry and handleResult removes it.
	 */
	private static Map<Integer, VideoViewContainer> pendingInstances = new HashMap<Integer, VideoViewContainer>();
	/**
	 * Starts at 0 and goes up by one after each fullscreen launch, so every pending entry gets its
	 * own key.
	 */
	private static int nextRequestId;

	public VideoViewContainer(Context context) {
		super(context);
	}

	/**
	 * Each call discards the previous frame and builds a new VideoView, so listeners set on the
	 * old view are lost; installPreparedListener must run afterwards.
	 */
	private void createVideoView() {
		removeView(videoFrame);
		videoView = new VideoView(WireFragment.currentActivity);
		videoFrame = new FrameLayout(WireFragment.currentActivity);
		fullscreenButton = new ImageButton(WireFragment.currentActivity);
		videoFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL|Gravity.FILL_HORIZONTAL));
		// The video width follows this container's layout width, so layout params must already be
		// set when playback begins.
		videoFrame.addView(videoView, new FrameLayout.LayoutParams(getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL|Gravity.FILL_HORIZONTAL));
		videoFrame.addView(fullscreenButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT));
		fullscreenButton.setVisibility(fullscreen ? View.VISIBLE : View.INVISIBLE);
		fullscreenButton.setImageResource(R.drawable.ic_fullscreen_white_24dp);
		fullscreenButton.setBackgroundResource(R.drawable.rounded_background);

		addView(videoFrame);

		if(getAttributeManager().hasAttribute("controls"))
			showControls = getAttributeManager().getBoolean("controls", this);

		mediaController = new MediaController(WireFragment.currentActivity);
		mediaController.setAnchorView(videoView);
		// The fullscreen button is only shown while the media controller is on screen
		mediaController.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				if(fullscreen)
					fullscreenButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				fullscreenButton.setVisibility(View.INVISIBLE);
			}
		});
		// setEnabled can later attach or detach this same controller, whatever showControls says.
		if (showControls) {
			videoView.setMediaController(mediaController);
		}
	}

	/**
	 * removeAllViews already drops videoFrame, so the container is empty before the onstop action
	 * runs; errors from that action are logged, not thrown.
	 */
	private void finishPlayback() {
		removeAllViews();
		removeView(videoFrame);
		String onstop = getAttributeManager().getString("onstop",this);
		if( !StringUtils.isEmpty(onstop) ){
			try {
				rootView.getActionManager().runAction(onstop, this, getVariables(), this);
			}
			catch( Exception ex ){
				Services.fileOptions.logError(1, "Error in Executing OnStop Action ", ex);
			}
		}
	}

	private void installPreparedListener() {
		// Read once when the listener is installed, so a later change to "loop" does not affect
		// playback that has already been set up.
		final String loop = getAttributeManager().getString("loop", this);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if(showControls)
					mediaController.show(0);
				// Looping and completion exclude each other: a looping video never reaches
				// onCompletion, so finishPlayback and onstop run only for non-looping playback.
				if (!StringUtils.isEmpty(loop) && loop.equalsIgnoreCase("yes")) {
					mp.setLooping(true);
				} else {
					videoView.setOnCompletionListener(VideoViewContainer.this);
				}
				// With an offset, start waits for the seek to complete, so playback does not begin
				// at 0 first.
				if (seekSeconds > 0) {
					mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer mediaPlayer) {
							mediaPlayer.start();
						}
					});
					videoView.seekTo(seekSeconds * 1000);
				} else {
					mp.start();
				}
			}
		});
	}

	/**
	 * If the assets folder named after the app token has entries, the asset is read from inside
	 * it; for example, token "abc" and "v.mp4" give "abc/v.mp4". Returns the path in the files
	 * directory, or null if the asset is missing or the copy fails.
	 */
	private String copyAssetToFile(String pathfileName) {
		String asset;
		try {
			if (WireFragment.getCurrentActivity().getAssets().list(getRootView().getAppToken()).length > 0) {
				asset = getRootView().getAppToken() + File.separator + pathfileName;
			} else {
				asset = pathfileName;
			}
		} catch (Exception e) {
			Services.fileOptions.logError(1, "Error in copyToFiles", e);
			asset = pathfileName;
		}

		try {
			// Copy the asset into the files directory unless it is already there
			String destFile = FileUtils.getFilesPath() + File.separator + pathfileName;
			// An existing file of the same name is reused as is; its contents are not compared
			// with the asset.
			if (!new File(destFile).exists()) {
				InputStream is = WireFragment.getCurrentActivity().getAssets().open(asset);
				try {
					new File(destFile).getParentFile().mkdirs();
					File file = new File(destFile);
					file.createNewFile();
					OutputStream out = new FileOutputStream(file);
					try {
						FileUtils.copy(is, out);
					} finally {
						out.close();
					}
				} finally {
					is.close();
				}
			}
			return destFile;
		} catch (FileNotFoundException e) {
			// no such asset
		} catch (IOException e) {
			Logger2.error("Video", e, "Error copying an asset to the files/ directory: %s.", e.getMessage());
		}
		return null;
	}

	/**
	 * Only "yes", in any letter case, counts as true; a missing, empty or other value gives false.
	 */
	private boolean getBooleanAttribute(String name) {
		String value = getAttributeManager().getString(name, this);
		if (!StringUtils.isEmpty(value) && value.equalsIgnoreCase("yes")) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing until a play call has built a video view.
	 */
	public void stopPlayback() {
		if (videoView != null) {
            videoView.stopPlayback();
			finishPlayback();
		}
	}

	@Override
	public void applyAttributes() {
	    super.applyAttributes();
	}

	@Override
	public void applyState() {

	}

	public VideoView getVideoView() {
		return videoView;
	}

	@Override
	public void applyLayout() {
		super.applyLayout();
		setLayoutBuilt(true);
	}

    public void playFile(String pathfileName) {
        removeAllViews();
		// createVideoView must come before installPreparedListener, which attaches to the newly built
		// view.
		fullscreen = getBooleanAttribute("fullscreen");
        createVideoView();
        installPreparedListener();
        // Resolution order: PathResolver first, then a copy of a bundled asset; if both fail, a
        // warning is logged and no source is set.
        PathResolver pr = new PathResolver();
        String path = pr.resolve(pathfileName, getRootView());
        if(path == null) {
            path = copyAssetToFile(pathfileName);
        }
		if (path == null) {
			Logger2.warn("Video", "Couldn't find file: %s", pathfileName);
			return;
		}

		final String fpath = path;
		// The listener captures the resolved path, so fullscreen playback gets the local file
		// rather than the name that was passed in.
		fullscreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playFullscreen("filename", fpath);
			}
		});
		videoView.setVideoPath(path);
		videoView.requestFocus();
		videoView.start();
	}

	/**
	 * Playback starts in the prepared listener set by installPreparedListener.
	 */
	public void playUri(final String url) {
		removeAllViews();
		fullscreen = getBooleanAttribute("fullscreen");
		createVideoView();
		installPreparedListener();
		fullscreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playFullscreen("uri", url);
			}
		});
		Uri uri = Uri.parse(url);
		videoView.setVideoURI(uri);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mediaController.hide();
		mp.stop();
		mp.reset();
		seekSeconds = 0;
		finishPlayback();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Before the first play neither object exists, and only the superclass call runs.
		if (mediaController != null && videoView != null) {
			if(enabled) {
				videoView.setMediaController(mediaController);
			} else {
				videoView.setMediaController(null);
			}
		}
		super.setEnabled(enabled);
	}

	public void setSeekToValue(int seconds) {
		seekSeconds = seconds;
	}

	public void setVideoView(VideoView videoView) {
		// The next playFile or playUri replaces this view with a newly built one.
		this.videoView = videoView;
	}

	// Resumes inline playback at the position reached in fullscreen, or stops if playback finished there
    private void applyResult(Intent data) {
		int duration = data.getIntExtra("duration", 0);
		// A missing "seek" defaults to the duration, so the result counts as finished; with both
		// missing, 0 >= 0 also finishes.
		int seek = data.getIntExtra("seek", duration);

	    if(seek >= duration) {
		    finishPlayback();
		    return;
	    }
	    // Whole seconds only: 15750 ms becomes 15, and the prepared listener then seeks to 15000
	    // ms.
	    setSeekToValue(seek / 1000);
	    // The prepared listener installed by the last play call is still on this view, so setting
	    // the source makes it seek to seekSeconds and start.
	    if(data.hasExtra("filename")) {
		    String filename = data.getStringExtra("filename");
			videoView.setVideoPath(filename);
	    } else if(data.hasExtra("uri")) {
		    Uri uri = Uri.parse(data.getStringExtra("uri"));
		    videoView.setVideoURI(uri);
	    }
    }

	// Hands playback over to the fullscreen activity, remembering this container under a request id
    private void playFullscreen(String extra, String value) {
		Intent intent = new Intent(WireFragment.currentActivity, VideoPlayback.class);
		intent.putExtra(extra, value);
	    intent.putExtra("loop", getBooleanAttribute("loop"));
	    intent.putExtra("controls", getBooleanAttribute("controls"));
		if(hasAttribute("background")) {
			intent.putExtra("background", getAttributeManager().getString("background", this));
		}
		// The position is read before stopPlayback, which ends the current playback.
		intent.putExtra("seek", videoView.getCurrentPosition());
		videoView.stopPlayback();
		// The map key is the id value before it is incremented, so it matches the id sent in the
		// intent.
		pendingInstances.put(nextRequestId, this);
	    intent.putExtra("id", nextRequestId++);
		WireFragment.getInstance().startActivityForResult(intent, 0xf001);
    }

	// Routes the fullscreen playback result back to the container that started it
    public static void handleResult(Intent data) {
	    // A result without "id" reads as 0, the id of the first fullscreen request.
	    int id = data.getIntExtra("id",0);
	    if(!pendingInstances.containsKey(id)) return;
	    pendingInstances.get(id).applyResult(data);
	    // Removed after use, so each id is handled at most once.
	    pendingInstances.remove(id);
    }

	@Override
	public void applyAttributes(Map<String, String> attrs) {
		// "file" wins if both keys are present; with neither, nothing happens.
		if(attrs.containsKey("file")) {
			playFile(attrs.get("file"));
		} else if(attrs.containsKey("url")) {
			playUri(attrs.get("url"));
		}
	};
}
