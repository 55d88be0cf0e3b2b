/*
 * Wraps a YouTube player fragment so that playback events run configured container actions.
 * newInstance() sets the host, API key and video before the view exists. onCreateView() starts
 * initialisation with that key, and onInitializationSuccess() keeps the player, cues the video,
 * applies the display options and attaches the event listeners. Until that success callback
 * arrives, the playback and style methods do nothing. videoLoaded tracks whether the current video
 * has reported loaded, and startPlayback() uses it to choose between play and load.
 */
package com.obsavio.android.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.obsavio.android.WireFragment;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

/**
 * A fragment hosting a YouTube player that runs container actions on playback events.
 */
public class VideoPlayerFragment extends YouTubePlayerFragment implements YouTubePlayer.OnInitializedListener {
  /**
   * The container passed as the target of every action this fragment runs.
   */
  private Container actionHost = null;
  private String developerKey = null;
  private String videoId = null;
  private boolean showFullscreenButton = true;
  private YouTubePlayer player = null;
  private String onPlayAction = null;
  private String onPauseAction = null;
  private String onLoadingAction = null;
  private String onFinishAction = null;
  /**
   * Set by onLoaded and cleared by loadVideo(). startPlayback() uses it to decide between play()
   * and loadVideo().
   */
  public boolean videoLoaded = false;
  /**
   * Remembered so that a setting made before initialisation is still applied when the player
   * arrives.
   */
  private boolean controlsVisible = true;

  public void setOnPauseAction(String value) {
    onPauseAction = value;
  }

  public void setOnPlayAction(String value) {
    onPlayAction = value;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = super.onCreateView(inflater, container, savedInstanceState);
    // Without a non-empty key the player is never initialised, so every control method stays a
    // no-op.
    if (developerKey == null || developerKey.isEmpty())
      Logger2.error("RWYouTubePlayerFragment", "YouTube developer key was not set.");
    else
      initialize(developerKey, this);
    return root;
  }

  /**
   * Use this instead of the constructor so the key and video are set before onCreateView runs.
   */
  public static VideoPlayerFragment newInstance(Container actionHost, String developerKey, String videoId, boolean showFullscreenButton) {
    VideoPlayerFragment fragment = new VideoPlayerFragment();
    fragment.actionHost = actionHost;
    fragment.developerKey = developerKey;
    fragment.videoId = videoId;
    fragment.showFullscreenButton = showFullscreenButton;

    return fragment;
  }

  void runAction(String action) {
    // Null or empty action strings are skipped. The action runs through the application
    // container's action manager with no variables, and failures are logged rather than thrown.
    if (action != null && !action.isEmpty()) {
      try {
        ApplicationContext.getInstance().getContainer().getActionManager().runAction(action, actionHost, null);
      } catch (Exception e) {
        Logger2.error("RWYouTubePlayerFragment", e, "Error running action %s: %s.", action, e.getMessage());
      }
    }
  }

  public void startPlayback() {
    if (player != null) {
      // Before the cued video has loaded, loadVideo both loads and starts it; after that, play()
      // resumes it.
      if (videoLoaded) {
        Logger2.info("RWYouTubePlayerFragment", "YouTube video is playing.");
        player.play();
      } else
        player.loadVideo(videoId);
    }
  }

  public void setFullscreen(boolean fullscreen) {
    if (player != null) {
      Logger2.info("RWYouTubePlayerFragment", "YouTube video is going fullscreen.");
      player.setFullscreen(fullscreen);
    }
  }

  @Override
  public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
    // Recoverable errors show the library's dialog with request code 1; others are logged and
    // shown as a toast.
    if (errorReason.isUserRecoverableError()) {
      errorReason.getErrorDialog(WireFragment.getCurrentActivity(), 1).show();
    } else {
      String errorMessage = String.format("There was a error playing this video: %s.", errorReason.toString());
      Logger2.error("RWYouTubePlayerFragment", errorMessage);
      Toast.makeText(WireFragment.getCurrentActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }
  }

  public void setOnLoadingAction(String value) {
    onLoadingAction = value;
  }

  public void setOnFinishAction(String value) {
    onFinishAction = value;
  }

  private void applyControlsStyle(boolean visible) {
    if (player != null)
      player.setPlayerStyle(visible ? YouTubePlayer.PlayerStyle.DEFAULT : YouTubePlayer.PlayerStyle.CHROMELESS);
  }

  public void pausePlayback() {
    if (player != null) {
      Logger2.info("RWYouTubePlayerFragment", "YouTube video is pausing.");
      player.pause();
    }
  }

  @Override
  public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
    this.player = player;

    // On a restored player the video is not cued again, so the restored state is kept.
    if (videoId != null && !wasRestored)
      player.cueVideo(videoId);

    player.setShowFullscreenButton(showFullscreenButton);
    player.setPlayerStyle(controlsVisible ? YouTubePlayer.PlayerStyle.DEFAULT : YouTubePlayer.PlayerStyle.CHROMELESS);

    // Only playing and paused events run actions; stop, buffering and seek are ignored.
    player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
      @Override
      public void onPlaying() {
        runAction(onPlayAction);
      }

      @Override
      public void onPaused() {
        runAction(onPauseAction);
      }

      @Override
      public void onStopped() {}

      @Override
      public void onBuffering(boolean buffering) {}

      @Override
      public void onSeekTo(int position) {}
    });

    // Loading and end-of-video run actions. onLoaded only marks the video as loaded.
    player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
      @Override
      public void onLoading() {
        runAction(onLoadingAction);
      }

      @Override
      public void onAdStarted() {}

      @Override
      public void onVideoStarted() {}

      @Override
      public void onVideoEnded() {
        runAction(onFinishAction);
      }

      @Override
      public void onLoaded(String s) {
        Logger2.info("RWYouTubePlayerFragment", "Loaded video %s.", s);
        videoLoaded = true;
      }

      @Override
      public void onError(YouTubePlayer.ErrorReason error) {
        Logger2.error("RWYouTubePlayerFragment", "Error: %s.", error.toString());
      }
    });
  }

  /**
   * Reports false while no player exists.
   */
  public Boolean isPlaying() {
    if (player != null)
      return player.isPlaying();
    else
      return false;
  }

  public void loadVideo(String videoId) {
    this.videoId = videoId;
    // Cueing loads without playing, so the flag is cleared until onLoaded fires. Before
    // initialisation the id is only stored, and it is cued when the player arrives.
    if (player != null) {
      player.cueVideo(videoId);
      videoLoaded = false;
    }
  }

  public void setControlsVisible(boolean show) {
    // Stored for later initialisation and applied at once if a player already exists.
    controlsVisible = show;
    applyControlsStyle(show);
  }
}
