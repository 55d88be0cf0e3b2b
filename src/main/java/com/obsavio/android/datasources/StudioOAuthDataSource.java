package com.obsavio.android.datasources;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obsavio.android.cache.HttpConnection;
import com.obsavio.android.container.RootView;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.io.InputStream;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * "rws" data source: JSON from a web service, each request signed with OAuth 1. The consumer key
 * and secret are the wire properties oauthconsumerkey/oauthconsumersecret; the access token and
 * its secret are the app preferences oauthtoken/oauthtokensecret.
 */
public class StudioOAuthDataSource extends JsonDataSourceProvider {
	private static final String TAG = "StudioOAuthDataSource";

	public StudioOAuthDataSource(DataSource context) {
		super(context);
	}

	@Override
	public void execute(RootView rootView, String source, String query) {
		execute(rootView, source, query, false);
	}

	@Override
	public void execute(RootView rootView, String source, String query, boolean upload) {
		getContext().source = source;
		getContext().setQuery(query);
		String key = ApplicationContext.getInstance().getProperty("oauthconsumerkey");
		String secret = ApplicationContext.getInstance().getProperty("oauthconsumersecret");
		if (key == null || secret == null) {
			getContext().notifyQueryError("OAuth consumer key or secret missing.");
			return;
		}
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(key, secret);
		String token = rootView.getPreference("oauthtoken");
		String tokenSecret = rootView.getPreference("oauthtokensecret");
		if (token != null && tokenSecret != null && !token.isEmpty())
			consumer.setTokenWithSecret(token, tokenSecret);

		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						Exception e = (Exception) msg.obj;
						Logger2.error(TAG, e, "Error loading %s: %s.", getContext().source, e.getMessage());
						getContext().notifyQueryError(e.getMessage());
						break;
					case 2:
						if (msg.obj instanceof InputStream)
							loadStream((InputStream) msg.obj);
						else if (msg.obj instanceof String)
							loadFromString((String) msg.obj);
						break;
				}
			}
		};
		new HttpConnection(handler).getOAuth(source, consumer);
	}

	/**
	 * Results given as JSON text stand in until the next load.
	 */
	public void createSnapshot(String snapshot) {
		loadFromString(snapshot);
	}

	/**
	 * Signs out: the stored access token is dropped.
	 */
	@Override
	public void refresh() {
		getContext().container.setRootAttribute("oauthtoken", null);
		getContext().container.setRootAttribute("oauthtokensecret", null);
	}
}
