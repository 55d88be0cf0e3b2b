/*
 * Settings entry that previews sample text in a chosen font and size, starting from the configured
 * app font name and height. The setters only store new values, which take effect the next time the
 * preference view is bound.
 */
package com.brinetia.mobileclient.screens;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.marker.Messages;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;

public class FontPreviewPreference extends Preference
{

	private TextView textView;
	private Typeface typeface;
	private int textSize;

	public FontPreviewPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		typeface = ScreenPreferences.typefaceFor(AppMain.appRepository.configStore.getAppFontName());
		textSize = AppMain.appRepository.configStore.getAppFontHeight();
		setLayoutResource(R.layout.screen_font_sample);
	}

	public void setTextSize(int textSize)
	{
		this.textSize = textSize;
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		textView = view.findViewById(R.id.screen_font_sample_txt);
		textView.setText(Messages.getText("ScreenFontSample"));

		if (typeface != null)
		{
			textView.setTypeface(typeface);
		}

		// Zero keeps the layout's own text size; any other value is applied in dip units.
		if (textSize != 0)
		{
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		}
	}

	public void setTypeface(Typeface typeface)
	{
		this.typeface = typeface;
	}
}
