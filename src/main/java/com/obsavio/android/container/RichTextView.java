/*
 * Renders HTML text with tappable links and runs the "onnavigation" action with the tapped URL.
 * The "text" property holds the source markup. setText() writes the property, and the property
 * setter calls setText(). The updatingText flag stops that loop from recursing. applyLayout()
 * renders the property into the text view and installs LinkClickMovement, which routes link taps
 * to runNavigationAction().
 */
package com.obsavio.android.container;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;
import com.obsavio.android.util.Logger2;

public class RichTextView extends SimpleTextContainer {
  private String navigationAction = null;
  /**
   * Set while setText() writes the property, so the property setter does not call setText() again.
   */
  private boolean updatingText = false;

  public RichTextView(Context context) {
    super(context);
  }

  /**
   * The markers are removed wherever they appear, not only at the ends. For example,
   * "<![CDATA[<b>Hi</b>]]>" becomes "<b>Hi</b>".
   */
  private String stripCdata(String text) {
    // Strips the CDATA markers from the text before it is parsed as HTML.
    text = text.replace("<![CDATA[", "");
    text = text.replace("]]>", "");
    return text;
  }

  /**
   * Computes the text view's size from height/width and lheight/lwidth, then copies it to this
   * container so both match. Both views must already have layout params.
   */
  void applySizeAttributes() {
    String h = getAttributeManager().getString("height", this);
    String w = getAttributeManager().getString("width", this);
    String lh = getAttributeManager().getString("lheight", this);
    String lw = getAttributeManager().getString("lwidth", this);

    textView.getLayoutParams().width = parseTextWidth(w, lw);
    textView.getLayoutParams().height = parseTextHeight(h, lh);

    getLayoutParams().width = textView.getLayoutParams().width;
    getLayoutParams().height = textView.getLayoutParams().height;
  }

  @Override
  public String getAttributeValue(String name) {
    // Answers "text", in any case, from the live property rather than from the declared attribute.
    if ("text".equalsIgnoreCase(name))
      return propertyManager.getString("text");
    else
      return super.getAttributeValue(name);
  }

  @Override
  public void applyAttributes() {
    super.applyAttributes();

    propertyManager.addProperty(new StringProperty("text", Property.Access.ReadWrite, "") {
      @Override
      public void setValue(String value) {
        // Stores the value first, then re-renders only when the call did not come from setText()
        // itself.
        updateText(value);
      }

      public void updateText(String s) {
        super.setValue(s);
        if (!updatingText)
          RichTextView.this.setText(s);
      }
    });
  }

  private class LinkClickMovement extends LinkMovementMethod {
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
      notifyUserActivity();

      int action = event.getAction();

      // Down and up events over a link are both consumed so the base method does not act on them,
      // but the action runs only on the up event.
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Turns view coordinates into text layout coordinates by removing the padding and adding
        // the scroll offset, before looking up the character offset under the finger.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
        if (link.length != 0) {
          if (action == MotionEvent.ACTION_UP)
            runNavigationAction(((URLSpan)link[0]).getURL());

          return true;
        }
      }

      return super.onTouchEvent(widget, buffer, event);
    }
  }

  @Override
  public void applyLayout() {
    super.applyLayout();

    // Reads the markup through getAttributeValue, so it sees the current property value, which
    // defaults to an empty string.
    String t = stripCdata(getAttributeValue("text"));
    navigationAction = getAttributeManager().getString("onnavigation", this);

    Spanned s = Html.fromHtml(t);

    textView.setText(s);
    applySizeAttributes();
    textView.setLinksClickable(true);
    textView.setMovementMethod(new LinkClickMovement());
  }

  void runNavigationAction(String url) {
    if (navigationAction != null) {
      // The URL is stored in the "_RW-navurl" variable before the action runs, so the action can
      // read it. Nothing happens when no action is set, and a failing action is logged, not
      // thrown.
      getVariables().put("_RW-navurl", url);
      try {
        getRootView().getActionManager().runAction(navigationAction, this, getVariables());
      } catch (Exception e) {
        Logger2.error("RichText", "Error running 'onnavigation' action (" + navigationAction + "): " + e.getMessage(), e);
      }
    }
  }

  @Override
  public void setText(String text) {
    text = stripCdata(text);
    // The property is updated even before the text view exists, and applyLayout reads it back
    // through getAttributeValue.
    updatingText = true;
    try {
      propertyManager.setValue("text", text);
    } finally {
      updatingText = false;
    }
    // Before layout there is no text view, so only the property is stored; applyLayout renders it
    // later.
    if (textView != null) {
      Spanned t = Html.fromHtml(text);
      textView.setText(t);
      applySizeAttributes();
      try {
        applyState();
      } catch (Exception e) {
        Logger2.error("RichText", e, "Error postprocessing after setting text: %s.", e.getMessage());
      }
    }
  }
}
