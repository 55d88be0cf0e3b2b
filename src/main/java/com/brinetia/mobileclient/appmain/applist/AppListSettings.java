package com.brinetia.mobileclient.appmain.applist;

/**
 * Footer settings of the launcher: the promotion level and environment shown in the footer, and
 * whether the footer is shown at all (only when both are known).
 */
public class AppListSettings {
	private final String promoLevel;
	private final String environment;
	private final boolean footerEnabled;

	public AppListSettings(String promoLevel, String environment, boolean footerEnabled) {
		this.promoLevel = promoLevel;
		this.environment = environment;
		this.footerEnabled = footerEnabled;
	}

	public String getFooterTitle() {
		return promoLevel;
	}

	public String getFooterSubtitle() {
		return environment;
	}

	public boolean isFooterEnabled() {
		return footerEnabled;
	}
}
