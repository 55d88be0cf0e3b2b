/*
 * Provides a finger-drawing surface backed by an offscreen bitmap, with two modes. Without a
 * "maskimage" attribute, touches build a smoothed path that is committed to the bitmap when the
 * finger lifts. With a mask image, each accepted move copies a square of that image onto the
 * bitmap, revealing it. onDraw paints the bitmap, then the path in progress, then a cursor circle.
 * Touch handling needs applyLayout() to have run first, because that is where the bitmap and its
 * canvas are created.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.obsavio.android.properties.ColorProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.BitmapLoader;
import com.obsavio.android.util.BorderedDrawable;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.Logger2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ScratchView extends Container {
  /**
   * Holds the committed strokes or revealed patches. It is replaced on every layout.
   */
  private Bitmap scratchBitmap;
  private final Paint strokePaint;
  private final Path strokePath;
  private Canvas scratchCanvas;
  /**
   * A zero stroke width draws a hairline. applyAttributes sets the colour to transparent, so the
   * cursor circle is drawn invisibly.
   */
  private final Paint cursorPaint = new Paint();
  private final Path cursorPath = new Path();
  /**
   * The last accepted touch point. In mask mode it stays at the touch-down point for the whole
   * gesture.
   */
  private float lastX;
  private float lastY;
  private int penSize;

  private Bitmap maskImage;

  public ScratchView(Context context) {
    super(context);

    cursorPaint.setAntiAlias(true);
    cursorPaint.setStyle(Paint.Style.STROKE);
    cursorPaint.setStrokeJoin(Paint.Join.MITER);
    cursorPaint.setStrokeWidth(0);

    strokePath = new Path();
    strokePaint = new Paint(Paint.DITHER_FLAG);

    // Registered in the constructor with a transparent default. accept() reacts when it changes.
    propertyManager.addProperty(new ColorProperty("background", Property.Access.ReadWrite, Color.TRANSPARENT));
  }

  private void endStroke() {
    Logger2.info("canvas", "draw stop");
    // Ends the path at the last accepted point, commits it to the bitmap when not in mask mode,
    // then clears it so onDraw does not draw it a second time.
    strokePath.lineTo(lastX, lastY);
    cursorPath.reset();
    // In mask mode the path is discarded without being drawn, because the revealed patches are
    // already on the bitmap.
    if (!hasMaskImage())
      scratchCanvas.drawPath(strokePath, strokePaint);
    strokePath.reset();
  }

  private boolean hasMaskImage() {
    return maskImage != null;
  }

  private void continueStroke(float x, float y) {
    Logger2.info("canvas", "draw move");
    // Moves under 4 px on both axes are ignored. For example, from (10,10) a move to (12,13) is
    // dropped, while a move to (15,11) passes because dx is 5.
    float dx = Math.abs(x - lastX);
    float dy = Math.abs(y - lastY);
    if (dx >= 4 || dy >= 4) {
      if (!hasMaskImage()) {
        Logger2.info("canvas", "Touch tolerance exceeded.");
        // The previous point is the control point and the midpoint is the end point. From (10,10)
        // to (16,10), the curve ends at (13,10), which smooths corners between samples.
        strokePath.quadTo(lastX, lastY, (x + lastX)/2, (y + lastY)/2);
        lastX = x;
        lastY = y;
        cursorPath.reset();
        cursorPath.addCircle(lastX, lastY, 30, Path.Direction.CW);
      } else {
        // lastX and lastY are not updated here, so the 4 px test keeps measuring from the
        // touch-down point. Once the finger is 4 px away, every further move reveals a patch.
        revealMaskArea((int)x, (int)y, this.penSize);
      }
    }
  }

  private void startStroke(float x, float y) {
    Logger2.info("canvas", "draw start");
    strokePath.reset();
    strokePath.moveTo(x, y);
    lastX = x;
    lastY = y;
  }

  @Override
  public void unload() {
    super.unload();

    ApplicationContext.getInstance().getWire().scheduleLayout(this);
  }

  @Override
  public String getAttributeValue(String name) {
    // Never returns null; a missing attribute yields an empty string.
    String val = super.getAttributeValue(name);
    if (val != null)
      return val;

    return "";
  }

  @Override
  public void applyAttributes() {
    super.applyAttributes();

    cursorPaint.setColor(Color.TRANSPARENT);

    String imageResource = getAttributeManager().getString("maskimage", this);
    if (imageResource != null) {
      // A loaded mask switches touch handling to reveal mode for the life of the view.
      maskImage = new BitmapLoader().loadAsset(imageResource);
      Logger2.error("canvas", "maskImage loaded");
    }
  }

  @Override
  public void applyLayout() {
    super.applyLayout();

    // Bitmap.createBitmap rejects widths or heights of zero or less, so the layout params must
    // hold positive pixel sizes here. Later layouts scale the existing content without filtering
    // instead of clearing it.
    if (scratchBitmap == null)
      scratchBitmap = Bitmap.createBitmap(getLayoutParams().width, getLayoutParams().height, Bitmap.Config.ARGB_8888);
    else {
      scratchBitmap = Bitmap.createScaledBitmap(scratchBitmap, getLayoutParams().width, getLayoutParams().height, false);
    }
    // A fresh canvas is needed because the bitmap object was just replaced.
    scratchCanvas = new Canvas(scratchBitmap);
    strokePaint.setDither(true);

    String s;
    s = getAttributeManager().getString("pencolor", this);
    // Green is used both when the attribute is missing and when it cannot be parsed.
    if (s != null)
      strokePaint.setColor(parseColor(s, Color.GREEN));
    else
      strokePaint.setColor(Color.GREEN);

    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeJoin(Paint.Join.ROUND);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);

    // Decimal values such as "12.5" are truncated. The size is both the stroke width and the
    // side of the square revealed in mask mode.
    s = getAttributeManager().getString("pensize", this);
    if (s != null) {
      this.penSize = (int)Float.parseFloat(s);
    } else {
      this.penSize = 12;
    }
    strokePaint.setStrokeWidth(this.penSize);

    if (hasMaskImage())
      Logger2.error("canvas", "isScratcher branch triggered");

    setLayoutBuilt(true);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Draws in this order: committed bitmap, then the live path, then the cursor on top.
    canvas.drawBitmap(scratchBitmap, 0, 0, strokePaint);
    canvas.drawPath(strokePath, strokePaint);
    canvas.drawPath(cursorPath, cursorPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    notifyUserActivity();

    float x = event.getX();
    float y = event.getY();

    // Other actions, such as cancel, are ignored. Every event still returns true, which keeps the
    // view receiving the rest of each gesture after ACTION_DOWN.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        startStroke(x, y);
        invalidate();
        break;
      case MotionEvent.ACTION_MOVE:
        continueStroke(x, y);
        invalidate();
        break;
      case MotionEvent.ACTION_UP:
        endStroke();
        invalidate();
        break;
    }
    return true;
  }

  // Copies the square of the mask image around (cx, cy) onto the scratch canvas.
  private void revealMaskArea(int cx, int cy, int radius) {
    // The parameter is the side length of the square. For example, penSize 12 at (5,100) on a
    // 200×200 mask gives half 6, x clamped from -1 to 0, y 94, right 11 and bottom 106, so w 11
    // and h 12. The patch lands at the same coordinates, so the mask maps to the view 1:1 without
    // scaling.
    int half = radius/2;
    int height = maskImage.getHeight();
    int width = maskImage.getWidth();
    int x = cx - half;
    int y = cy - half;
    int right = cx + half;
    int bottom = cy + half;

    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (right >= width) right = width - 1;
    if (bottom >= height) bottom = height - 1;

    int w = right - x;
    int h = bottom - y;

    if (w > 0 && h > 0) {
      Bitmap src = Bitmap.createBitmap(maskImage, x, y, w, h);
      Paint maskPaint = new Paint();
      maskPaint.setColor(Color.TRANSPARENT);
      scratchCanvas.drawBitmap(src, x, y, null);
    }
  }

  @Override
  public void accept(String name, String value) {
    super.accept(name, value);

    // Only a "background" change repaints. A BorderedDrawable replaces the plain colour when a
    // shape drawable already exists and a corner radius or border width is set.
    if ("background".equalsIgnoreCase(name)) {
      int color = propertyManager.getInt("background");
      this.setBackgroundColor(color);

      if (getShapeDrawable() != null) {
        String cornerRadius = getAttributeManager().getString("cornerradius", this);
        String borderWidth = getAttributeManager().getString("borderwidth", this);
        String borderColor = getAttributeManager().getString("bordercolor", this);

        if (cornerRadius != null || borderWidth != null) {
          BorderedDrawable drawable;
          int nBorderWidth = 0;
          int borderStroke = 0;
          int nCornerRadius = 0;

          // Color.alpha(0) is 0, which as an ARGB colour is fully transparent, so the border
          // defaults to invisible.
          int transparent = android.graphics.Color.alpha(0);
          if (borderColor != null)
            borderStroke = parseColor(borderColor, transparent);
          else
            borderStroke = transparent;

          if (cornerRadius != null && !cornerRadius.isEmpty()) {
            // Decimal dp values are truncated before conversion; for example, "4.7" becomes 4dp.
            nCornerRadius = DeviceMatcher.dpToPx((int)Float.parseFloat(cornerRadius));
          }
          if (borderWidth != null && !borderWidth.isEmpty())
            nBorderWidth = DeviceMatcher.dpToPx((int)Float.parseFloat(borderWidth));

          drawable = new BorderedDrawable(nCornerRadius, color, borderStroke, nBorderWidth);
          setShapeDrawable(drawable);
          this.setBackgroundDrawable(getShapeDrawable());
        }
      }
    }
  }

  @Override
  public void applyAttributes(Map<String, String> attributes) throws IOException {
    // With at most 10 descendants, attributes are applied to each direct child with a non-null
    // map. Larger trees are handed to the wire's loadContainer instead.
    if (getRecursiveChildCount() <= 10) {
      if (attributes == null)
        attributes = new HashMap<String,String>();

      for (Container container : children)
        container.applyAttributes(attributes);

    } else {
      ApplicationContext.getInstance().getWire().loadContainer(this);
    }
  }
}
