package com.obsavio.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * Rounded rectangle filled with one color and outlined with another.
 */
public class BorderedDrawable extends ShapeDrawable
{
   private Paint fillPaint, strokePaint;
   private Bitmap b = null;
   private int strokeWidth;

   public BorderedDrawable(int aRadius, int aFillColor, int aStrokeColor, int aStrokeWidth)
   {
      configure(aRadius, aFillColor, aStrokeColor, aStrokeWidth);
   }

   void configure(int aRadius, int aFillColor, int aStrokeColor, int aStrokeWidth)
   {

      // RoundRectShape takes eight radii, an x and y pair for each corner. Every corner gets the
      // same radius.
      float[] radii = new float[8];

      radii[0] = aRadius;
      radii[1] = aRadius;
      radii[2] = aRadius;
      radii[3] = aRadius;
      radii[4] = aRadius;
      radii[5] = aRadius;
      radii[6] = aRadius;
      radii[7] = aRadius;

      super.setShape(new RoundRectShape(radii, null, null));

      // The fill paint copies the drawable's own paint so its settings carry over. The stroke
      // paint then copies the fill before changing its style, width and color.
      fillPaint = new Paint(this.getPaint());
      fillPaint.setColor(aFillColor);

      strokePaint = new Paint(fillPaint);
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setStrokeWidth(aStrokeWidth);
      strokePaint.setColor(aStrokeColor);

      this.strokeWidth = aStrokeWidth;

   }

   @Override
   protected void onDraw(Shape shape, Canvas canvas, Paint paint)
   {
      // We don't use the passed in paint.

      // Resize the shape to the drawing's bounds.
      shape.resize(getBounds().width(), getBounds().height());
      shape.draw(canvas, fillPaint);

      // Inset the canvas by half the stroke width before drawing the border.
      Matrix matrix = new Matrix();
      // Example: with stroke 4 and bounds 100x50, the target rect is 2,2 to 98,48, so a stroke
      // centered on the edge stays inside the bounds. Odd widths round down, so stroke 5 insets by
      // 2.
      matrix.setRectToRect(new RectF(0, 0, getBounds().width(), getBounds().height()), new RectF(strokeWidth / 2, strokeWidth / 2, getBounds().width() - strokeWidth / 2, getBounds().height() - strokeWidth / 2),
            Matrix.ScaleToFit.FILL);
      canvas.concat(matrix);

      // When a bitmap is set, no border is drawn. The shader goes onto fillPaint and so affects
      // later fills.
      if (b != null)
      {
         BitmapShader s = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
         fillPaint.setAntiAlias(true);
         fillPaint.setShader(s);
      }
      else
         shape.draw(canvas, strokePaint);
   }
}
