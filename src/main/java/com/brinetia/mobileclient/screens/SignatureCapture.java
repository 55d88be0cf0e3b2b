/*
 * Captures a handwritten signature on a touch canvas and hands the recorded stroke points back to
 * shared app state. onCreate builds a drawing area above OK, Cancel and Clear buttons.
 * SignatureView turns touch events into smoothed paths, paints them onto an offscreen bitmap, and
 * records each stroke's integer points in the activity's strokes list. OK merges those strokes
 * either into the session through saveStrokes or into a row of the current form screen keyed by
 * the "ID" extra. Cancel, Clear and the Erase menu item reset stored data through the same
 * recordId split, and strokePaint is shared by the activity and the inner view.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.login.ClientSession;
import app.login.StrokePoint;
import app.marker.Marker;
import app.marker.Messages;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.component.BitmapComponent;

import java.util.ArrayList;
import java.util.Vector;

public class SignatureCapture extends MCActivity implements Marker {

    /**
     * Static, and set in onCreate before SignatureView is constructed, so the view's bitmap size
     * uses the real density; it stays 1.0 until then.
     */
    public static double displayDensity = 1.0d;
    SignatureView signatureView;
    private Paint strokePaint;

    /** The stroke currently being drawn (list of point coordinates) */
    private ArrayList<StrokePoint> currentStroke = null;

    /** List of all of the strokes drawn on the canvas
     *
     * Each stroke is a list of points that make up the stroke
     * Each point is a StrokePoint holding integer X and Y coordinates
     */
    ArrayList<ArrayList<StrokePoint>> strokes = new ArrayList<ArrayList<StrokePoint>>();


    /**
     * Point where the current stroke started, set only by startStroke; endStroke compares it with
     * the view's own last point to tell a tap from a drag.
     */
    float lastX;
    float lastY;

    Button okButton;
    Button cancelButton;
    Button clearButton;
    LinearLayout canvasContainer;
    LinearLayout rootLayout;
    LinearLayout buttonBar;
    /**
     * Chooses the storage target: empty means the session-level signatureStrokes, non-empty means
     * the list stored under this name in the current form screen's rowsByName.
     */
    String recordId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        displayDensity = displayMetrics.density;
        // Reads the extras without a null check, so the launching intent must carry extras.
        recordId = extras.getString("ID");
        signatureView = new SignatureView(this);
        signatureView.setPadding(5, 5, 5, 5);
        rootLayout = new LinearLayout(this);
        canvasContainer = new LinearLayout(this);
        // Sizes the container at 720x250 density units; at density 2.0 this is 1440x500 pixels,
        // the same size SignatureView gives a new bitmap.
        canvasContainer.setLayoutParams(new LinearLayout.LayoutParams((int)(720 * displayDensity), (int)(250 * displayDensity)));
        canvasContainer.setOrientation(LinearLayout.VERTICAL);
        canvasContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.signaturecaptureborder));

        canvasContainer.addView(signatureView);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);

        okButton = new Button(this);
        okButton.setText(Messages.getMessage(0, "OK"));
        cancelButton = new Button(this);
        cancelButton.setText(Messages.getMessage(0, "Cancel"));
        clearButton = new Button(this);
        clearButton.setText(Messages.getMessage(0, "ClearField"));

        okButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);
        clearButton.setOnClickListener(buttonListener);

        buttonBar.addView(okButton);
        buttonBar.addView(cancelButton);
        buttonBar.addView(clearButton);

        rootLayout.addView(canvasContainer);
        rootLayout.addView(buttonBar);

        setContentView(rootLayout);

        // Default the stroke color to white, width to 2, and antialias turned on
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.parseColor("white"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 5 matches the About menu item passed to showDialog; any other id yields no dialog.
        switch (id) {
            case 5:
                return new AboutDialog(this);
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Ids 4 and 5 are the values switched on in onOptionsItemSelected and onCreateDialog.
        menu.add(Menu.NONE, 4, 0, "Erase");
        menu.add(Menu.NONE, 5, 0, "About");
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs only when the activity is destroyed without finishing. It returns result 9999,
        // flags a reset, releases the wake lock and stops the inactivity monitor. It then spins
        // until the monitor thread is no longer alive and marks the app for full initialization
        // before finishing.
        if (!isFinishing())
        {
            setResult(9999);
            AppMain.appRepository.resetRequested = true;

            if (AppMain.wakeLock != null && AppMain.wakeLock.isHeld())
                AppMain.wakeLock.release();

            if (AppMain.inactivityMonitor != null)
                AppMain.inactivityMonitor.stopMonitor();

            while (AppMain.inactivityMonitor != null && AppMain.inactivityMonitor.isAlive());

            AppMain.needsInitialization = true;
            finish();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Reset the paint to default params
        strokePaint.setXfermode(null);
        strokePaint.setAlpha(255);

        switch (item.getItemId())
        {
            // Erase does the same as the Clear button: it wipes the bitmap, drops the in-memory
            // strokes and empties the stored strokes for the target chosen by recordId.
            case 4:
                // When starting a new Path, make sure to reset everything
                signatureView.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                strokes.clear();
                if (StringUtils.isEmpty(recordId))
                {
                    AppMain.appRepository.signatureStrokes = new Vector<Vector<StrokePoint>>();
                }
                else
                    AppMain.appRepository.getCurrentFormScreen().rowsByName.get(recordId).clear();
                signatureView.invalidate();
                break;
            case 5:
                showDialog(5);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();

        doThisOnResume();
    }

    @Override
    public void onUserInteraction() {
        // super.onUserInteraction is reached only when a monitor exists; each touch is reported to
        // it through recordActivity.
        if (AppMain.inactivityMonitor != null)
        {
            AppMain.inactivityMonitor.recordActivity();
            super.onUserInteraction();
        }
    }

    /**
     * Draws on an offscreen bitmap that persists between frames. When the screen view's
     * BitmapComponent tag already holds an image, that same bitmap is reused, so earlier ink stays
     * visible and new strokes are painted into it.
     */
    public class SignatureView extends View {

        BitmapComponent signatureData;
        private Path path;
        private Paint bitmapPaint;
        public Canvas canvas;
        private Bitmap bitmap;
        private float lastX;
        private float lastY;

        public SignatureView(Context context) {

            super(context);
            ImageView signatureImage = AppMain.appRepository.getScreenView();
            if (signatureImage != null)
            {
                signatureData = (BitmapComponent) signatureImage.getTag();
            }
            if(signatureData != null && signatureData.image!= null)
            {
                bitmap = signatureData.image;
            }
            else
            {
                // Without an earlier image, a new RGB_565 bitmap matches the container size
                // computed in onCreate.
                bitmap = Bitmap.createBitmap(((int)(720*displayDensity)), ((int)(250*displayDensity)), Bitmap.Config.RGB_565);
            }

            canvas = new Canvas(bitmap);
            path = new Path();
            bitmapPaint = new Paint(Paint.DITHER_FLAG);
        }

        /**
         * Extends the path only when the touch moved at least 4 pixels on either axis, using the
         * previous point as the control and the midpoint as the end. For example, from (10,10) to
         * (16,11) it adds a curve ending at (13,10.5) and moves last to (16,11). A move to (12,12)
         * leaves the path unchanged, but every point is still recorded, truncated to int.
         */
        private void addPoint(float x, float y) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            if (dx >= 4 || dy >= 4)
            {
                path.quadTo(lastX, lastY, (x + lastX)/2, (y + lastY)/2);
                lastX = x;
                lastY = y;
            }

            if (currentStroke != null)
                currentStroke.add(new StrokePoint((int) x, (int) y));
        }

        /**
         * Sets both the view's and the activity's last point to the touch-down point, so endStroke
         * can see whether the stroke ever moved.
         */
        private void startStroke(float x, float y) {

            // When starting a new Path, make sure to reset everything
            path.reset();
            path.moveTo(x, y);
            lastX = x;
            lastY = y;
            SignatureCapture.this.lastX = x;
            SignatureCapture.this.lastY = y;
            currentStroke = new ArrayList<StrokePoint>();
            currentStroke.add(new StrokePoint((int) x, (int) y));
        }

        /**
         * The bitmap holds every committed stroke, and the path holds only the stroke in progress.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            // Use the Bitmap as a surface for the Canvas so we don't clear it each time we draw
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

            // Draw the current stroke that is in process
            canvas.drawPath(path, strokePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // Other actions are ignored; returning true keeps the view receiving the rest of the
            // gesture.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    addPoint(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    endStroke();
                    invalidate();
                    break;
            }
            return true;
        }

        private void endStroke() {

            // If no move of 4 or more pixels happened, a filled dot of radius 2 is drawn so a tap
            // leaves a mark. The style is restored afterwards because onDraw uses the same paint.
            if (SignatureCapture.this.lastX == lastX && SignatureCapture.this.lastY == lastY)
            {
                strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawCircle(lastX, lastY, 2, strokePaint);
                strokePaint.setStyle(Paint.Style.STROKE);
            }

            // Closes the path to the last accepted point; trailing points under the 4-pixel
            // threshold appear in the stroke data but not in the drawn line.
            path.lineTo(lastX, lastY);

            // Commit the path to the offscreen
            canvas.drawPath(path, strokePaint);

            // Kill this so we don't double draw
            path.reset();

            // Store the stroke data as an array of points making up the stroke
            if (currentStroke != null)
                strokes.add(currentStroke);
        }
    }


    View.OnClickListener buttonListener = new View.OnClickListener() {

        public void onClick(View v) {

            // With an empty recordId the strokes are saved through a fresh list. Otherwise they
            // are appended in place to the form row's list, after whatever strokes it already
            // held.
            if (v.equals(okButton)) {
                ArrayList<ArrayList<StrokePoint>> mergeData;
                if (StringUtils.isEmpty(recordId))
                {
                    mergeData = new ArrayList<ArrayList<StrokePoint>>();
                }
                else
                    mergeData = AppMain.appRepository.getCurrentFormScreen().rowsByName.get(recordId);
                mergeData.addAll(strokes);
                if (StringUtils.isEmpty(recordId))
                    saveStrokes(mergeData, AppMain.appRepository);
                setResult(Activity.RESULT_OK);
                finish();
            } else if (v.equals(cancelButton)) {
                // Only the session-level target is cleared on cancel; a form row keeps its earlier
                // contents.
                if (StringUtils.isEmpty(recordId))
                {
                    AppMain.appRepository.signatureCaptured = false;
                    AppMain.appRepository.signatureStrokes = new Vector<Vector<StrokePoint>>();
                }
                setResult(Activity.RESULT_CANCELED);
                strokes = new ArrayList<ArrayList<StrokePoint>>();
                finish();
            } else if (v.equals(clearButton)) {

                // When starting a new Path, make sure to reset everything
                signatureView.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                strokes.clear();
                if (StringUtils.isEmpty(recordId))
                {
                    AppMain.appRepository.signatureStrokes = new Vector<Vector<StrokePoint>>();
                }
                else
                    AppMain.appRepository.getCurrentFormScreen().rowsByName.get(recordId).clear();
                signatureView.invalidate();
            }
        }
    };

    /**
     * Rebuilds repository.signatureStrokes as Vectors holding the same StrokePoint objects. Null input
     * leaves it empty. The size is stored as "WxH", e.g. "1440x500". signatureCaptured is set only if
     * no exception occurs.
     */
    private void saveStrokes(ArrayList<ArrayList<StrokePoint>> strokes, ClientSession repository)
    {
        try
        {
            repository.signatureStrokes = new Vector<Vector<StrokePoint>>();
            if (strokes == null)
                return;

            Vector<StrokePoint> stroke;

            int numStrokes = strokes.size();
            for (int i = 0; i < numStrokes; i++)
            {
                ArrayList<StrokePoint> points = strokes.get(i);
                int numPoints = points.size();
                stroke = new Vector<StrokePoint>();
                for (int j = 0; j < numPoints; j++)
                {
                    stroke.addElement(points.get(j));
                }
                repository.signatureStrokes.add(stroke);
            }

            repository.signatureHeader = signatureView.getWidth() + "x" + signatureView.getHeight();
            repository.signatureCaptured = true;
        }
        catch(Exception e)
        {
            // An exception partway leaves signatureStrokes holding the strokes copied so far, with
            // signatureCaptured unchanged.
            e.printStackTrace();
        }
    }
}
