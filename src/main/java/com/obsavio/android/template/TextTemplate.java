package com.obsavio.android.template;

/**
 * A named text from a wire's texttemplate tag, read through [template:name].
 */
public class TextTemplate {
	private String name;
	private String text;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
