/*
 * Handles the sound action, which plays, stops or records audio depending on the action attribute.
 * Sources are resolved first through PathResolver against the root view, then as an app asset, and
 * finally as a file under the external files directory; playback is delegated to
 * ApplicationContext. Recording uses one MediaRecorder held in a static field, so a stop action
 * ends an active recording instead of stopping playback. The static muted flag suppresses play
 * actions only, and the action completes in the finally block after each run.
 */
package com.obsavio.android.action;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.PathResolver;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class SoundAction extends Action {
    /**
     * The mute flag.
     */
    public static boolean muted;

    /**
     * Set the mute flag on the sound action.
     * @param m The value to set.
     * @return The new value.
     */
    public static boolean setMuted(boolean m) {
        muted = m;
        return muted;
    }

    // stops and releases the active recorder
    private static void stopRecording() {
        // Must only be called with a non-null recorder, which run2 checks; clearing the field
        // makes the next stop fall back to stopping playback.
        recorder.stop();
        recorder.reset();
        recorder.release();
        recorder = null;
    }

    /**
     * Shared by all SoundAction instances; non-null only while a recording started by
     * startRecording is active.
     */
    private static MediaRecorder recorder;

    /**
     * Prepare a sound action with the given manager, parent, and attributes.
     * @param mgr
     * @param parent
     * @param attributes
     */
    public SoundAction(ActionManager mgr, final Action parent, final Map<String, String> attributes) {
        super(mgr, parent, attributes);
    }

    /**
     * Asks ApplicationContext to stop playback of the given URI, which may be null when
     * resolveFileUri found no file.
     */
    private void playSound(final Uri soundPath) {
        ApplicationContext.getInstance().stopPlayback(soundPath);
    }

    private AssetFileDescriptor openAssetFd(final String source) throws IOException {
        final AssetManager assete = WireFragment.getCurrentActivity().getAssets();
        // openFd throws an IOException for a missing asset, which callers use to fall back to the
        // external files directory.
        final AssetFileDescriptor afd = assete.openFd(source);

        if (afd == null) {
            Logger2.error("Sound", "Sound source file `" + source + "` not found.");
        }

        return afd;
    }

    private Uri resolveFileUri(final String sourceFile) {
        final File f = new File(sourceFile);

        if (f.exists()) {
            return Uri.fromFile(f);
        }
        else {
            Logger2.error("Sound", "Sound source file `" + sourceFile + "` not found.");
            return null;
        }
    }

    private void playSource(final String source) {
        final PathResolver pr = new PathResolver();
        // Resolution order is PathResolver, then an asset of the same name, then the external
        // files directory. For example "ding.mp3", found neither by PathResolver nor as an asset,
        // is played from <external files>/ding.mp3.
        final String soundPath = pr.resolve(source, this.toRootView(this.container));

        if (soundPath == null) {
            // check assets next
            try {
                final AssetFileDescriptor afd = this.openAssetFd(source);
                // Asset playback is not given stopListener; only playWithListener passes it.
                ApplicationContext.getInstance().playAsset(afd, source);
            } catch (final IOException e) {
                // we couldn't find the file - attempt to find it in the app's files dir
                this.playWithListener(this.resolveFileUri(new File(ApplicationContext.getAppContext().getExternalFilesDir(null).toString() + File.separator + source).toString()));
             }
         }
         else {
             this.playWithListener(this.resolveFileUri(soundPath));
         } // end of else - we found it via internal path resolution
    }

    private void stopSource(final String source) {
        final PathResolver pr = new PathResolver();

        final String soundPath = pr.resolve(source, this.toRootView(this.container));

        if (soundPath == null) {
            // try assets next
            try {
                final AssetFileDescriptor afd = this.openAssetFd(source);
                // The descriptor is opened only to confirm that the asset exists, and it is closed
                // at once; playback is stopped by the same source string that playAsset received
                // as its tag.
                if (afd != null) {
                    afd.close();
                }
                ApplicationContext.getInstance().stopPlaybackByTag(source);
            } catch (final IOException e) {
                // we couldn't find the file - attempt to find it in the app's files dir
                this.playSound(this.resolveFileUri(new File(ApplicationContext.getAppContext().getExternalFilesDir(null).toString() + File.separator + source).toString()));
            }
        }
        else {
            this.playSound(this.resolveFileUri(soundPath));
        } // end of else - we found it via internal path resolution
    }

    @Override
    public void run2(final Container container) {
        try {
            this.loadAttributes();

            final String action = this.getAttribute("action");
            final String source = this.getAttribute("source");
            final String type = this.getAttribute("type");
            final String recordingFile = this.getAttribute("file");
            // The recording path is built from the base directory and the file attribute for every
            // action, but only record uses it.
            final String soundPath = FileUtils.getBaseDirectory() + File.separator + recordingFile;

            String resolvedSource = source;
            String filePath = soundPath;

            // A type attribute is appended as an extension to both names, e.g. source "ding" with
            // type "mp3" becomes "ding.mp3".
            if (type != null) {
                resolvedSource = String.format("%s.%s", source, type);
                filePath = String.format("%s.%s", filePath, type);
            }

            final File outputFile = new File(filePath);

            if ("play".equalsIgnoreCase(action)) {
                // muted only blocks play; stop and record still run.
                if (!muted) {
                    this.playSource(resolvedSource);
                }
            }
            else if ("stop".equalsIgnoreCase(action)) {
                if (recorder != null) {
                    SoundAction.stopRecording();
                }
                else {
                    this.stopSource(resolvedSource);
                }
            }
            else if ("record".equalsIgnoreCase(action)) {
                try {
                    SoundAction.startRecording(outputFile);
                } catch (final IOException exc) {
                    Logger2.error("Sound", exc, "Error opening recording to file %s: %s.", recordingFile, exc.getMessage());
                }
            }
            else {
                Logger2.error("Sound", "Sound action %s is not supported.", action);
            }
        } // end of try
        finally {
            complete(container);
        } // end of finally
    }

    private static void startRecording(final File outputFile) throws IOException {
        // A previous recorder is released before being replaced, so only one recorder is held at a
        // time.
        if (SoundAction.recorder != null) {
            SoundAction.recorder.release();
        }
        SoundAction.recorder = new MediaRecorder();

        // MediaRecorder needs the audio source, output format, encoder and output file set in this
        // order before prepare.
        SoundAction.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        SoundAction.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        SoundAction.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        SoundAction.recorder.setOutputFile(outputFile.toString());
        try {
            SoundAction.recorder.prepare();
            SoundAction.recorder.start();
        } catch (final IOException e) {
            // If prepare or start throws an IOException, the recorder is released and cleared so
            // that a later stop does not call stopRecording on it; the exception then reaches
            // run2, which logs it.
            SoundAction.recorder.release();
            SoundAction.recorder = null;
            throw e;
        }
    }

    /**
     * When file playback ends, runs the action named in onstop, if one is set; errors from that
     * action are logged.
     */
    MediaPlayer.OnCompletionListener stopListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(final MediaPlayer mediaPlayer) {
            // execute the on stop action if it exist
            final String onStopAction = SoundAction.this.getAttribute("onstop");

            if (app.util.StringUtils.isEmpty(onStopAction) == false) {
                try {
                    SoundAction.this.getActionManager().runNamedAction(onStopAction, SoundAction.this.container, SoundAction.this.container.getVariables(), SoundAction.this.container);
                }
                catch (final Exception exc) {
                    Logger2.error("Sound", exc, "Error in executing onStopAction for Sound ");
                }
            }
        }
    };

    private void playWithListener(final Uri soundPath) {
        if (soundPath != null) {
            ApplicationContext.getInstance().playUri(soundPath, stopListener);
        }
    }
}
