/*
 * Holds a theme's title, fonts, body image, and header and body colours, filled by load from
 * code/value rows and read through getters. load first resets every field to built-in defaults, so
 * the field initialisers for title and theme hold only until load runs. The colour and title
 * getters pass the stored text through FormulaParser.evaluateText with the session given to load.
 * The font, image and theme getters return the raw text.
 */
package app.cache.list;

import app.formula.FormulaParser;
import app.login.ClientSession;
import app.marker.Messages;

public class ThemeConfig {
	private ClientSession context;
	private String headerFont;
	private String headerTextColor;
	private String headerBackgroundColor;
	private String headerDividerColor;
	private String bodyPanelColor;
	private String bodySeparatorColor;
	private String bodyTextColor;
	private String bodyFont;
	private String bodyImage;
	private String title = Messages.getString(0, "ProgramName");
	private String theme = "DEFAULT";
	
	protected ThemeConfig() {
	}
	
	/**
	 * Title and theme become null here, so after load they stay null unless HT or HIS rows supply
	 * them.
	 */
	private void resetDefaults() {
		theme = null;
		title = null;
		headerFont = null;
		headerTextColor = "#000000";
		headerBackgroundColor = "#FFFFFF";
		headerDividerColor = "#000000";
		bodyPanelColor = "#FFFFFF";
		bodySeparatorColor = "#8c8989";
		bodyTextColor = "#000000";
		bodyFont = null;
		bodyImage = null;
	}
	
	/**
	 * Rows shorter than two entries, rows with a null code and rows with an unknown code are
	 * ignored, and a repeated code keeps its last value. Example: {"HBC","#202020"} replaces the
	 * default white header background. HIS and BDI values go through Messages.getMessage with the
	 * raw value passed as both arguments.
	 */
	protected void load(String[][] theme, ClientSession context) {
		this.context = context;
		resetDefaults();

		for (int i = 0; i < theme.length; i++) {
			if (theme[i].length > 1 && theme[i][0] != null) {
				if ("HIS".equals(theme[i][0]))
					this.theme = Messages.getMessage(theme[i][1], theme[i][1]);
				else if ("HT".equals(theme[i][0]))
					this.title = theme[i][1];
				else if ("HFF".equals(theme[i][0]))
					this.headerFont = theme[i][1];
				else if ("HTC".equals(theme[i][0]))
					this.headerTextColor = theme[i][1];
				else if ("HBC".equals(theme[i][0]))
					this.headerBackgroundColor = theme[i][1];
				else if ("HDC".equals(theme[i][0]))
					this.headerDividerColor = theme[i][1];
				else if ("BPC".equals(theme[i][0]))
					this.bodyPanelColor = theme[i][1];
				else if ("BSC".equals(theme[i][0]))
					this.bodySeparatorColor = theme[i][1];
				else if ("BTC".equals(theme[i][0]))
					this.bodyTextColor = theme[i][1];
				else if ("BFF".equals(theme[i][0]))
					this.bodyFont = theme[i][1];
				else if ("BDI".equals(theme[i][0]))
					this.bodyImage = Messages.getMessage(theme[i][1], theme[i][1]);
			}
		}
	}
	
	public String getBodyFont() {
		return this.bodyFont;
	}

	public String getBodyPanelColor() {
		return FormulaParser.evaluateText(context, this.bodyPanelColor);
	}
	
	public String getBodySeparatorColor() {
		return FormulaParser.evaluateText(context, this.bodySeparatorColor);
	}
	
	public String getBodyTextColor() {
		return FormulaParser.evaluateText(context, this.bodyTextColor);
	}
	
	public String getHeaderBackgroundColor() {
		return FormulaParser.evaluateText(context, this.headerBackgroundColor);
	}
	
	public String getHeaderDividerColor() {
		return FormulaParser.evaluateText(context, this.headerDividerColor);
	}
	
	public String getHeaderFont() {
		return this.headerFont;
	}
	
	public String getTheme() {
		return this.theme;
	}
	
	public String getTitle() {
		return FormulaParser.evaluateText(context, this.title);
	}
	
	public String getHeaderTextColor() {
		return FormulaParser.evaluateText(context, this.headerTextColor);
	}
	
	/**
	 * Returns raw values in the fixed order body image, body font, header font, theme; entries may
	 * be null.
	 */
	public String[] getFontsAndImages() {
		return new String[] {bodyImage, bodyFont, headerFont, theme};
	}
	
	public String getBodyImage() {
		return this.bodyImage;
	}
}
