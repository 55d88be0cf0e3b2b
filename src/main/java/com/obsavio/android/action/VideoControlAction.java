/*
 * Plays or stops a VideoViewContainer according to the type attribute. The container is named by
 * the target attribute, or is the executing container when target is absent. For play, an optional
 * seekto value is set first. Then, on the UI thread, the file attribute is played if present, else
 * the url attribute. Stop calls stopPlayback on the calling thread. A target that is not a video
 * container, or an unknown or missing type, only logs a warning. The action completes in the
 * finally block in every case.
 */
package com.obsavio.android.action;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.VideoViewContainer;
import com.obsavio.android.util.Logger2;

import java.util.Map;

/**
 * Control a video
 */
public class VideoControlAction extends Action {
  /**
   * Constructor
   * 
   * @param actionManager
   *          {@link ActionManager} that executes the {@link Action}.
   * @param parent
   *          Parent {@link Action}.
   * @param properties
   *          Properties of this {@link Action}.
   */
  public VideoControlAction(ActionManager actionManager, Action parent, Map<String, String> properties) {
    super(actionManager, parent, properties);
  }

  @Override
  public void run2(final Container container) {
    try {
      applyAttributes();
      final String file = getProperties().getString("file", container);
      final String url = getProperties().getString("url", container);
      final String action = getProperties().getString("type", container);
      final String target = getProperties().getString("target", container);

      Container targetView = null;
      if (target == null) {
        targetView = container;
      } else {
        // A null lookup result fails the instanceof checks below, so it only logs a warning.
        targetView = container.findContainer(target);
      }
      if ("play".equalsIgnoreCase(action)) {
        if (targetView instanceof VideoViewContainer) {
          final VideoViewContainer videoContainer = (VideoViewContainer) targetView;
          if (getProperties().hasAttribute("seekto")) {
            // The decimal seekto value is truncated toward zero, so 12.9 becomes 12. It is set
            // before playback is posted to the UI thread.
            videoContainer
                .setSeekToValue(getProperties().getDecimal("seekto", container).intValue());
          }

          WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
              if (file != null) {
                videoContainer.playFile(file);
              } else if (url != null) {
                videoContainer.playUri(url);
              } else {
                Logger2.warn("Videocontrol", "The videocontrol tag was given nothing to play.");
              }
            }
          });
        } else {
          Logger2.warn("Videocontrol", "The target container (%s) was not a <video> tag.",
              targetView);
        }
      } else if ("stop".equalsIgnoreCase(action)) {
        if (targetView instanceof VideoViewContainer) {
          ((VideoViewContainer) targetView).stopPlayback();
        } else {
          Logger2.warn("Videocontrol", "The target container (%s) was not a <video> tag.",
              targetView);
        }
      } else {
        Logger2.warn("Videocontrol",
            "No `type` was provided to the `videocontrol` tag.  No event is being triggered.");
      }
    } finally {
      complete(container);
    }
  }
}
