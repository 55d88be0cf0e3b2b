/*
 * Hosts a checkout in a WebView and checks every URL it loads, finishes or is asked to open
 * against the cancel and return addresses from NavigationUrls. A cancel URL tears the WebView down
 * and finishes the screen. A return URL tears it down, tells the static paymentCallback the
 * payment was approved and posts a message to finishHandler, which reports onFinished and closes
 * the screen.
 */
package com.brinetia.mobileclient.screens;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.device.NavigationUrls;

import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;

@Deprecated
public class PayPalMECL extends
		MCActivity {

	/**
	 * Told of the checkout's outcome; set by the screen that starts this one.
	 */
	public interface PaymentCallback {
		void onApproved();

		void onFinished();
	}

	/**
	 * Must be set before a return URL is reached, since both onApproved and onFinished are called
	 * on it.
	 */
	public static PaymentCallback paymentCallback;

	WebView webView;
	FrameLayout meclLayout;
	/**
	 * Guards the return branch, because the same URL can reach handleUrl from onLoadResource,
	 * onPageFinished and shouldOverrideUrlLoading.
	 */
	private boolean returnHandled;

	final Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(
				Message msg) {

			paymentCallback.onFinished();

			// Only a what of 0 finishes the screen; handleUrl sends 0.
			if (msg.what == 0)
				finish();

			super.handleMessage(msg);
			msg.obj = null;

		}

	};

	public boolean handleUrl(String url) {

		if (url.startsWith(NavigationUrls.cancelUrl)) {

			webView.setVisibility(View.GONE);
			webView.stopLoading();
			webView.freeMemory();
			meclLayout.removeAllViews();
			webView.destroy();

			finish(); // payment cancelled

			return true;

		} else if (url.startsWith(NavigationUrls.returnUrl)) {

			if (returnHandled)
				return true;
			returnHandled = true;

			webView.setVisibility(View.GONE);
			webView.stopLoading();
			webView.freeMemory();
			meclLayout.removeAllViews();
			webView.destroy();

			// Posting through finishHandler moves onFinished and finish to the Handler's looper,
			// so they run after this WebView callback returns and after onApproved below.
			new Thread() {
				public void run() {

					finishHandler
							.sendEmptyMessage(0);

				}
			}.start();

			paymentCallback.onApproved();

			return true;

		}

		return false;

	}

	@Override
	protected void onCreate(
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paypalmpcl);

		meclLayout = findViewById(R.id.MECLayout);

		webView = findViewById(R.id.webViewPayPalMECL);
		webView.getSettings().setJavaScriptEnabled(
				true);
		webView.getSettings()
				.setLightTouchEnabled(true);
		webView.getSettings()
				.setJavaScriptCanOpenWindowsAutomatically(
						true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(
					WebView view,
					String url) {

				System.out
						.println("onLoadResource url ------"
								+ url);
				handleUrl(url);

			}

			@Override
			public void onPageFinished(
					WebView view,
					String url) {

				System.out
						.println("onPageFinished url ------"
								+ url);
				handleUrl(url);

			}

			@Override
			public boolean shouldOverrideUrlLoading(
					WebView view,
					String url) {

				System.out
						.println("shouldOverrideUrlLoading url ------"
								+ url);

				// True keeps the WebView from loading cancel and return URLs itself.
				return handleUrl(url);

			}

		});
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl(null);

	}

	@Override
	public void onBackPressed() {

		// the back key is ignored on this screen
		return;
	}

}
