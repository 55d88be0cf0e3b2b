/*
 * Presents a signature control whose strokes live in the screen's rowsByName map under the model's
 * name, with the precision kept in indexByName. The constructor seeds both maps, stores a
 * BitmapComponent as the view's tag and applies the initial borders, visibility and formulas. The
 * "Signature" string property round-trips the strokes: buildSignature writes them out with the
 * control's size, and setSignature parses them back. setSignature then replaces the stored
 * strokes, redraws the image through renderSignature and queues a "Changed" event when one was
 * resolved. "Borders" and "Precision" are numeric properties backed by fields of the
 * BitmapComponent.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import app.form.controls.SignatureEntry;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.login.ClientSession;
import app.login.LoginInfo;
import app.login.StrokePoint;
import app.login.ProfileItem;
import app.marker.Messages;
import app.util.StringUtils;
import app.scanner.BarcodeBitmapRenderer;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.component.BitmapComponent;
import com.brinetia.mobileclient.ui.view.BorderedImageView;
import com.brinetia.mobileclient.ui.view.ControlContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class SignaturePresenter extends Presenter {
   /**
    * Signature control model; its name keys this control's entries in the screen maps.
    */
   SignatureEntry model = null;
   BorderedImageView view = null;
   /**
    * Property holder set as the view's tag; it carries borders, precision, stroke width, the
    * rendered image and the event key.
    */
   BitmapComponent properties = null;

   public SignaturePresenter(SignatureEntry model, BorderedImageView view, ControlContext host, Stack<NamedSelector> steps, int formIndex) {
      super(host);
      this.model = model;
      this.view = view;
      this.properties = new BitmapComponent(model, formIndex);

      view.setOnClickListener(host.getSecondaryClickListener());

      // When the "Changed" event resolves, hasChangedHandler is set, and setSignature fires that
      // event only after this.
      if(properties.resolveWithStack("Changed", model, steps))
         properties.hasChangedHandler = true;

      // The "Precision" property reads and writes this copy of the model's precision.
      properties.precision = model.precision;
      view.setTag(properties);

      // Seeds an empty stroke list so buildSignature finds an entry before any signature is set;
      // with no strokes it returns only the size token.
      host.getScreen().rowsByName.put(model.name, new ArrayList<ArrayList<StrokePoint>>());
      // Keeps the screen's precision entry equal to properties.precision; setPrecision later
      // updates both together.
      host.getScreen().indexByName.put(model.name, model.precision);

      applyVisible(properties.isShown(host.getControlRegistry().usesBaseDimensions()));

      // model.layer sets both the border thickness and strokeWidth through applyBordersThickness.
      applyBordersThickness(model.layer);
      setBorders(model.bordered);
      // Run to apply the BordersColor and Alpha formulas; passing true makes isValid return true
      // whatever the formulas report, so the result is not used here.
      isValid(true);

      view.setBackgroundColor(Color.BLACK);
   }


   @Override protected ItemBase getControlModel() {
      return model;
   }

   /**
    * Invalid names give 0.0 rather than falling through to the base class.
    */
   @Override public Double getPropertyAsNumber(String name) {
      if(!isValidPropertyName(name))
         return 0.0;
      if(name.equals("Borders"))
         return booleanToNumber(properties.borders);
      if(name.equals("Precision"))
         return (double)properties.precision;
      return super.getPropertyAsNumber(name);
   }

   @Override public String getPropertyAsString(String name) {
      // Invalid names give null before any name is compared.
      if(!isValidPropertyName(name))
         return null;
      if(name.equals("Signature"))
         return buildSignature();
      return super.getPropertyAsString(name);
   }

   @Override public View getView() {
      return view;
   }

   /**
    * Border thickness also becomes the stroke width, so both always change together.
    */
   @Override protected boolean applyBordersThickness(int thickness) {
      view.setBorderThickness(thickness);
      properties.strokeWidth = thickness;
      return true;
   }

   /**
    * White is passed to the parser as the default color. The raw string is kept in bordersColor.
    */
   @Override protected boolean applyBordersColor(String color) {
      view.setBorderColor(ColorParser.parseColor(color, Color.WHITE));
      properties.bordersColor = color;
      return true;
   }


   /**
    * Draws the image only when buildFallbackSignature returns data whose first ';' token gives a
    * positive width and height. For example "300x120" yields 300 and 120, while "300", "x120" or
    * "0x120" leaves a zero and nothing is drawn. Any exception from parsing or rendering becomes
    * an error line in the session instead of being thrown.
    */
   public void renderSignature() {
      ClientSession session = AppMain.appRepository;
      LoginInfo xobj = model.buildFallbackSignature(session);
      if(xobj == null)
         return;

      try {
         String[] xalist = StringUtils.splitByChar(xobj.companyCode, ';');

         int ixorigin = 0;
         int ixlimit = 0;

         // the first token holds the size as "<width>x<height>"
         if(xalist[0].length() > 0) {
            String[] xanum = StringUtils.splitByChar(xalist[0], 'x');
            if(xanum.length == 2) {
               try {
                  // A non-numeric part leaves its dimension at 0, which skips rendering below.
                  ixorigin = Integer.valueOf(xanum[0]);
               } catch(Exception ignore) {
               }

               try {
                  ixlimit = Integer.valueOf(xanum[1]);
               } catch(Exception ignore) {
               }
            }
         }

         if(ixlimit > 0 && ixorigin > 0) {
            // The display density is passed on so the renderer can scale to the screen.
            double num = AppMain.getDisplayMetrics().density;
            Bitmap bmp = BarcodeBitmapRenderer.renderBitmap(xalist, xobj.password, xobj.userName, Color.BLACK,  Color.WHITE, false, num);

            // The bitmap is kept in properties before it is shown, so the property holder and the
            // view hold the same image.
            properties.image = bmp;
            view.setImageBitmap(properties.image);
            view.invalidate();
         }
      } catch(Exception xex) {
         session.addErrorLine(StringUtils.formatString(Messages.getString("UnanticipatedError"), xex.toString()));
      }
   }

   @Override public boolean setPropertyAsNumber(String name, Double number) {
      if(!isValidNumericProperty(name, number))
         return false;

      if(name.equals("Borders")) {
         // Only exactly 1.0 turns borders on; 2.0 or 0.5 turns them off.
         boolean borders = (number == 1.0) ? true : false;
         setBorders(borders);
         return true;
      }
      if(name.equals("Precision"))
         return setPrecision(number);
      return super.setPropertyAsNumber(name, number);
   }

   @Override public boolean setPropertyAsString(String name, String str) {
      if(!isValidPropertyName(name))
         return false;
      if(name.equals("Signature"))
         return setSignature(str);
      return super.setPropertyAsString(name, str);
   }

   /**
    * Values 1 to 9 after truncation are accepted, so 9.7 becomes 9. Others are ignored but still
    * return true. The screen map and precision are updated together.
    */
   private boolean setPrecision(Double number) {
      // Negative fractions also truncate toward zero, so -0.5 becomes 0 and is ignored.
      int value = number.intValue();
      if(value >= 1 && value < 10) {
         host.getScreen().indexByName.put(model.name, value);
         properties.precision = value;
      }
      return true;
   }

   // Format: "<width>x<height>" followed by ';'-separated strokes of ','-separated "x:y" points
   private String buildSignature() {
      ArrayList<ArrayList<StrokePoint>> alist = host.getScreen().rowsByName.get(model.name);
      StringBuilder xx = new StringBuilder();
      xx.append(String.format("%sx%s", properties.getWidth(host.getControlRegistry().usesBaseDimensions()), properties.getHeight(host.getControlRegistry().usesBaseDimensions())));

      for(int ix = 0; ix < alist.size(); ix++) {
         List<StrokePoint> seglist = alist.get(ix);
         if(xx.length() > 0)
            xx.append(';');
         xx.append(String.format("%s:%s", seglist.get(0).posX, seglist.get(0).posY));

         for(int jx = 1; jx < seglist.size(); jx++) {
            StrokePoint point = seglist.get(jx);
            xx.append(String.format(",%s:%s", point.posX, point.posY));
         }
      }
      return xx.toString();
   }

   /**
    * Parses text in the format buildSignature produces. Each ';' token is one stroke of ','
    * separated "x:y" points, so "200x80;1:2,3:4;5:6" gives two strokes. The first malformed point
    * logs "InvalidSignatureData" and returns false. A point without ':' leaves hasErrors
    * unchanged, but a number that fails to parse sets it.
    */
   private boolean setSignature(String str) {
      ArrayList<ArrayList<StrokePoint>> alist = new ArrayList<ArrayList<StrokePoint>>();
      boolean result = true;

      String[] xalist = StringUtils.splitByChar(str, ';');
      for(int ix = 0; ix < xalist.length; ix++) {
         String xstr = xalist[ix];
         // Empty tokens and any token containing 'x', such as the leading size token, are skipped.
         if(StringUtils.isEmpty(xstr) || xstr.contains("x"))
            continue;

         ArrayList<StrokePoint> stroke = new ArrayList<StrokePoint>();
         String[] xplist = StringUtils.splitByChar(xstr, ',');

         for(int jx = 0; jx < xplist.length; jx++) {
            xstr = xplist[jx];
            int ib = xstr.indexOf(':');
            if(ib == -1) {
               AppMain.appRepository.addErrorLine(Messages.getString("InvalidSignatureData"));
               return false;
            }

            try {
               // Parses the parts before and after the colon as integers, so "1:a" or "1:" goes to
               // the catch.
               int iwidth = Integer.valueOf(StringUtils.substringLength(xstr, 0, ib));
               int ihgt = Integer.valueOf(xstr.substring(ib + 1));
               stroke.add(new StrokePoint(iwidth, ihgt));
            } catch(Exception xex) {
               AppMain.appRepository.addErrorLine(Messages.getString("InvalidSignatureData"));
               AppMain.appRepository.hasErrors = true;
               return false;
            }
         }
         alist.add(stroke);
      }

      // The stored strokes are replaced only after every point has parsed, so a failed call leaves
      // the previous signature in place.
      host.getScreen().rowsByName.put(model.name, alist);
      renderSignature();
      // The "Changed" event is queued after the new strokes are stored and drawn, and only when it
      // was resolved in the constructor.
      if(properties.hasChangedHandler)
         host.attachListener(new ProfileItem(properties.key, "Changed"));
      return result;
   }

   private void setBorders(boolean value) {
      // The flag and the view are set together so getPropertyAsNumber("Borders") matches what is
      // shown.
      properties.borders = value;
      view.setBorderVisible(value);
   }

   /**
    * Applies the formulas for BordersColor and Alpha and combines their results. A true argument
    * overrides the combined result.
    */
   private boolean isValid(boolean ignore) {
      boolean result = true;
      result &= applyStringFormulasFor("BordersColor");
      result &= applyNumericFormulasFor("Alpha");
      return ignore || result;
   }

}
