/*
 * Shows the text of one list cell or group header, keeping its own copy of the string, which
 * onLayout measures to choose gravity, left padding and ellipsizing. It also carries placement
 * data (line number, column number, width percentage and label height) that the row builder reads
 * when it arranges cells. applyHeaderStyle stores the header colours, font and justification in
 * the row component and then copies them onto the view, while applyControlStyle styles a data cell
 * from its label and records its foreground colour for later restoring.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import app.formula.Value;
import app.engine.AppDefinition;
import app.form.controls.FormulaIndexedLabel;
import app.form.controls.ListViewControl;
import app.image.source.FontSource;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.component.PlotComponent;

import java.util.Locale;

public class FormTextView extends AppCompatTextView {
	int labelHeight;
	/**
	 * Kept here rather than in the base view: setText(String) and getText read and write only this
	 * field, and onLayout measures it.
	 */
	private String text;
	/**
	 * Set once the text has been wider than the screen and never cleared, so every later layout
	 * takes the left-gravity branches.
	 */
	boolean overflowing;
	/**
	 * Gravity that onLayout applies while the text has never overflowed; applyHeaderStyle sets it
	 * from the header justification.
	 */
	public int gravity;
	private int percentage;
	private int lineNumber;
	private int colNumber;
	public int defaultTextColor = Color.BLACK;
	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Paint paint = this.getPaint();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		// The text is measured against the full screen width in pixels, not the view width; a
		// wider text is pinned left with no left padding so its start stays visible.
		if(paint.measureText(text) > dm.widthPixels){
			overflowing = true;
			setGravity(Gravity.LEFT);
			setPadding(0, this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
		}else if(!overflowing){
			setGravity(gravity);
		}else{
			// Reached only after an earlier overflow: gravity stays left, and centring is imitated
			// with left padding of half the spare width, e.g. a 300 px view and 100 px of text
			// give padding 100; otherwise the current left padding is kept.
			int paddingLeft = this.getPaddingLeft();
			
			if(gravity == Gravity.CENTER && this.getWidth() > paint.measureText(text)){
				paddingLeft = (int)(this.getWidth() - paint.measureText(text)) / 2;
			}
			
			setPadding(paddingLeft,this.getPaddingTop(),this.getPaddingRight(),this.getPaddingBottom());
			setGravity(Gravity.LEFT);
		}
		
		// Independently of the screen check, text wider than this view is forced onto one line and
		// cut with an ellipsis at the end, and this is not undone on later layouts.
		if(paint.measureText(text) > this.getWidth()){
			this.setSingleLine(true);
			this.setEllipsize(TextUtils.TruncateAt.END);	
		}	
		
	    super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public FormTextView(Context context) {
		super(context);
	}

	public void applyHeaderStyle(ListViewControl list, FormTextView text, PlotComponent row) {  
		// Header transparency is capped at 50 before being turned into an alpha value; an
		// unparsable colour name falls back to light grey, as it does for the foreground.
		int backgroundProp = ColorParser.parseColor(
				AppDefinition.unquote(list.groupHeaderBackground.toLowerCase(Locale.US)), 
				Color.LTGRAY, ColorParser.toAlpha(capAt50(list.backgroundTransparency))); 
		
		// row.headerBackgroundColor and row.headerForegroundColor hold the background and
		// foreground colours, which are read back below.
		row.headerBackgroundColor = backgroundProp; 
		
		int foregroundProp = ColorParser.parseColor(
				AppDefinition.unquote(list.groupHeaderForeground.toLowerCase(Locale.US)), 
				Color.LTGRAY); 
		
		row.headerForegroundColor = foregroundProp; 
		
		boolean bold = list.groupHeaderFontBold;
		boolean italic = list.groupHeaderFontItalic;
		boolean underline = list.groupHeaderFontUnderline;
		int justification = list.groupHeaderJustification;
		
		row.textStyle.setBold(bold);
		row.textStyle.setItalic(italic);
		row.textStyle.setUnderlined(underline);
		row.headerJustification = justification;
		
		// Type 2 uses the number and type 1 parses the text, while any other type leaves the size
		// at 0; the view's size changes only when a value exists.
		Value sizeVal = list.takeValue("GroupHeaderFontSize",AppMain.appRepository);
		
		if(sizeVal!=null)
		{
 			float sz = 0;
			switch (sizeVal.type)
			{
				case 2:
					sz = (float)sizeVal.number;
					break;
				case 1:
					try 
					{
						sz = Float.parseFloat(sizeVal.text);
					} 
					catch (Exception e) 
					{
						// an unparsable size leaves the size at 0
					}
					break;
			}
			
			row.textStyle.setSize(sz);
			
			text.setTextSize(row.textStyle.getSizeUnit(), row.textStyle.getSize());			
		}

		Value fontVal = list.takeValue("GroupHeaderFont",AppMain.appRepository);
		
		if (fontVal != null)
		{
			if (!StringUtils.isEmpty(fontVal.text))
			{
				row.textStyle.setFontName(AppDefinition.unquote(fontVal.text));
			}
		}
		
		text.setTypeface(row.textStyle.getTypeface());
		text.setBackgroundColor(row.headerBackgroundColor);
		text.setTextColor(row.headerForegroundColor); 
		
		// Justification 0 is left, 1 right and 2 centre, and any other value leaves the gravity
		// untouched; text.gravity is stored too because onLayout reapplies that field.
		if (row.headerJustification == 0)
		{
			text.gravity = Gravity.LEFT; //left	
			text.setGravity(text.gravity);	
		}
		else if (row.headerJustification == 2)
		{
			text.gravity = Gravity.CENTER;	
			text.setGravity(text.gravity);	
		}
		else if (row.headerJustification == 1)
		{
			text.gravity = Gravity.RIGHT; //right
			text.setGravity(text.gravity);	
		}
		
	}

	public int getColNumber() {
		return colNumber;
	}
	public int getLabelHeight() {
		return labelHeight;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public void setHeight(int height){
		labelHeight = height;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setColNumber(int colNumber) {
		this.colNumber = colNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	/**
	 * Clamps to 0..100, e.g. 150 becomes 100 and -5 becomes 0, since the row builder divides it by
	 * 100 to get a layout weight.
	 */
	public void setPercentage(int percentage) {
		if(percentage < 0){
			this.percentage = 0;
		}else if (percentage > 100){
			this.percentage = 100;
		}else{
			this.percentage = percentage;
		}
	}

	/**
	 * This overload for String arguments only stores the string for measuring and for getText; it
	 * does not hand it to the base view.
	 */
	public void setText(String t){
		text = t;
	}

	@Override
	public String getText(){
		return text;
	}

	public void applyControlStyle(ListViewControl list, FormulaIndexedLabel label) {
		
		// Sizes are in scale-independent pixels, and an empty, unparsable or zero size all end up
		// as 10.
		if(!StringUtils.isEmpty(label.fontSize)){
			float size;
			try {
				size = Float.parseFloat(AppDefinition.unquote(label.fontSize));
			} catch (NumberFormatException e) {
				size = 10;
			}
			if(size == 0){
				size = 10;
			}
			 
			setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}else{
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		
		if(!StringUtils.isEmpty(label.fontFamily)){
			FontSource fnt = new FontSource();
			 
			setTypeface(fnt.load(label.fontFamily));
			
		}
		
		int backgroundProp = ColorParser.parseColor(
				AppDefinition.unquote(label.backgroundColor), Color.TRANSPARENT); 
		
		int foregroundProp = ColorParser.parseColor(
				AppDefinition.unquote(label.foregroundColor), Color.BLACK); 
		
		boolean bold = label.bold;
		boolean italic = label.italic;
		boolean underline = label.underline;
		int justification = label.justification;
		
		setBackgroundColor(backgroundProp); 
		setTextColor(foregroundProp); 
		// Saved so restoreForeground in the row can give each cell this colour back after
		// setForegroundColor has changed it.
		defaultTextColor = foregroundProp;
		
		// style bits: 1 bold, 2 italic, 4 underline
		int style = 0;
		
		if (bold)
		{
			style |= 1;
		}
		
		if (italic)
		{
			style |= 2;
		}
		
		if (underline)
		{
			style |= 4;
 		}
		
		TextStyleUtils.applyStyle(this, style);
		
		if (justification == 0)
		{
			this.setGravity(Gravity.LEFT);				
		}
		else if (justification == 2)
		{
			this.setGravity(Gravity.CENTER);				
		}
		else if (justification == 1)
		{
			this.setGravity(Gravity.RIGHT);				
		}
	}
	
	/**
	 * Limits a transparency percentage to 50, e.g. 80 becomes 50.
	 */
	private int capAt50(int col)
	{
		if (col > 50) return 50;
		
		return col;
	}
}
