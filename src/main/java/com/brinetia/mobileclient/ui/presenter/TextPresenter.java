/*
 * Base presenter that binds a TextView to a TextComponent supplied by the subclass through
 * createProperties. The component's style holds the font name, size, bold, italic and underline
 * state. Setters change the style first and update the view only when the style reports a change.
 * Justification can be set by index or alignment name and is read back from the view's gravity.
 * Each property name not handled here falls through to Presenter.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.flow.step.AlignmentOptions;
import app.flow.step.ItemBase;
import app.scanner.DiagnosticLog;
import app.image.source.ImageResolver;

import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.TextStyle;
import com.brinetia.mobileclient.ui.component.TextComponent;
import com.brinetia.mobileclient.ui.view.ControlContext;

import java.util.Locale;

/**
 * Base presenter for controls shown as a TextView.
 */
public abstract class TextPresenter<T extends TextComponent> extends Presenter{

   private TextView textView;
   /**
    * Created by the subclass in the constructor; its style is the single record of font state read
    * by the getters.
    */
   protected T properties;

   /**
    * createProperties runs inside this constructor, before the subclass's own field initializers.
    * The view's current text size, converted from pixels to sp, becomes the default font size.
    */
   public TextPresenter(ControlContext host, TextView textView, ItemBase item, int formIndex) {
      super(host);
      this.textView = textView;
      properties = createProperties(item, formIndex, host.getTypefaceProvider(), TextStyle.pxToSp(textView.getTextSize(), textView.getContext()));
      textView.setEnabled(properties.isEnabledFor(host.getControlRegistry().usesBaseDimensions()));
   }

   protected abstract  T createProperties(ItemBase xitem, int formIndex, ImageResolver<Typeface> typefaceProvider, float defaultFontSize);

   @Override
   public Double getPropertyAsNumber(String propertyName) {

      if (propertyName.equals("Bold"))
         return booleanToNumber(isBold());
      if (propertyName.equals("Italic"))
         return booleanToNumber(isItalic());
      if (propertyName.equals("Underline"))
         return booleanToNumber(isUnderline());

      return super.getPropertyAsNumber(propertyName);
   }

   @Override
   public String getPropertyAsString(String propertyName) {
      if (propertyName.equals("Text"))
         return getText();

      if (propertyName.equals("FontFamily"))
         return properties.style.getFontName();
      if (propertyName.equals("FontSize"))
         return Integer.toString((int) getFontSize());
      if (propertyName.equals("Justification"))
         return getJustification();

      return super.getPropertyAsString(propertyName);
   }

   @Override
   public final View getView() {
      return textView;
   }

   /**
    * 0 is left, 1 right and 2 centred horizontally, each centred vertically. Any other index is
    * logged and returns false with the gravity unchanged.
    */
   protected boolean setJustificationIndex(int index) {
      switch (index) {
         case 0:
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            break;
         case 1:
            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            break;
         case 2:
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            break;
         default:
            DiagnosticLog.logError(getClass().getSimpleName() + " " + getControlModel().getLabel() + " Invalid justification value: " + index);
            return false;
      }
      return true;
   }

   protected boolean setText(String text) {
      // Text goes through the style so stored underline and similar formatting is applied to new
      // text.
      textView.setText(properties.style.applyStyle(text));
      return true;
   }

   /**
    * Existing text is restyled only when the underline setting actually changed and the view holds
    * text.
    */
   protected boolean setUnderline(boolean value) {
      if (properties.style.setUnderlined(value)) {
         if (textView.getText().length() > 0) {
            textView.setText(properties.style.applyStyle(textView.getText().toString()));
         }
      }
      return true;
   }

