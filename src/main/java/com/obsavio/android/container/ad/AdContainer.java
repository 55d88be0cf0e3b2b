/*
 * Places an ad view in a styled panel during layout. It reads the provider name, the ad id from
 * the root view, the mode and the unit name, and checks the attribute each provider requires. It
 * then builds the provider class by reflection from a fixed name-to-class table. The provider's
 * view is sized to this panel and added as a child, and "test" mode switches the provider into
 * test mode.
 */
package com.obsavio.android.container.ad;

import android.content.Context;

import com.obsavio.android.container.StyledPanel;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.util.Logger2;

import java.util.HashMap;
import java.util.Map;

public class AdContainer extends StyledPanel {

	private final Map<String, String> providers;
	private AdProvider adProvider;

	public AdContainer(Context context) {
		super(context);

		providers = new HashMap<String, String>();
		providers.put("medialet", "com.obsavio.android.container.ad.Medialet");
		providers.put("doubleclick", "com.obsavio.android.container.ad.Doubleclick");
	}

	@Override
	public void applyLayout() {
		super.applyLayout();

		String adProviderName = getAttributeManager().getString("adprovider", this);
		String adId = getRootView().getAttributeManager().getString("adid", getRootView());
		String mode = getAttributeManager().getString("mode", this);
		String unitName = getAttributeManager().getString("unitname", this);

		// Each early return skips setLayoutBuilt, so the layout stays unbuilt.
		if (adProviderName == null) {
			return;
		} else if ("medialet".equals(adProviderName) && adId == null) {
			Logger2.warn("Ad", "The 'adid' attribute is required for Medialet ads.");
			return;
		} else if("doubleclick".equals(adProviderName) && unitName == null) {
			Logger2.warn("Ad", "The 'unitname' attribute is required for Doubleclick ads.");
			return;
		}

		String implClass = providers.get(adProviderName);
		if (implClass == null) {
			return;
		}

		// Provider implementations are loaded by name and take the attribute manager
		try {
			// The class needs a constructor taking an AttributeManager; any failure is logged and
			// layout stops here.
			adProvider = (AdProvider) Class.forName(implClass).getConstructor(AttributeManager.class).newInstance(getAttributeManager());
		} catch (Exception e) {
			Logger2.error("Ad", e, "Error initializing ad provider: " + e.getMessage());
			return;
		}

		if (adProvider != null) {
			if ("test".equals(mode)) {
				adProvider.setTestMode(true);
			}
			addView(adProvider.createView(getLayoutParams().width, getLayoutParams().height));
		}

		setLayoutBuilt(true);
	}

	@Override
	public void applyState() {

	}

}
