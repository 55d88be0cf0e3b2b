/*
 * Tests VideoPlayback by calling the VideoView's registered listeners directly and reading the
 * activity's result through its shadow. The first test plays a path with a seek offset to
 * completion and expects RESULT_OK with the filename and id echoed back. The second test raises an
 * IO error, checks the dialog text, and expects that confirming the dialog returns RESULT_CANCELED
 * with the uri.
 */
package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A video a running app plays: it plays to its end or fails, and reports back where it stopped. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {
    /**
     * Assumes the content root holds a single layout whose first child is the VideoView; a
     * different layout makes these casts throw.
     */
    private static VideoView videoOf(Activity activity) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (VideoView) layout.getChildAt(0);
    }

    @Test
    public void videoPlaysToTheEndAndReportsWhereItStopped() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayback.class)
                .putExtra("filename", "/sdcard/intro.mp4").putExtra("id", 7).putExtra("seek", 1500);
        VideoPlayback screen = Robolectric.buildActivity(VideoPlayback.class, intent).setup().get();
        VideoView video = videoOf(screen);
        assertEquals("/sdcard/intro.mp4", shadowOf(video).getVideoPath());

        // ShadowMediaPlayer needs media info registered for the path, with a length of 5000 and a
        // preparation delay of 0, before prepare() can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/intro.mp4"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("/sdcard/intro.mp4");
        player.prepare();
        // The prepared player goes to the screen's own listener. After the looper runs, it has
        // sought to the seek extra of 1500 and started playing.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
        assertEquals(1500, player.getCurrentPosition());
        // Completion finishes the activity and sets RESULT_OK with the original extras.
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("/sdcard/intro.mp4", result.getStringExtra("filename"));
        assertEquals(7, result.getIntExtra("id", 0));
    }

    @Test
    public void videoThatCannotPlayIsCancelledFromTheErrorDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayback.class).putExtra("uri", "http://127.0.0.1/v.mp4");
        VideoPlayback screen = Robolectric.buildActivity(VideoPlayback.class, intent).setup().get();
        // Passing MEDIA_ERROR_IO as the extra code selects the file-or-network message checked
        // below.
        shadowOf(videoOf(screen)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("File or network related operation error.", shadowOf(dialog).getMessage().toString());
        // The looper is idled so the button's handler has set the cancelled result before it is
        // read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("http://127.0.0.1/v.mp4", shadowOf(screen).getResultIntent().getStringExtra("uri"));
    }

}
