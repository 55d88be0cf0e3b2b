/*
 * Plays a single video in a full-screen VideoView chosen by an intent extra, taking its options
 * (controls, looping, start position, id, background colour) from the same intent. Playback starts
 * in onPrepared, which reads the options stored by onCreate. Every exit path returns a result
 * intent to the caller: back or completion returns RESULT_OK, and dismissing the error dialog
 * returns RESULT_CANCELED. The result reports the source, the position reached, the duration and
 * the caller's id.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

/**
 * Simple wrapper around a VideoView that autoplays the given filename / uri, if set,
 * when this activity is launched.
 */
public class VideoPlayback extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private VideoView videoView;
	private MediaController mediaController;
	private String filename;
	private Uri videoUri;
	private boolean showControls = false;
	private boolean loopPlayback = false;
	/**
	 * Start offset taken from the "seek" extra; 0 means playback starts from the beginning.
	 */
	private int seekPosition = 0;
	/**
	 * Returned unchanged in the result so the caller can tell which playback finished.
	 */
	private int videoId = 0;
	private int backgroundColor = Color.BLACK;

	@Override
	public void onBackPressed()
	{
		finishWithResult(RESULT_OK);
	}

	/**
	 * Called when the video has finished playing.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		finishWithResult(RESULT_OK);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout layout = new RelativeLayout(this);
		videoView = new VideoView(this);
		layout.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
		// The video is centred in the layout.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		setContentView(layout);

		mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setOnPreparedListener(this);
		videoView.setOnErrorListener(this);

		Intent intent = getIntent();
		// A "filename" extra wins over "uri"; with neither, no source is set and nothing is
		// played.
		if (intent.hasExtra("filename")) {
			filename = intent.getStringExtra("filename");
			videoView.setVideoPath(filename);
		} else if (intent.hasExtra("uri")) {
			videoUri = Uri.parse(intent.getStringExtra("uri"));
			videoView.setVideoURI(videoUri);
		}

		// These options are only stored here and take effect in onPrepared.
		showControls = intent.getBooleanExtra("controls", false);
		loopPlayback = intent.getBooleanExtra("loop", false);
		seekPosition = intent.getIntExtra("seek", 0);
		videoId = intent.getIntExtra("id", 0);
		backgroundColor = intent.getIntExtra("background", Color.BLACK);

		layout.setBackgroundColor(backgroundColor);
	}


	/**
	 * Called when an error occurs playing the video.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		showPlaybackError(what, extra);
		// Returning true marks the error as handled, so the completion listener is not called and
		// the error dialog is the only exit.
		return true;
	}

	/**
	 * Called once the video is loaded.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (showControls) {
			// A timeout of 0 keeps the controls visible until they are hidden.
			mediaController.show(0);
		}
		// The completion listener is registered only without looping, so a looping video ends only
		// through back or an error.
		if (loopPlayback) {
			mediaPlayer.setLooping(true);
		} else {
			videoView.setOnCompletionListener(this);
		}

		// Both branches start playback; a positive offset also jumps there, for example a seek of
		// 30000 resumes at 30 seconds.
		if (seekPosition > 0) {
			mediaPlayer.start();
			mediaPlayer.seekTo(seekPosition);
		} else {
			mediaPlayer.start();
		}

	}

	/**
	 * Set the result code and finish this activity.
	 *
	 * @param result
	 */
	private void finishWithResult(int result)
	{
		Intent intent = new Intent();
		// The source is echoed back as "uri" when one was given, otherwise as "filename", which
		// may be null.
		if (videoUri != null) {
			intent.putExtra("uri", videoUri.toString());
		} else {
			intent.putExtra("filename", filename);
		}
		// The position and duration come from VideoView in milliseconds, so a back press 12
		// seconds into a 60-second clip reports 12000 and 60000.
		intent.putExtra("seek", videoView.getCurrentPosition());
		intent.putExtra("duration", videoView.getDuration());
		intent.putExtra("id", videoId);

		setResult(result, intent);
		finish();
	}

	/**
	 * Show the most common playback errors.
	 *
	 * @param what
	 * @param extra
	 */
	private void showPlaybackError(int what, int extra)
	{
		String errorString = "Unknown error";
		String errorTitle = "Can't Play Video";

		// Detail codes are only decoded for MEDIA_ERROR_UNKNOWN; any other error type keeps the
		// generic "Unknown error" text.
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			switch (extra) {
				case MediaPlayer.MEDIA_ERROR_IO:
					errorString = "File or network related operation error.";
					break;

				case MediaPlayer.MEDIA_ERROR_MALFORMED:
					errorString = "Bitstream is not conforming to the related coding standard or file spec.";
					break;

				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
					errorString = "Some operation took too long to complete.";
					break;

				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
					errorString = "Bitstream is conforming to the related coding standard or file spec, but the media framework does not support it.";
					break;

				default:
					errorString = "Unknown playback error.";
					break;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(errorString).setTitle(errorTitle).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Closing the dialog ends the activity as cancelled, still returning the position
				// and id.
				finishWithResult(RESULT_CANCELED);
			}
		}).create();
		dialog.show();

	}

}
