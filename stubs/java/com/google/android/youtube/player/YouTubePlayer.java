// Stand-in for the YouTube Android Player API's player interface (API not on Maven Central), with
// the short member names the wire engine calls: a(String) load, b(String) cue, a(boolean)
// fullscreen, b(boolean) autoplay, a() is-playing. No player is ever handed out by the stand-in
// fragment.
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
		void a();

		void b();

		void c();

		void onBuffering(boolean buffering);

		void onSeekTo(int position);
	}

	interface PlayerStateChangeListener {
		void a();

		void b();

		void c();

		void d();

		void onLoaded(String videoId);

		void onError(ErrorReason reason);
	}

	void play();

	void pause();

	void a(String videoId);

	void b(String videoId);

	void a(boolean fullscreen);

	void b(boolean autoplay);

	boolean a();

	void setPlayerStyle(PlayerStyle style);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);
}
