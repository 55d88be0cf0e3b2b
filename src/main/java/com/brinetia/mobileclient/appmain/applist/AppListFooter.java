/*
 * Wraps the footer strip found under the given root view: it sets the text shown there, toggles
 * visibility and sets the background color.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.view.View;
import android.widget.TextView;

import app.scanner.FeatureFlags;
import app.scanner.Preconditions;

import com.brinetia.mobileclient.honeywell.R;

public class AppListFooter {
	View footerView;
	TextView footerText;

	public AppListFooter(View appMainLayout, String level, String environment) {
		footerView = appMainLayout.findViewById(R.id.app_main_footer);
		footerText = footerView.findViewById(R.id.footerText);

		// Under the feature flag, fails noticeably when the layout lacks either footer id.
		if (FeatureFlags.featureEnabled) {
			// if there is mismatch in the layouts make noticeable
			Preconditions.check(footerView != null);
			Preconditions.check(footerText != null);
		}

	}

	public void setFooterText(String level, String environment) {
		// Joins the two values with a spaced dash, so "A" and "B" show as "A - B".
		String text = level + " - " + environment;
		footerText.setText(text);
	}

	public void setFooterVisible(boolean visible) {
		if (visible) {
			footerView.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so a hidden footer takes no layout space.
			footerView.setVisibility(View.GONE);
		}

	}

	public boolean isFooterVisible() {
		// Reports false for both GONE and INVISIBLE.
		return footerView.getVisibility() == View.VISIBLE;
	}

	public void setFooterBackground(int backgroundColor) {
		footerView.setBackgroundColor(backgroundColor);
	}

}
