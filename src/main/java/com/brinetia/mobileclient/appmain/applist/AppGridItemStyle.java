/*
 * Plain mutable holder with no defaults and no checks: until a setter runs, image and font are
 * null and the colors and size are 0. AppMenuListAdapter reads the text color, font and panel
 * color for each row. The panel color is applied only to unpaged list rows.
 */
package com.brinetia.mobileclient.appmain.applist;

import app.cache.list.RepositoryFile;

/**
 * The body style of the app entries: default image, colors, text size and font, as
 * AppListStyleBuilder reads them from the theme.
 */
public class AppGridItemStyle {

	private RepositoryFile image;
	private int separatorColor;
	private int panelColor;
	private int textColor;
	private float textSize;
	private String font;
	private boolean hasFooter;

	/**
	 * Null until setImage has been called.
	 */
	public RepositoryFile getImage() {
		return image;
	}

	public void setImage(RepositoryFile image) {
		this.image = image;
	}

	public void setSeparatorColor(int separatorColor) {
		this.separatorColor = separatorColor;
	}

	public int getPanelColor() {
		return panelColor;
	}

	public void setPanelColor(int panelColor) {
		this.panelColor = panelColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	/**
	 * Passed to the typeface resolver by AppMenuListAdapter; the font is applied only when it
	 * resolves to a non-null face.
	 */
	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public void setHasFooter(boolean hasFooter) {
		this.hasFooter = hasFooter;
	}
}