   /**
    * LEFT is tested on the full gravity before masking. Masking then drops vertical bits, so
    * CENTER_HORIZONTAL|CENTER_VERTICAL becomes CENTER_HORIZONTAL and maps to alignments[2]. A
    * gravity with no horizontal part returns null.
    */
   protected String getJustification() {
      int gravity = getGravity();
      if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
         return AlignmentOptions.alignments[0];
      }
      gravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
      if (gravity == Gravity.CENTER_HORIZONTAL || gravity == Gravity.CENTER) {
         return AlignmentOptions.alignments[2];
      }
      else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
         return AlignmentOptions.alignments[1];
      }

      return null;
   }

   protected String getText() {
      return textView.getText().toString();
   }

   protected float getFontSize() {
      return properties.style.getSize();
   }

   protected boolean isUnderline() {
      return properties.style.isUnderlined();
   }

   @Override
   public boolean setPropertyAsNumber(String propertyName, Double value) {
      // The value is truncated, so 14.8 sets 14. A negative size is logged but still returns true.
      if (propertyName.equals("FontSize")) {
         if (value >= 0.0) {
            return setFontSize(value.intValue());
         } else {
            DiagnosticLog.logError(String.format(Locale.US,"%s %s Invalid font size value: %f", this.getClass().getSimpleName(), this.getControlModel().getLabel(), value));
            return true;
         }
      }
      if (propertyName.equals("Bold"))
         return setBold(isNonZero(value));
      if (propertyName.equals("Italic"))
         return setItalic(isNonZero(value));
      if (propertyName.equals("Underline"))
         return setUnderline(isNonZero(value));
      if (propertyName.equals("Justification")) {
         // Unlike setJustificationIndex, 0 and 1 set the horizontal gravity alone, while 2 uses
         // CENTER, which also centres vertically.
         switch (toInt(value)) {
            case 0:
               return setGravity(Gravity.LEFT);
            case 1:
               return setGravity(Gravity.RIGHT);
            case 2:
               return setGravity(Gravity.CENTER);
            default:
               DiagnosticLog.logError(String.format(Locale.US,"%s %s Invalid gravity value: %f", this.getClass().getSimpleName(), this.getControlModel().getLabel(), value));
               return false;
         }
      }
      return super.setPropertyAsNumber(propertyName, value);
   }

   @Override
   public boolean setPropertyAsString(String propertyName, String value) {
      if (propertyName.equals("FontFamily"))
         return setFontFamily(value);
      if (propertyName.equals("FontSize")) {
         try {
            // Non-numeric or negative text is logged and returns true with the size unchanged.
            int font_size = Integer.valueOf(value);
            if (font_size >= 0) {
               return setFontSize(font_size);
            } else {
               DiagnosticLog.logError(getClass().getSimpleName() + " " + getControlModel().getLabel() + " Invalid font size: " + value);
               return true;
            }
         } catch (NumberFormatException ex) {
            DiagnosticLog.logException(getClass().getSimpleName() + " " + getControlModel().getLabel() + " Invalid font size: " + value, ex);
            return true;
         }
      }
      if (propertyName.equals("Text"))
         return setText(value);
      if (propertyName.equals("Justification"))
         return setJustification(value);
      if (propertyName.equals("ForegroundColor")) {
         try {
            // Unparseable colours fall back to white. If parsing throws, white is applied, the
            // error is logged and the method returns true without storing the formula.
            if (!setTextColor(ColorParser.parseColor(value, Color.WHITE)))
               return false;
         } catch (Exception e) {
            setTextColor(Color.WHITE);
            DiagnosticLog.logException(getClass().getSimpleName() + " " + getControlModel().getLabel() + " Invalid foreground color value: " + value, e);
            return true;
         }
         try {
            // the value is also kept as the foreground color formula
            if (!applyForegroundColor(value)) {
               return false;
            }
         } catch (Exception e) {
            // After a formula failure the stored formula is cleared to "" while the colour already
            // set on the view stays.
            applyForegroundColor("");
            DiagnosticLog.logException(getClass().getSimpleName() + " " + getControlModel().getLabel() + " Invalid foreground color formula value: " + value, e);
            return true;
         }
         return true;
      }

      return super.setPropertyAsString(propertyName, value);
   }

   /**
    * The view is resized only when the style reports a change, using the style's own size unit.
    */
   protected boolean setFontSize(int value) {
      if (properties.style.setSize(value)) {
         textView.setTextSize(properties.style.getSizeUnit(), properties.style.getSize());
      }
      return true;
   }

   protected boolean setGravity(int grav) {
      textView.setGravity(grav);
      return true;
   }

   protected boolean setTextColor(int color) {
      textView.setTextColor(color);
      return true;
   }

   protected boolean isItalic() {
      return properties.style.isItalic();
   }

   /**
    * The view's typeface is replaced from the style only when the flag changed; setFontFamily and
    * setBold follow the same pattern.
    */
   protected boolean setItalic(boolean italic) {
      if (properties.style.setItalic(italic)) {
         Typeface typeface = properties.style.getTypeface();
         textView.setTypeface(typeface);
      }

      return true;
   }

   protected boolean setFontFamily(String value) {
      if (properties.style.setFontName(value)) {
         Typeface typeface = properties.style.getTypeface();
         textView.setTypeface(typeface);
      }

      return true;
   }

   /**
    * Names are compared case-insensitively against alignments entries 0, 2 and 1, mapping to left,
    * centre and right. Each mapping also centres vertically.
    */
   protected boolean setJustification(String value) {
      if (value.equalsIgnoreCase(AlignmentOptions.alignments[0])) {
         return setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      } else if (value.equalsIgnoreCase(AlignmentOptions.alignments[2])) {
         return setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      }
      else if (value.equalsIgnoreCase(AlignmentOptions.alignments[1])) {
         return setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      } else {
         DiagnosticLog.logError(getClass().getSimpleName() + " " + getControlModel().getLabel() + " Invalid gravity value: " + value);
         return false;
      }
   }

   protected int getGravity() {
      return textView.getGravity();
   }

   protected boolean setBold(boolean bold) {
      if (properties.style.setBold(bold)) {
         Typeface typeface = properties.style.getTypeface();
         textView.setTypeface(typeface);
      }

      return true;
   }

   protected boolean isBold() {
      return properties.style.isBold();
   }
}
