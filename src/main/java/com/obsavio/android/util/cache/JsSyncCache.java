package com.obsavio.android.util.cache;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.LayoutException;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.runtime.JavaScriptContext;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * JavaScript evaluator on a WebView, used when the wire does not run on Rhino. It loads the
 * wire's functions file into the WebView and, once that page has loaded, processes the root node
 * into the container. Evaluations wait for the WebView's answer.
 */
public class JsSyncCache {
	private static final int DEFAULT_TIMEOUT = 5000;
	private final RootView container;
	private WebView webView;

	public JsSyncCache(final WireNode root, final RootView container) {
		this.container = container;
		WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView = ApplicationContext.getInstance().getWire().createWebView();
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new android.webkit.WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						if (root == null)
							return;
						try {
							container.processNode(root);
						} catch (WireParseException e) {
							((WireFragment) WireFragment.getInstance()).showWireError(e);
						}
					}
				});
				String base = "file://" + FileUtils.getInstance().getBasePath();
				webView.loadUrl(base + JavaScriptContext.getFunctionsFile());
			}
		});
	}

	public String resolve(String expression) {
		try {
			return evaluate(expression, DEFAULT_TIMEOUT);
		} catch (LayoutException e) {
			Logger2.warn("JsSyncCache", "Expression not evaluated: %s", e.getMessage());
			return "";
		}
	}

	/**
	 * The result as text; throws when the WebView gave no answer within the timeout.
	 */
	public String evaluate(final String expression, int timeoutMs) throws LayoutException {
		final String[] result = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript("String(" + expression + ")", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						// The value arrives JSON encoded: a quoted string.
						result[0] = value != null && value.length() >= 2 && value.startsWith("\"")
								? decodeJsonString(value)
								: value;
						done.countDown();
					}
				});
			}
		});
		try {
			if (!done.await(timeoutMs, TimeUnit.MILLISECONDS))
				throw new LayoutException("JavaScript evaluation timed out: " + expression);
		} catch (InterruptedException e) {
			throw new LayoutException("JavaScript evaluation interrupted: " + expression);
		}
		return result[0];
	}

	private static String decodeJsonString(String value) {
		try {
			return new JSONArray("[" + value + "]").getString(0);
		} catch (JSONException e) {
			return value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
		}
	}
}
