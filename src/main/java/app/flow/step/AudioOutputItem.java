/*
 * Flow step that plays a sound on the client and then passes control to the next item. load reads
 * "key:value" entries: "snd" picks a sound index from 0 to 5, and "next" names the following
 * connector. render checks that the next reference exists in the app definition. execute maps the
 * index to a sound name on the session, calls hostFocus, and sets the session token to the next
 * connector's label so the flow continues.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.Feedback;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.StringUtils;
import java.util.ArrayList;

final public class AudioOutputItem extends FlowItem {
	private int soundIndex;
	private StringPair nextConnector;

	public AudioOutputItem(String itemId, String itemName) {
		super(itemId, itemName);
	}

	private String getNextName() {
		return nextConnector == null ? "" : nextConnector.label;
	}

	@Override
	public String getTypeName() {
		return "AudioOutput";
	}

	@Override
	public String render(AppDefinition app, String context, String location, int subroutine) {
		StringBuilder rslt = new StringBuilder();
		String desc = getName();
		AppDefinition.validateItemReference(app, rslt, context, location, getTypeName(), desc, getNextName(), Messages.getMessage("NextItem_Next"), subroutine);
		return rslt.toString();
	}

	@Override
	public boolean validate(ClientSession sess, ArrayList<String> data) {
		return true;
	}

	@Override
	public String getDetail() {
		// soundIndex is whatever load accepted, or 0 when no valid "snd" entry was read.
		return String.format("Sound value [%s];", Feedback.effects[soundIndex]);
	}

    @Override
    public boolean load(ClientSession sess, ArrayList<String> data) {
		// found records whether a usable "snd" entry was read. load fails without one even if
		// every other entry parsed, so data ["next:X"] returns false.
		boolean found = false;
		boolean rslt = true;
		try {
			for (int ii=0; ii<data.size(); ii++) {
				ArrayList<String> param = AppDefinition.splitFields(data.get(ii), ':');
				if (param.size() >= 2) {
					if (param.get(0).equals("snd")) {
						String value = param.get(1);
						// An empty "snd" value is skipped and leaves found unchanged.
						if (value.length() > 0) {
							// sound id is valid if in range 0..5.  Default (no sound) is 0.
							try {
								// A value like "abc" throws NumberFormatException, which is logged
								// and fails the load. An out-of-range value like "7" fails it
								// without logging.
								int id = Integer.parseInt(value);
								if (id >= 0 && id <= 5) {
									soundIndex = id;
									found = true;
								}
								else
									rslt = false;
							} catch (Exception zex) {
								sess.tracer.writeLine(StringUtils.formatString("Load() exception: {0}", zex.toString()));
								rslt = false;
							}
						}
					}
					else if (param.get(0).equals("next")) {
						nextConnector = parseConnector(param.get(1), "NextConnector");
					}
				}
			}
		}
		catch (Exception ex) {
			sess.tracer.writeLine(StringUtils.formatString("Load() exception: {0}", ex.toString()));
			rslt = false;
		}

		if (!found)
			rslt = false;
		return rslt;
	}
	
	@Override
	public boolean execute(ClientSession sess, AppDefinition app) {
		// Index 0 skips setting soundFile and calling hostFocus, but the token is still set below.
		if (0 != soundIndex)
		{
			try
			{
				// soundFile is cleared first, so an index matching no case leaves it empty.
				sess.soundFile = "";
				switch(soundIndex)
				{
					case 0:
						sess.soundFile = "none";
					break;
					case 1:
						sess.soundFile = "negative.wav";
					break;
					case 2:
						sess.soundFile = "positive.wav";
					break;
					case 3:
						sess.soundFile = "attention.wav";
					break;
					case 4:
						sess.soundFile = "click.wav";
					break;
					case 5:
						sess.soundFile = "vibrate";
					break;
				}
				sess.hostFocus();
			}
			catch(Exception ex)
			{
				sess.tracer.writeLine(StringUtils.formatString("Execute() exception: {0}", ex.toString()));
			}
		}
		// This runs even when playing the sound threw, so the flow always moves on to the next
		// connector.
		sess.clientState.token = getNextName(); 
		return true;
	}
}
