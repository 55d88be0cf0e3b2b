package app.scanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;

import app.util.StringUtils;

public class BarcodeBitmapRenderer {
    private static int strokeWidth = 5;
    private static int textSize = 20;
    private static int minWidth = 720;
    private static int baseHeight = 250;
    private static int textGap = 20;
    private static float overlayStrokeWidth = 1.5f;

    /**
     * Renders the supplied barcode paths on a bitmap with optional left and right labels.
     * When a barcode string is supplied paths are rendered accordingly.
     *
     * @param barcodePaths     an array of strings that specify the barcode paths
     * @param leftLabel        specifies a label for the left portion of the barcode
     * @param rightLabel       specifies a label for the right portion of the barcode
     * @param backgroundColor  the background color of the the bitmap
     * @param penColor         the pen color used to draw the barcode paths
     * @param showLabels       specifies whether to show the label(s)
     * @param scaleFactor      specifies the scale factor in case a different image size is desired
     * @return a bitmap with a barcode drawn in it paths
     */
    public static Bitmap renderBitmap(String barcodePaths[], String leftLabel, String rightLabel,
                                      int backgroundColor, int penColor, boolean showLabels, double scaleFactor) {
        Paint paint = createPaint(penColor);
        int labelWidth = measureLabelWidth(leftLabel, rightLabel, paint);
        Bitmap out = createBitmap(showLabels, labelWidth, scaleFactor);
        Canvas canvas = createCanvas(backgroundColor, paint, out);

        drawPaths(barcodePaths, paint, canvas);

        if (showLabels && (!StringUtils.isEmpty(leftLabel) || !StringUtils.isEmpty(rightLabel))) {
            paint.setStrokeWidth(overlayStrokeWidth);
            out = drawLabels(leftLabel, rightLabel, paint, out, scaleFactor);
        }

        return out;
    }

    /**
     * Creates a bitmap.
     *
     * @param drawLabels specifies whether labels will be drawn
     * @param textWidth the measured width of the labels
     * @param scaleFactor the scale factor in case a different image size is desired
     *
     * @return a bitmap
     */
    private static Bitmap createBitmap(boolean drawLabels, int textWidth, double scaleFactor) {

        int actualWidth = minWidth;

        if (drawLabels) {
            actualWidth = minWidth < textWidth ? textWidth : minWidth;
        }

        int actualHeight = drawLabels ? baseHeight + textGap : baseHeight;

        Bitmap out = Bitmap.createBitmap(
                (int) (actualWidth * scaleFactor),
                (int) (actualHeight * scaleFactor),
                Bitmap.Config.RGB_565);

        return out;
    }

    private static void drawPaths(String barcodePaths[], Paint paint, Canvas canvas) {
        // the start point is kept across paths
        float initialX = 0.0f;
        float initialY = 0.0f;

        // the first element of the paths array is skipped.
        for (int i = 1; i < barcodePaths.length; i++) {

            String pathString = barcodePaths[i];

            // split the path on comma ','. if it has 2 or more entries it means it's a
            // multi-point path, otherwise it is a single point path.
            String pathPoints[] = StringUtils.splitByChar(pathString, ',');

            Path path = new Path();
            path.reset();

            boolean multiPointPath = false;

            float x = 0.0f;
            float y = 0.0f;
            float prevX = 0.0f;
            float prevY = 0.0f;
            Point prevPoint = null;

            for (int pointIndex = 0; pointIndex < pathPoints.length; pointIndex++) {

                // check whether this is a multi-point path
                multiPointPath = pathPoints.length > 1;

                String point[] = StringUtils.splitByChar(pathPoints[pointIndex], ':');

                try {
                    x = Float.valueOf(point[0]);
                    y = Float.valueOf(point[1]);
                } catch (Exception ignored) {
                }

                Point currentPoint = new Point((int) x, (int) y);

                // if we are not at the first point...
                if (prevPoint != null) {
                    // if a point or a line...
                    if (x == prevPoint.x || y == prevPoint.y) {
                        // ...a point or a vertical or a horizontal line...
                        path.lineTo(x, y);
                    } else {
                        // ...we have a diagonal line with a determinate slope or a curve...
                        // Calculate the dx and the dy to get the slope of the line
                        float dx = Math.abs(x - prevPoint.x);
                        float dy = Math.abs(y - prevPoint.y);
                        if (dx >= 1 || dy >= 1) {
                            path.quadTo(prevX, prevY, (x + prevX) / 2, (y + prevY) / 2);
                        }
                    }
                    // save the x and y of the current point to have them handy in the
                    // quadTo call above.
                    prevX = x;
                    prevY = y;
                }

                if (prevPoint == null) {
                    // if this is the first point...
                    path.moveTo(x, y);
                    prevX = initialX = x;
                    prevY = initialY = y;
                }

                prevPoint = currentPoint;
            }

            boolean drawCircle = initialX == prevX && initialY == prevY && !multiPointPath;

            if (drawCircle) { // a single point path is drawn as a dot.
                paint.setStyle(Style.FILL_AND_STROKE);
                canvas.drawCircle(prevX, prevY, 5.0f, paint);
                paint.setStyle(Style.STROKE);      // reset the paint to draw a path.
            } else {
                canvas.drawPath(path, paint);
            }
        }
    }

    private static Paint createPaint(int penColor) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(penColor);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.ROUND);
        paint.setStrokeCap(Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setTextSize(textSize);
        return paint;
    }

    private static Canvas createCanvas(int backgroundColor, Paint paint, Bitmap out) {
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(out, 0, 0, paint);
        canvas.drawColor(backgroundColor);
        return canvas;
    }

    private static int measureLabelWidth(String leftLabel, String rightLabel, Paint paint) {
        int leftLabelWidth = leftLabel == null ? 0 : (int) paint.measureText(leftLabel);
        int rightLabelWidth = rightLabel == null ? 0 : (int) paint.measureText(rightLabel);
        int labelWidth = leftLabelWidth + rightLabelWidth;

        if (leftLabelWidth != 0 && rightLabelWidth != 0) {
            labelWidth += textGap;
        }

        return labelWidth > minWidth ? labelWidth : minWidth;
    }

    private static Bitmap drawLabels(String leftLabel, String rightLabel, Paint paint, Bitmap out, double scaleFactor) {
        Canvas canvas = new Canvas(out);

        if (leftLabel != null) {
            int labelPosX = (int) (5 * scaleFactor);
            canvas.drawText(leftLabel, labelPosX, (int) (baseHeight * scaleFactor), paint);
        }

        if (rightLabel != null) {
            int rightLabelWidth = (int) paint.measureText(rightLabel);
            int labelPosX = out.getWidth() - (rightLabelWidth + 5);
            canvas.drawText(rightLabel, labelPosX, (int) (baseHeight * scaleFactor), paint);
        }

        return out;
    }
}
