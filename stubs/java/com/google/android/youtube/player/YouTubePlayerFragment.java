// Stand-in for the YouTube Android Player API's player fragment (the API ships as a jar from
// Google, not on Maven Central, and needs the YouTube app). Without the YouTube service,
// initialize() always reports SERVICE_MISSING and the fragment shows an empty view.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationFailure(null, YouTubeInitializationResult.SERVICE_MISSING);
	}
}
