// Stand-in for Google Play services' API client (Play services can't run here). Without Play
// services a connection always fails: connect() reports SERVICE_MISSING to the failure listeners.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final List<OnConnectionFailedListener> failedListeners;

	private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
		this.failedListeners = failedListeners;
	}

	/**
	 * Unlike the real client, which connects asynchronously when Play services are present, this
	 * fails at once with SERVICE_MISSING to each failure listener.
	 */
	public void connect() {
		for (OnConnectionFailedListener l : failedListeners)
			l.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
	}

	/**
	 * Always false here.
	 */
	public boolean isConnected() {
		return false;
	}

	public void disconnect() {
	}

	public static class Builder {
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(failedListeners);
		}
	}
}
