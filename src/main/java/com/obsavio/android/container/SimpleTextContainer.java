/*
 * Shows one TextView inside a layout container and sets it up from string attributes such as text,
 * size, alignment, font, color and insets. applyLayout reads those attributes, attaches the text
 * view, computes a pixel width and height and copies them onto the container's own layout params.
 * When size is "fit" or the fit flag is set, applyState then binary-searches for the largest text
 * size that fits those bounds. Text can arrive later through accept, setText or the onLoad map,
 * and setText reruns applyState once layout params exist.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Html;
import android.text.style.TextAppearanceSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.TypefaceCache;
import com.obsavio.android.properties.ColorProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.Logger2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class SimpleTextContainer extends Container {

	/**
	 * Only ever assigned true; applyState reads it to show the text view again after applyLayout
	 * hid a fitted text.
	 */
	private boolean visibleAfterFit = true;
	private String textValue;
	/**
	 * Character limit enforced in applyLayout and setText; zero or less means no truncation.
	 */
	private int maxLength;
	/**
	 * Suffix added after text cut to maxLength; null adds nothing.
	 */
	private String endCap;
	/**
	 * Upper bound for a fitted width, either a percent of the parent width or a plain integer;
	 * applyLayout fills in a large integer when the attribute is absent.
	 */
	private String maxWidth;
	/**
	 * Stays true until the first applyLayout ends, so a fitted text is hidden only on that first
	 * pass.
	 */
	private boolean firstLayout = true;
	TextView textView;
	/**
	 * Container size at the last fit; applyState returns early while the size matches it.
	 */
	private Point lastSize = null;

	public SimpleTextContainer(Context context) {
        super(context);
        
        // Built on WireFragment's current activity rather than the given context, and only made a
        // child of this container in applyLayout.
        textView = new TextView(WireFragment.currentActivity);
        firstLayout = true;
	}
	
	
	/**
	 * Needs layout params on the text view, so it only runs after applyLayout; the chosen size is
	 * applied in pixels.
	 */
	private void fitTextSize() {
		String txt = this.getText();

		float startsize = textView.getLayoutParams().height;
		float maxsize = startsize;
		float minsize = 0;

		boolean foundMinMax = false;

		textView.setIncludeFontPadding(false);
		// The trailing newline makes every measurement include one extra line; the real text is
		// put back at the end.
		textView.setText(txt + "\n");
		
		int parentWidthSpec = MeasureSpec.makeMeasureSpec(textView.getLayoutParams().width, MeasureSpec.AT_MOST);
		// A second argument of 0 is an unspecified height spec, so the view reports its natural
		// height for the width limit.
		textView.measure(parentWidthSpec, 0);

		
		// Non-positive params (MATCH_PARENT or WRAP_CONTENT) fall back to the parent container's
		// params.
		int targetHeight = textView.getLayoutParams().height > 0 ? textView.getLayoutParams().height : getParentContainer().getLayoutParams().height;
		int targetWidth = textView.getLayoutParams().width > 0 ? textView.getLayoutParams().width : getParentContainer().getLayoutParams().width;
		startsize = maxsize = targetHeight;

		// Binary search for the largest text size that fits the target bounds
		while ((!foundMinMax) && (startsize > 5)) {
			// With a target of 100 px the first midpoint is 50; if it fits, the range becomes 50
			// to 100 and 75 is tried next, otherwise 0 to 50 and 25. The search stops once the
			// range is under 2 px.
			startsize = (maxsize + minsize) / 2;

			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)startsize);
			
			int parentHeightSpec = MeasureSpec.makeMeasureSpec(textView.getLayoutParams().width, MeasureSpec.AT_MOST);
			textView.measure(parentHeightSpec, 0);
			if ((textView.getMeasuredHeight()>targetHeight )||(textView.getMeasuredWidth()>targetWidth)){
				maxsize = startsize;
			}else {
				minsize = startsize;
			}
			if (maxsize - minsize < 2) 
				foundMinMax = true;
		}

		// A scaled "maxsize" attribute caps the result, but only when it is above 5 and below the
		// searched size.
		float possibleSize = DeviceMatcher.scale(this.getAttributeManager().getInt("maxsize", this));
		if (possibleSize > 5 && possibleSize < startsize) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, possibleSize);
		}else if (startsize < 5) { 
			// Sizes below 5 px are raised to 5 px.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,5);
		}else {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) startsize);
		}
		Logger2.debug("SimpleText", "Fit size of text in container `%s` to %.1f.", getName(), textView.getTextSize());

		textView.setText(txt);
	}

	private int horizontalGravity(String alignment) {
		// Any other value, including null, gives left alignment.
		if ("right".equals(alignment))
			return Gravity.RIGHT;
		if ("center".equals(alignment))
			return Gravity.CENTER_HORIZONTAL;
		return Gravity.LEFT;
	}
	
	private int verticalGravity(String alignment) {
		// Any other value, including null, centers vertically.
		if ("top".equals(alignment))
			return Gravity.TOP;
		if ("bottom".equals(alignment))
			return Gravity.BOTTOM;
		return Gravity.CENTER_VERTICAL;
	}


	@Override
	public void applyState() {
		super.applyState();
		
		// Without layout params there are no bounds to fit against yet.
		if (this.getLayoutParams() == null) 
			return;
		
		Point point = new Point(this.getLayoutParams().width, this.getLayoutParams().height);
			
		if (lastSize != null && point.x == lastSize.x && point.y == lastSize.y) {
			return;
		}
		
		if ((textView != null) && (textView.getLayoutParams() != null)) {
			// Only fitted text records lastSize, so other texts reach the visibility step on every
			// call.
			if (getAttributeManager().getBoolean("fit", this)
				|| "fit".equals(getAttributeManager().getString("size", this))) {
				fitTextSize();
				lastSize = point;
			}
	        // This undoes the INVISIBLE set in applyLayout for fitted text, once its size is
	        // known.
	        if (visibleAfterFit) {
	        	this.textView.setVisibility(View.VISIBLE);
	        }
		}
	}
	

	@Override
	public void accept(String tag, String value) {
        // Tags are matched ignoring case.
        if (tag.equalsIgnoreCase("text")) {
            setText(value);
        } else if (tag.equalsIgnoreCase("color")) {
        	if (textView != null) 
        		textView.setTextColor(this.parseColor(value, Color.BLACK));
			// The color also goes to the base class so it keeps the attribute.
			super.accept(tag, value);
		} else if (tag.equalsIgnoreCase("ENCODEDTEXT")) {
			try {
				// URL decoding turns %xx escapes into UTF-8 characters and '+' into a space before
				// the text is set.
				setText(URLDecoder.decode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Logger2.warn("SimpleText", "UTF-8 is unsupported? %s", e.getMessage());
			}
		} else {
			super.accept(tag, value);
		}
    }

	/**
	 * Returns the attribute including any values under text.
	 */
	@Override
	public String getAttributeValue(String key) {
		// The text key gives the processed field value (HTML-decoded, line breaks converted), not
		// the stored raw attribute; other keys give "" instead of null.
		if ("text".equalsIgnoreCase(key)) {
			return this.textValue;
		}
		String value = super.getAttributeValue(key);
		return (value == null) ? "" : value;
	}
	
	/**
	 * Returns a height in px; "lheight" replaces "height" in landscape.
	 */
	int parseTextHeight(String height, String landscapeHeight) {
		if (DeviceMatcher.isLandscape())
			if (landscapeHeight != null) {
				height = landscapeHeight;
			}
		
		if ((height == null) || (height.isEmpty())) {
			return LayoutParams.MATCH_PARENT;
		}

		if ("fit".equals(height)) {
			setFitHeight(true);
			
			// Reads the text view's width, so applyLayout sets the width first.
			int specWidth = MeasureSpec.makeMeasureSpec(textView.getLayoutParams().width,
			        MeasureSpec.EXACTLY);
			textView.measure(specWidth, 0);
			return textView.getMeasuredHeight() + this.getPaddingTop() + this.getPaddingBottom();
		} else if (height.indexOf("%") > 0) {
			// The number must come before the suffix: "50%" with a parent height of 800 gives 400.
			return (int) ((Float.parseFloat(height.substring(0, height.indexOf("%")))
			        / 100.0) * this.getParentHeight());
		} else if (height.indexOf("px") > 0) {
			// A "px" suffix and a bare number take the same path, both scaled by DeviceMatcher.
			return DeviceMatcher.scale(
			        (int) Float.parseFloat(height.substring(0, height.indexOf("px"))));
		} else {
			return DeviceMatcher.scale((int) Float.parseFloat(height));
		}
	}

	@Override
    public void applyAttributes() {
			super.applyAttributes();
        
			// Each setter forwards the new color to the text view after storing it.
			propertyManager.addProperty(new ColorProperty("color", Property.Access.ReadWrite) { 
				@Override
				public void setValue(Integer color) {
					super.setValue(color);
					SimpleTextContainer.this.textView.setTextColor(color);
				}
			});

			propertyManager.addProperty(new ColorProperty("linkcolor", Property.Access.ReadWrite) { 
				@Override
				public void setValue(Integer color) {
					super.setValue(color);
					SimpleTextContainer.this.textView.setLinkTextColor(color);
				}
			});

			// The background starts transparent unless set.
			propertyManager.addProperty(new ColorProperty("background", Property.Access.ReadWrite, Color.TRANSPARENT) { 
				@Override
				public void setValue(Integer color) {
					super.setValue(color);
					SimpleTextContainer.this.textView.setBackgroundColor(color);
				}
			});

	}
	
    String getText() {
    	return textView.getText().toString();
    }
	
    public TextView getTextView() {
    	return textView;
    }
	
	@Override
	public void applyLayout() {
		super.applyLayout();
		textView.setIncludeFontPadding(false);
		textView.setLineSpacing(0, 1);
		textView.setPadding(0, 0, 0, 0);

		// Fresh MATCH_PARENT params on every layout pass, replaced later by the parsed width and
		// height.
		WireLayout.LayoutParams layoutParams = new WireLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		textView.setLayoutParams(layoutParams);
		
		String alignment = this.getAttributeManager().getString("alignment", this);
		String vAlignment = this.getAttributeManager().getString("valignment", this);
		String height = getAttributeManager().getString("height", this);
		String width = getAttributeManager().getString("width", this);
		String landscapeHeight = getAttributeManager().getString("lheight", this);
		String landscapeWidth = getAttributeManager().getString("lwidth", this);
		String font = getAttributeManager().getString("font", this);
		this.textValue = getAttributeManager().getString("text", this);
		String size = getAttributeManager().getString("size", this);
		String color = getAttributeManager().getString("color", this);
		boolean clipboard = getAttributeManager().getBoolean("clipboard", this);
		getAttributeManager().getString("fit", this);
		String leftInsetString = getAttributeManager().getString("leftinset", this);
		String rightInsetString = getAttributeManager().getString("rightinset", this);
		boolean decode = getAttributeManager().getBoolean("decode", this);
		maxLength = getAttributeManager().getInt("maxlength", this);
		endCap = getAttributeManager().getString("endcap", this);
		maxWidth = getAttributeManager().getString("maxwidth", this);
		// A plain integer, so parseTextWidth can read it with Integer.parseInt.
		if (maxWidth == null) 
			maxWidth = "10000000";
		
		// Turn on all options of android:autoLink - links and highlighting.
		boolean enableLinks = getAttributeManager().getBoolean("links", this);
		String sizeMode = getAttributeManager().getString("sizemode", this);
		int shadowRadius = getAttributeManager().getInt("shadowradius", this);
		int shadowXOffset = getAttributeManager().getInt("shadowxoffset", this);
		int shadowYOffset = getAttributeManager().getInt("shadowyoffset", this);
		float shadowOpacity = getAttributeManager().getFloat("shadowopacity", this);
		
		
		int horizontalGravity = horizontalGravity(alignment);

		int verticalGravity = verticalGravity(vAlignment);
		
		textView.setGravity(horizontalGravity | verticalGravity);
		// The text view becomes this container's only child; any other views are removed first.
		if (textView.getParent() != this) {

			// Keep the layout params of a set text
			WireLayout.LayoutParams oldParams = (WireLayout.LayoutParams) textView.getLayoutParams();

			removeAllViews();
			addView(textView);
			if (oldParams != null) {
				textView.setLayoutParams(oldParams);
			}
		}

		if (leftInsetString != null || rightInsetString != null) {
			// Both insets share one try, so a bad value in either leaves the padding at zero on
			// both sides; "8" becomes DeviceMatcher.scale(8) px.
			try {
				int leftInset = 0;
				int rightInset = 0;
				if (leftInsetString != null) {
					leftInset = DeviceMatcher.scale(Integer.parseInt(leftInsetString));
				}
				
				if (rightInsetString != null) {
					rightInset = DeviceMatcher.scale(Integer.parseInt(rightInsetString));
				}
				textView.setPadding(leftInset, 0, rightInset, 0);
			}catch (NumberFormatException ex) {
				Logger2.error("SimpleText", "Invalid inset attribute in "+getName()+" container ("+leftInsetString+").  Defaulting to zero.");
			}
		}

		if (decode) {
				// HTML markup is reduced to its plain text.
				if (textValue != null)
					textValue = Html.fromHtml(textValue).toString();
		}

		if (enableLinks)
			textView.setAutoLinkMask(Linkify.ALL);

		if (textValue != null) {
			// A literal backslash-n in the attribute becomes a real line break.
			textValue = textValue.replace("\\n", "\n");
			textView.setText( textValue);
		}
		
		// With maxlength 5, endcap "..." and text "Hello world", the view shows "Hello...".
		if ((maxLength > 0) && (textValue != null) && (textValue.length() > maxLength)) {
			if (endCap != null) {
				textView.setText(textValue.substring(0, maxLength) + endCap);
			}else {
				textView.setText(textValue.substring(0, maxLength));
			}
		}

		// Default to sans serif when no font is given.
		if (font == null) {
            textView.setTypeface(Typeface.SANS_SERIF);
		} else {
			Typeface typeface = TypefaceCache.getTypeface(font);
			textView.setTypeface(typeface);
		}

		if ((size != null) && (!size.isEmpty()) && (!"fit".equals(size))) { 
			// "px" mode takes the size as pixels; otherwise TextView's default unit, scaled
			// pixels, applies.
			if ("px".equals(sizeMode))
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,Float.valueOf(size));
			else
				textView.setTextSize(Float.valueOf(size));
		}else {
			// A fitted text stays hidden on its first layout until its size has been computed.
			if ("fit".equals(size)) {
				// Hidden only on the first layout and only if the container is not fully
				// transparent; applyState shows it again.
				if (firstLayout && this.getAlpha() > 0) {
					visibleAfterFit = true;
					this.textView.setVisibility(View.INVISIBLE);
				}
			}else {
				// With no size given, the platform's small text appearance size is used.
				TextAppearanceSpan textSpan = new TextAppearanceSpan(WireFragment.getCurrentActivity(), android.R.style.TextAppearance_Small);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSpan.getTextSize());
			}
		}
		this.firstLayout = false;
		
		if ((color != null) && (!color.isEmpty())) {
			try {
				// Falls back to gray when parsing fails.
				textView.setTextColor(this.parseColor(color, Color.GRAY));
			} catch (IllegalArgumentException ex) {
				Logger2.error("SimpleText", "Invalid color " + color + " in text tag " + getName() + ".");
				textView.setTextColor(Color.GRAY);
			}
		}

		if (this.hasAttribute("linkcolor")) {
			// White is the fallback, so a result equal to white counts as a parse failure: it is
			// logged and the link color stays unchanged.
			int linkColor = this.parseColor(getAttribute("linkcolor"), Color.WHITE);
			if (linkColor == Color.WHITE) {
				Logger2.error("SimpleText", "Invalid `linkcolor` for text `%s`: `%s`.", getPath(), getAttribute("linkcolor"));
			} else {
				textView.setLinkTextColor(linkColor);
			}
		}
		
		applyShadow(shadowRadius, shadowXOffset, shadowYOffset, shadowOpacity);

		if (clipboard)
			textView.setTextIsSelectable(true);

		// Width comes before height because a fitted height is measured at that width.
		textView.getLayoutParams().width = parseTextWidth(width, landscapeWidth);
		textView.getLayoutParams().height = parseTextHeight(height, landscapeHeight);
		
		if (this.getLayoutParams() != null) {
			// The container copies the text view's size.
			this.getLayoutParams().width = textView.getLayoutParams().width;
			this.getLayoutParams().height = textView.getLayoutParams().height;
			this.setLayoutBuilt(true);
		}
	}

	/**
	 * The attribute is stored even when there is no text view. Here the length check runs on the
	 * converted value, where "\\n" counts as one line break.
	 */
	void setText(String value) {
	  // The raw value is stored even when no text view exists yet; the length check then runs on
	  // the converted value, where a literal backslash-n counts as one character.
	  getAttributeManager().setAttribute("text", value);

	  if (textView == null) return;

		textValue = value.replace("\\n", "\n");
			if ((maxLength > 0) && (textValue != null) && (textValue.length() > maxLength)) {
				if (endCap != null) {
					textView.setText(textValue.substring(0, maxLength) + endCap);
				}else {
					textView.setText(textValue.substring(0, maxLength));
				}
			}else {
				textView.setText(textValue);
			}
    
    // Runs applyState only once layout exists; at an unchanged fitted size it returns early, so
    // the text size stays as it was. Its exceptions are logged, not thrown.
    if (textView.getLayoutParams() != null) {
      try {
        applyState();
      }catch (Exception ex) {
        Logger2.error("SimpleText", ex, "Error postprocessing after setting text: %s.", ex.getMessage());
      }
    }
	}

  public void setTextView(TextView tv) {
    // The new view is not attached here; applyLayout makes it the only child.
    textView = tv;
  }

	/**
	 * Returns the width in px. "lwidth" replaces "width" in landscape, and the formats match
	 * parseTextHeight but use the parent width.
	 */
	int parseTextWidth(String width, String landscapeWidth) {

		if (DeviceMatcher.isLandscape())
			if (landscapeWidth != null) {
				width = landscapeWidth;
			}

		if ((width == null) || (width.isEmpty()))
			return LayoutParams.MATCH_PARENT;

		if ("fit".equals(width)) {
			setFitWidth(true);
			// Both specs unspecified, so this is the text's natural single-pass width.
			textView.measure(0, 0);
			float textWidth = textView.getMeasuredWidth();
			int maxWidthInt;
			
			// With maxwidth "50%" and a parent width of 600 the cap is 300, so text measuring 420
			// gets 300 and text measuring 250 keeps 250.
			if (maxWidth.indexOf("%") > 0) {
				maxWidthInt = (int) ((Float.parseFloat(maxWidth.substring(0, maxWidth.indexOf("%")))
				        / 100.0) * this.getParentWidth());
			} else {
				maxWidthInt = Integer.parseInt(maxWidth);
			}

			if (maxWidthInt < textWidth) {
				return maxWidthInt;
			}else {
				return textView.getMeasuredWidth();
			}
		} else if (width.indexOf("%") > 0) {
			return (int) ((Float.parseFloat(width.substring(0, width.indexOf("%")))
			        / 100.0) * this.getParentWidth());
		} else if (width.indexOf("px") > 0) {
			return DeviceMatcher.scale(
			        (int) Float.parseFloat(width.substring(0, width.indexOf("px"))));
		} else {
			return DeviceMatcher.scale((int) Float.parseFloat(width));
		}
	}

  /**
   * Draws a black shadow only when the radius or an offset is positive; negative offsets on their
   * own add none.
   */
  private void applyShadow(int shadowRadius, int shadowXOffset, int shadowYOffset, float shadowOpacity) {
    if ((shadowRadius > 0) || (shadowXOffset > 0) || (shadowYOffset > 0)) {
        textView.setShadowLayer(shadowRadius, shadowXOffset, shadowYOffset, Color.BLACK);
    }
  }

  	@Override
  	public void applyAttributes(Map<String, String> attrs) {

		// Only the "text" entry is stored; when the map has no "text" key, each key is logged as
		// unknown.
		for(String attribute: attrs.keySet()){
			if (attrs.containsKey("text")) {
				getAttributeManager().setAttribute("text", attrs.get("text"));
			}else {
				Logger2.error("SimpleText", "Unknown attribute %s passed to %s in onLoad.", attribute, "SimpleText");
			}
		}
	}
}
