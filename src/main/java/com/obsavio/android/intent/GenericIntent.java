/*
 * Opens the "action" parameter as a URI with an ACTION_VIEW intent from the current fragment;
 * every lifecycle hook is empty.
 */
package com.obsavio.android.intent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.ContainerLifecycle;

public class GenericIntent extends LaunchIntent implements ContainerLifecycle {

	@Override
	public void execute() {
		final String action = this.getParam("action");
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(action));
		// startActivity, not startActivityForResult, is used, so this launch asks for no result.
		WireFragment.getInstance().startActivity(intent);

	}

	@Override
	public String getName() {
		return "generic";
	}

	@Override
	public int getRequestCode() {
		return 1;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	@Override
	public String getResult(final int resultCode, final Intent data) {

		// Any code other than RESULT_OK gives null, so no _launchresults is added. RESULT_OK gives
		// an empty string, so oncomplete receives an empty _launchresults.
		if (resultCode != Activity.RESULT_OK) {
			return null;
		}
		return "";
	}

}
