/*
 * Plain mutable holder with one getter and one setter per field and no checks. Unset references
 * stay null. Unset colors stay 0, which as an Android color int is fully transparent. Every value
 * is stored exactly as given.
 */
package com.brinetia.mobileclient.appmain.applist;

import app.cache.list.RepositoryFile;

/**
 * The header's logo, theme name, font, title and colors, as AppListStyleBuilder reads them from
 * the theme.
 */
public class AppMenuItemStyle {

	/**
	 * Null until setIcon has been called.
	 */
	private RepositoryFile icon;
	private String name;
	private String fontName;
	private String title;
	private int backgroundColor;
	private int titleColor;
	private int dividerColor;

	public RepositoryFile getIcon() {
		return icon;
	}

	public void setIcon(RepositoryFile icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Like the title and divider colors, this is a packed int and 0 until set.
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getDividerColor() {
		return dividerColor;
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
	}
}
