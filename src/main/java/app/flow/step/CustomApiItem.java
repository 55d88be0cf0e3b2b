package app.flow.step;

import app.marker.Messages;

/**
 * CustomAPI item.
 */
public final class CustomApiItem extends UnsupportedItem {

	/**
	 * Identifies a CustomAPI flow item, supplying its type name and a localized
	 * unsupported-feature message through overrides of its base class.
	 */
	public CustomApiItem(String itemId, String itemName) {
		super(itemId, itemName);
	}

	@Override
	public String getTypeName() {
		return "CustomAPI";
	}

	@Override
	public String getUnsupportedMessage() {
		return Messages.getString(0, "Unsupported_CustomAPI");
	}
}
