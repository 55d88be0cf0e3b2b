/*
 * Shows a help page in a WebView. onCreate requires the HELP_URL extra, builds the views and
 * starts LoadHelpUrlTask, which asks the server client to resolve that value into a page address
 * off the UI thread. A failed request is traced and its status is recorded on the client session.
 * A null or empty address finishes the activity with result code 2; a non-empty one is loaded into
 * the WebView, which is then made visible. The back key walks the page history before leaving.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cache.list.SessionTracer;
import app.comm.status.ServerStatus;
import app.comm.status.StatusMessages;
import app.login.ClientSession;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;

import java.util.ArrayList;

public class HelpURLActivity extends MCActivity
{
	WebView webView = null;
	ProgressBar progressBar = null;
	TextView titleView = null;
	ImageView closeButton = null;

	String helpUrl = null;
	
	private void setupViews(String title, String url)
	{
		webView = findViewById(R.id.helpurl_webview);
		progressBar = findViewById(R.id.helpurl_webview_progressbar);
		titleView = findViewById(R.id.helpurl_title_textview);
		
		titleView.setText(title);
		closeButton = findViewById(R.id.helpurl_close_imageview);
		// Shows the progress bar while a page loads and keeps every link inside this WebView by
		// loading it here and reporting it as handled.
		webView.setWebViewClient(new WebViewClient() {
	        public void onPageFinished (WebView view, String url){
	           progressBar.setVisibility(android.view.View.GONE);
	           super.onPageFinished(view, url);
	        }
	        public void onPageStarted (WebView view, String url, Bitmap favicon) {
	           // show progress bar on page load
	    	   progressBar.setVisibility(android.view.View.VISIBLE); 
	            super.onPageStarted(view, url, favicon);
	        }
	        
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
	            view.loadUrl(url);
	            return true;
	        }
		});
		
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}
	
	/**
	 * Whatever the client wrote into the builder is returned, whatever the status. On failure the
	 * first entry of the error list is preferred over the generic status text, and that message
	 * and the status ordinal are stored on the session's client state.
	 */
	private static String fetchHelpUrl(String helpUrl)
	{
		StringBuilder sbHelpUrl = new StringBuilder();
		ArrayList<String> errorMessageList = new ArrayList<String>();
	
		ClientSession clientSession = AppMain.appRepository;
		
		ServerStatus status = Services.client.getHelpUrl(helpUrl, sbHelpUrl, errorMessageList);
		
		if (status != ServerStatus.OK)
		{
			String errorMessage = null;
			if (errorMessageList.size() > 0)
			{
				errorMessage = errorMessageList.get(0);
			}
			else
			{
				errorMessage = StatusMessages.getDeviceStatusText(status);
			}
			clientSession.tracer.traceFormatted(SessionTracer.TraceCategory.Comm, "ShowHelpUrl Execute(): ShowHelpURL %s: message status: %s", clientSession.clientState.text, StatusMessages.getStatusDetail(status));
			clientSession.clientState.statusMessage = errorMessage;
			clientSession.clientState.statusCode = status.ordinal();
		}
		
		return sbHelpUrl.toString();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final String appTitle = getIntent().getStringExtra("APPLICATION_TITLE");
		helpUrl = getIntent().getStringExtra("HELP_URL");
		
		if (StringUtils.isEmpty(helpUrl))
		{
			// Without a help address there is nothing to fetch, so the activity fails at once.
			throw new RuntimeException("Help URL parameter not available");
		}
		
		// Must come before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature (Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_help_url);
		
		setupViews(appTitle, helpUrl);
		new LoadHelpUrlTask(this).execute();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
        	webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * doInBackground runs the server request on a worker thread; onPreExecute and onPostExecute
	 * run on the UI thread, so only they touch the views.
	 */
	static class LoadHelpUrlTask extends AsyncTask
	{
		HelpURLActivity activity = null;
		
		public LoadHelpUrlTask(HelpURLActivity activity)
		{
			this.activity = activity;
		}
		
		@Override
		protected Object doInBackground(Object... params)
		{
			return fetchHelpUrl(activity.helpUrl);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			activity.progressBar.setVisibility(android.view.View.GONE);
			if (result != null)
			{
				String helpUrl = (String)result;
				if(helpUrl.isEmpty())
				{
					activity.setResult(2);
					activity.finish();
				}
				else
				{
					activity.webView.setVisibility(android.view.View.VISIBLE);
					activity.webView.loadUrl(helpUrl);
				}
			}
			else
			{
				activity.setResult(2);
				activity.finish();
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			activity.progressBar.setVisibility(android.view.View.VISIBLE);
		}
	}
}
