/*
 * Contract for ad backends: build a sized view, toggle test mode.
 */
package com.obsavio.android.container.ad;

import android.view.View;

abstract class AdProvider {

	public abstract View createView(int width, int height);

	public abstract void setTestMode(boolean test);

}
