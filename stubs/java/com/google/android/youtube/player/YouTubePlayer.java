// Stand-in for the YouTube Android Player API's player interface (API not on Maven Central), with
// the members the wire engine calls. No player is ever handed out by the stand-in fragment.
package com.google.android.youtube.player;

public interface YouTubePlayer {
	enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

	enum ErrorReason { UNKNOWN }

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean buffering);

		void onSeekTo(int position);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onLoaded(String videoId);

		void onError(ErrorReason reason);
	}

	void play();

	void pause();

	void loadVideo(String videoId);

	void cueVideo(String videoId);

	void setFullscreen(boolean fullscreen);

	void setShowFullscreenButton(boolean show);

	boolean isPlaying();

	void setPlayerStyle(PlayerStyle style);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);
}
