package app.flow.step;

import app.marker.Messages;

/**
 * A flow step reported as unsupported, with the type name "ShellCommand" and a looked-up message.
 */
public class ShellCommandItem extends UnsupportedItem {

	public ShellCommandItem(String itemId, String itemName) {
		super(itemId, itemName);
	}

	@Override
	public String getUnsupportedMessage() {

		return Messages.lookup(0, "Unsupported_ShellCmd");

	}

	@Override
	public String getTypeName() {

		return "ShellCommand";

	}

}
