/*
 * Parses a '+'-separated key into id, promo level and environment, and tests whether an AppInfo
 * carries the same three values.
 */
package app.engine;

import app.util.StringUtils;

public class ProfileKey {
	private String id;
	private String promoLevel;
	private String environment;

	private ProfileKey() {
	}

	public static ProfileKey parse(String key) {
		if (StringUtils.isEmpty(key)) {
			return null;
		}
		String[] keyParts = StringUtils.splitByChar(key, '+');

		// The required part count and each part's position come from KeyField, so reordering or
		// adding constants changes parsing; parts after the third are ignored. Example: "A+B+C"
		// gives id "A", promo level "B" and environment "C".
		if (keyParts.length < KeyField.values().length) {
			return null;
		}

		ProfileKey retVal = new ProfileKey();

		retVal.setId(keyParts[KeyField.ID.ordinal()]);
		retVal.setPromoLevel(keyParts[KeyField.PROMO_LEVEL.ordinal()]);
		retVal.setEnvironment(keyParts[KeyField.ENVIRONMENT.ordinal()]);

		return retVal;
	}

	/**
	 * Compares the first, second and third key parts with the app's id, region and product.
	 */
	public boolean matches(AppInfo appInfo) {
		if (appInfo == null) {
			return false;
		}

		return appInfo.getId().equals(id)
				&& appInfo.getRegion().equals(promoLevel)
				&& appInfo.getProduct().equals(environment);
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPromoLevel(String promoLevel) {
		this.promoLevel = promoLevel;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	private enum KeyField {
		ID, PROMO_LEVEL, ENVIRONMENT

	}

}
