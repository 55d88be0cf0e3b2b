package com.brinetia.mobileclient.ui.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import app.scanner.DiagnosticLog;
import app.scanner.FeatureFlags;
import app.scanner.Preconditions;
import app.formula.Value;
import app.flow.step.FormItem;
import app.flow.step.ItemBase;
import app.cache.list.SessionTracer;
import app.util.Services;
import app.util.StringUtils;
import app.form.controls.ControlProperty;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.ScaledElement;
import com.brinetia.mobileclient.ui.component.ChartComponent;
import com.brinetia.mobileclient.ui.view.BorderedTextView;
import com.brinetia.mobileclient.ui.view.ControlContext;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Base for presenters that map named control properties onto an Android view and its tag. Most
 * accessors require the view's tag to be a ChartComponent and its layout params to be
 * RelativeLayout.LayoutParams. Subclasses supply getView and getControlModel.
 */
public abstract class Presenter {
    //------------------------------------------------------------------------------------------------------------------
    //---	Properties	----------------------------------------------------------------------------------------------
    /**
     * The default border color for a control
     */
    public static final int DEFAULT_BORDER_COLOR = Color.WHITE;

    /**
     * The control's tab index
     */
    private double tabIndex;

    /**
     * Supplies the root layout, the formula value map and the registry whose isActive flag is
     * passed to every tag dimension call.
     */
    protected ControlContext host;
//------------------------------------------------------------------------------------------------------------------
///---	Construction & Cleanup	--------------------------------------------------------------------------------
    public Presenter(ControlContext context) {
        host = context;
    }

    //------------------------------------------------------------------------------------------------------------------
    //---	Methods	--------------------------------------------------------------------------------------------------
    /**
     * The current formula property could not be applied to the view
     */
    private void reportUnsupported() {
        // The index is a fixed frame depth counted from this method, so it names a caller further
        // up the stack. Adding or removing a call level between the accessor and this method
        // changes which name is logged.
        String method = Thread.currentThread().getStackTrace()[3].getMethodName();
        DiagnosticLog.logError(getClass().getSimpleName() + " " + method + " control: " + getControlModel().getLabel() + "Can't use default method here.");

        // With the flag on, an unsupported access throws after logging. With it off, the caller
        // goes on with its fallback value.
        if (FeatureFlags.featureEnabled)
            throw new IllegalStateException("Unable to use the " + this.getClass().getSimpleName()
                    + " base class access method for " + method);
    }

    /**
     * Enable or disable the control
     *
     * @param value Enable or disable control
     */
    protected boolean applyEnabled(final boolean value) {
        //apply the enabled property to the control
        ChartComponent v = ((ChartComponent) getView().getTag());
        v.setEnabled(value, host.getControlRegistry().usesBaseDimensions());

        getView().setEnabled(value);

        return true; //return status
    }

    protected abstract ItemBase getControlModel();

    /**
     * Sets the background color of the view. An invalid color makes the view transparent.
     *
     * @param value The new color to use
     */
    protected void applyBackgroundColor(String value) {
        // Set underlying View to new color
        try {
            // Invalid text ends up transparent, either through the parser's default or through the
            // catch below.
            getView().setBackgroundColor(ColorParser.parseColor(value, Color.TRANSPARENT));
        } catch (Exception e) {

            getView().setBackgroundColor(Color.TRANSPARENT);
            DiagnosticLog.logException(this.getClass().getSimpleName() + " " + getControlModel().getLabel()
                    + " Invalid background color value: " + value, e);
        }

        Object tag = getView().getTag();
        // Set the shadow buffer to the new color
        try {
            // The color text is kept in the tag's backgroundColor field. getBackgroundColorText and
            // getBackgroundColor read it back from there, not from the view.
            if (tag instanceof ChartComponent) {
                ((ChartComponent) tag).backgroundColor = value;
            } else {
                reportUnsupported();
            }
        } catch (Exception e) {

            if (tag instanceof ChartComponent)
                ((ChartComponent) tag).backgroundColor = "";
            DiagnosticLog.logException(this.getClass().getSimpleName() + " " + getControlModel().getLabel()
                    + " Invalid background color formula value: " + value, e);
        }
    }

    /**
     * Place the control in front of all other controls
     *
     * @param value True means bring control to the front
     * @return true. Always
     */
    protected boolean bringToFrontIf(boolean value) {
        // A false value changes nothing but still reports success.
        if (!value)
            return true;

        // Raise this view to the top if requested to
        getView().bringToFront();
        getView().postInvalidate();
        return true; // return status
    }

    /**
     * Place the control behind all part of the view hierarchy
     *
     * @param value True means place the control at the back
     * @return True. Always
     */
    protected boolean sendToBack(boolean value) {
        if (!value)
            return true;
        RelativeLayout parent = host.getRootLayout();
        // This rotates the root layout's children so this view ends at index 0, which is drawn
        // first and so sits behind the rest, while the other children keep their order. Each pass
        // removes one child and adds one, so the count stays fixed. Example with [A, B, T, C], T
        // being this view: [B, T, C, A], then [T, C, A, B], then [T, A, B, C], and the last pass
        // hits the break. If this view is not a child of the root layout, every child is moved
        // once and the order comes back unchanged.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(0);

            if (child != getView()) {
                parent.removeViewAt(0);
                parent.addView(child);
                child.postInvalidate();
            } else {
                if (i < (parent.getChildCount() - 1)) {
                    View nextChild = parent.getChildAt(1);
                    parent.removeViewAt(1);
                    parent.addView(nextChild);
                    nextChild.postInvalidate();
                } else
                    break;
            }
        }

        return true;
    }

    /**
     * Sets the foreground color of the view
     *
     * @param value The new color to use
     */
    protected boolean applyForegroundColor(String value) {
        Object tag = getView().getTag();

        if (tag instanceof ChartComponent)
            ((ChartComponent) tag).foregroundColor = value;
        else
            reportUnsupported();

        return true; //return status
    }

    /**
     * Hide or show the control
     *
     * @param value The new visibility state of the view
     */
    protected boolean applyVisible(boolean value) {
        //apply the visible property to the control
        ChartComponent v = ((ChartComponent) getView().getTag());
        v.setVisible(value, host.getControlRegistry().usesBaseDimensions());

        // INVISIBLE keeps the view's space in the layout, unlike GONE.
        getView().setVisibility(value ? View.VISIBLE : View.INVISIBLE);

        return true; //return status
    }

    /**
     * Determine if the view is visible
     *
     * @return True Control is visible though may not be within the visible view area
     */
    protected boolean isVisible() {
        // Checks only this view's own flag, not those of its parents.
        return getView().getVisibility() == View.VISIBLE;
    }

    /**
     * Get the alpha property as a number. The alpha property determines the visual transparency of the view
     *
     * @return Value of alpha
     */
    public float getAlpha() {
        Object tag = getView().getTag();

        if (tag instanceof ChartComponent)
            return ((ChartComponent) tag).opacity;
        reportUnsupported();
        return 1;
    }

    /**
     * Get the background color property as a number.
     *
     * @return the Background color property value.
     */
    public int getBackgroundColor() {
        return ColorParser.parseColor(getBackgroundColorText(), Color.TRANSPARENT);
    }

    /**
     * Get control id
     *
     * @return The control's id in the ItemBase
     */
    public String getControlId() {
        return getControlModel().getLabel();
    }

    /**
     * Gets height
     */
    public int getHeight() {
        // Reads the tag's getHeight, the same value scale() and setHeight apply as the layout
        // height.
        return ((ChartComponent) getView().getTag()).getHeight(host.getControlRegistry().usesBaseDimensions());
    }

    /**
     * Gets the left property
     */
    public int getLeft() {
        // Reads the tag's getLeft, the value applied as the left margin.
        return ((ChartComponent) getView().getTag()).getLeft(host.getControlRegistry().usesBaseDimensions());
    }

    /**
     * Get the property value as a number
     *
     * @param value A property name
     * @return A number indicating the associated property value
     */
    public Double getPropertyAsNumber(String value) {
        // With the flag off no check runs, so value must not be null, since each branch calls
        // value.equals. Unknown names return null.
        if (FeatureFlags.featureEnabled && !isValidPropertyName(value))
            return null;

        // FixedLeft, FixedTop, FixedHeight and FixedWidth read the tag's fixedLeft, fixedTop,
        // fixedHeight and fixedWidth fields, the same fields setPropertyAsNumber writes. LockAspectRatio
        // always reads 0.
        if (value.equals("Left"))
            return (double) getLeft();
        else if (value.equals("Top"))
            return (double) getTop();
        else if (value.equals("Width"))
            return (double) getWidth();
        else if (value.equals("Height"))
            return (double) getHeight();
        else if (value.equals("Visible"))
            return booleanToNumber(isVisible());
        else if (value.equals("Enabled"))
            return booleanToNumber(isEnabled());
        else if (value.equals("LockAspectRatio"))
            return 0.0;
        else if (value.equals("HasFocus"))
            return booleanToNumber(hasFocus());
        else if(value.equals("Borders"))
            return booleanToNumber(hasBorders());
        else if (value.equals("TabIndex"))
            return tabIndex;
        else if (value.equals("FixedLeft"))
            return booleanToNumber(((ChartComponent) getView().getTag()).fixedLeft);
        else if (value.equals("FixedTop"))
            return booleanToNumber(((ChartComponent) getView().getTag()).fixedTop);
        else if (value.equals("FixedHeight"))
            return booleanToNumber(((ChartComponent) getView().getTag()).fixedHeight);
        else if (value.equals("FixedWidth"))
            return booleanToNumber(((ChartComponent) getView().getTag()).fixedWidth);
        else if (value.equals("BordersThickness") )
            return (double)((ChartComponent) getView().getTag()).strokeWidth;
        else if (value.equals("Alpha"))
            return (double)getAlpha();
        else
            return null;
    }

    /**
     * Get the property value as a string
     *
     * @param value A property name
     * @return A string indicating the associated property value
     */
    public String getPropertyAsString(String value) {
        if (FeatureFlags.featureEnabled && !isValidPropertyName(value))
            return null;

        if (value.equals("ID"))
            return getControlModel().getLabel();
        else if (value.equals("BackgroundColor"))
            return getBackgroundColorText();
        else if (value.equals("ForegroundColor"))
            return getForegroundColor();
        else if (value.equals("BordersColor"))
            return  ((ChartComponent) getView().getTag()).bordersColor;
        else if (value.equals("Alpha"))
            return  String.valueOf(getAlpha());
        else
            return null;
    }

    /**
     * Get the control's top
     *
     * @return The layout top associated with the view
     */
    public int getTop() {
        // Reads the tag's getTop, the value applied as the top margin.
        return ((ChartComponent) getView().getTag()).getTop(host.getControlRegistry().usesBaseDimensions());
    }

    /**
     * Get control width
     *
     * @return layout width
     */
    public int getWidth() {
        // Reads the tag's getWidth, the value applied as the layout width.
        return ((ChartComponent) getView().getTag()).getWidth(host.getControlRegistry().usesBaseDimensions());
    }

    /**
     * Apply a resizing factor to the view dimensions and update its layout
     *
     * @param screenSize      The screen size to scale for
     * @param context         Selects which set of dimensions is applied
     * @param scaleDataSource The source of the scaling data
     * @param define_defaults Passed on to the layout tag when applying the scaling
     */
    public void scale(ScaledElement.Size screenSize, boolean context, FormItem scaleDataSource, boolean define_defaults) {
        View v = getView();
        if (v instanceof BorderedTextView)
           v.setFocusable(false);
        ChartComponent header = (ChartComponent) v.getTag();
        header.applyStyle(screenSize, context, scaleDataSource, define_defaults);
        // applyStyle must run first, since these reads take the values it computed for the given
        // context. The pairing is getLeft to left margin, getTop to top margin, getWidth to
        // width and getHeight to height. getLeft, getTop, getWidth, getHeight and the matching
        // setters use the same pairing.
        setLeftMargin(header.getLeft(context));
        setTopMargin(header.getTop(context));
        setLayoutWidth(header.getWidth(context));
        setLayoutHeight(header.getHeight(context));
        String dimensions = String.format("Dimensions for %s  ==> Left : %d , Top : %d , Width : %d , Height : %d ",getControlId(), header.getLeft(context), header.getTop(context), header.getWidth(context), header.getHeight(context));
        AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations, dimensions);
        Services.fileOptions.logError(Log.VERBOSE, dimensions, null);

    }

    /**
     * Sets the alpha property, which determines the visual opaqueness of the view
     *
     * @param value The new alpha value to use
     */
    public void setAlpha(float value) {
        //apply the alpha property to the control
        float alpha;

        try{
            View v = getView();
            ((ChartComponent) v.getTag()).opacity = value;

            // The tag keeps the raw value, and only the view alpha is clamped and scaled from
            // 0–100 to 0–1: 40 gives 0.4, 150 gives 1, -5 gives 0. getAlpha can therefore return
            // values outside 0–100, such as 150.
            if (value >= 100) {
                alpha = 1;
            } else if (value <= 0) {
                alpha = 0;
            } else {
                alpha = value / 100;
            }

            v.setAlpha(alpha);
        } catch(Exception e){
            String exception = String.format("Exception %s in setting alpha for %s", e.getMessage(),getControlId());
            AppMain.appRepository.tracer.writeLine(exception);
            Services.fileOptions.logError(1, exception, e);
         }
    }

    /**
     * Sets the background color of the view
     *
     * @param value The new color to use
     */
    public void setBackgroundColor(int value) {
        // Set underlying View to new color
        String newColor = String.format("#%08X", value);
        // The text keeps the alpha byte: 0x80FF0000 becomes "#80FF0000". The string then goes
        // through applyBackgroundColor, which also stores it as the color text.
        applyBackgroundColor(newColor);

    }

    /**
     * Sets the height property of the view
     */
    public boolean setHeight(int value) {
        //the height property was changed, we should render a change to the ui
        ChartComponent v = ((ChartComponent) getView().getTag());
        boolean active = host.getControlRegistry().usesBaseDimensions();
        // The layout height changes only when the tag accepts the value; the result is true either
        // way.
        if( v.setHeight(value, active))
            setLayoutHeight(v.getHeight(active));
        return true; ///return status
    }

    /**
     * Set the control's left property, specifying the x-coordinate of the left edge of the view.
     *
     * @param value New X-coordinate of the left edge of the view
     */
    public void setLeft(int value) {
        ChartComponent v = ((ChartComponent) getView().getTag());
        boolean active = host.getControlRegistry().usesBaseDimensions();
        if( v.setLeft(value, active))
            setLeftMargin(v.getLeft(active));
    }

    /***
     * Set the property value of the control, converting the property value from a number
     *
     * @param  property Property name
     * @param value Property value to use
     * @return True value can be converted to the specified type
     */
    public boolean setPropertyAsNumber(String property, Double value) {
        // With the flag off no check runs, so a null value throws when unboxed in isNonZero or
        // toInt. Unknown property names fall through to false.
        if (FeatureFlags.featureEnabled && !isValidNumericProperty(property, value))
            return false;

        // Left, Top and Width return true even when the tag rejects the value and the layout is
        // left alone. Height returns setHeight's result, which is also always true.
        if (property.equals("Enabled"))
           return applyEnabled(isNonZero(value));
        else if (property.equals("Visible"))
            return applyVisible(isNonZero(value));
        else if (property.equals("HasFocus"))
            return requestFocusIf(isNonZero(value));
        else if (property.equals("Left")) {
             setLeft(toInt(value));
             return true;
        }
        else if (property.equals("Top")) {
            setTop(toInt(value));
            return true;
        }
        else if (property.equals("Width")) {
            setWidth(toInt(value));
            return true;
        }
        else if (property.equals("Height"))
            return setHeight(toInt(value));
        else if (property.equals("OnTop"))
            return bringToFrontIf(isNonZero(value));
        else if (property.equals("OnBottom"))
            return sendToBack(isNonZero(value));
        else if (property.equals("TabIndex")){
            // TabIndex is only kept in this field and never applied to the view.
            // getPropertyAsNumber returns it, and it reads 0.0 until first set.
            tabIndex = value;
            return true;
        }
        else if (property.equals("Borders"))
            return applyBorders(isNonZero(value));
        else if (property.equals("FixedHeight")) {
            ((ChartComponent) getView().getTag()).fixedHeight = isNonZero(value);
            return true;
        }
        else if (property.equals("FixedTop")) {
            ((ChartComponent) getView().getTag()).fixedTop = isNonZero(value);
            return true;
        }
        else if (property.equals("FixedLeft")) {
            ((ChartComponent) getView().getTag()).fixedLeft = isNonZero(value);
            return true;
        }

        else if (property.equals("FixedWidth")) {
            ((ChartComponent) getView().getTag()).fixedWidth = isNonZero(value);
            return true;
        }
        else if (property.equals("BordersThickness"))
            return applyBordersThickness(toInt(value));
        else if (property.equals("Alpha")) {
            setAlpha(value.floatValue());
            return true;
        }
        return false;
    }

    /**
     * Set the property value of the control, converting the property value from a string
     *
     * @param property Property name
     * @param value String indicating the value to set the property to
     * @return True value can be converted to the specified type
     */
    public boolean setPropertyAsString(String property, String value) {

        if (FeatureFlags.featureEnabled && !isValidPropertyName(property))
            return false;

        // Anchor reports success without changing anything.
        if (property.equals("Anchor")) {
            // Anchor is accepted but not applied
            return true;
        }

        if (property.equals("BackgroundColor")) {
            applyBackgroundColor(value);
            return true;
        } else if(property.equals("BordersColor")){
            return applyBordersColor(value);
        }
        else if (property.equals("Alpha")) {
            // An empty or null value keeps 100, fully opaque. An unparsable one is logged and also
            // falls back to 100.
            float alpha = 100;
            try {
                if (!StringUtils.isEmpty(value))
                    alpha = Float.parseFloat(value);
            } catch (Exception e) {
                DiagnosticLog.logException(this.getClass().getSimpleName() + " " + getControlModel().getLabel()
                        + " Invalid alpha formula value: " + value, e);
            }
            setAlpha(alpha);
            return true;
        }
        return false;
    }

    /**
     * Set the top of this view.
     *
     * @param top Top of view, relative to its parent
     */
    public void setTop(int top) {
        //If we are setting top, then we are resetting margins
        ChartComponent v = ((ChartComponent) getView().getTag());
        boolean active = host.getControlRegistry().usesBaseDimensions();
        if(v.setTop(top, active))
            setTopMargin(v.getTop(active));
    }

    /**
     * Sets the view's width property.
     */
    public void setWidth(int value) {
        //the width property was changed, we should render a change to the ui
        ChartComponent v = ((ChartComponent) getView().getTag());
        boolean active = host.getControlRegistry().usesBaseDimensions();
        if( v.setWidth(value, active))
            setLayoutWidth(v.getWidth(active));
    }

    @Override
    public String toString(){
        // Lists the tag's public fields, inherited ones included, as "name : value". A tag that is
        // not a ChartComponent gives a single space.
        StringBuilder sb = new StringBuilder(" ");
        Object tag = getView().getTag();
        if(tag instanceof ChartComponent)
           for (Field field : getView().getTag().getClass().getFields()){
               sb.append(field.getName()); sb.append(" : ");
               try {
                sb.append(field.get(tag));
               } catch (IllegalAccessException e) {
                AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations, "Exception thrown in toString method of Presenter  "+e);
                Services.fileOptions.logError(1, "Exception thrown in toString method of Presenter  ", e);
                 e.printStackTrace();
               }
               sb.append("  ");
           }
        return sb.toString();
    }

//------------------------------------------------------------------------------------------------------------------
    //---	Services	-------------------------------------------------------------------------------------------------
    /**
     * Compute the minimum required height in pixels to render simple text
     *
     * @param typeface The font to use when determining how tall the text will be
     * @param size     The font size to use
     * @return The number of pixels required to render the text
     */
    protected static int measureTextHeight(Typeface typeface, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

        paint.setTextSize(size);
        paint.setTypeface(typeface);

        Rect bounds = new Rect();
        // "Wy" has a capital and a descender, so its tight bounds span close to full text height;
        // 2 pixels are added to that.
        paint.getTextBounds("Wy", 0, 2, bounds);
        return bounds.height() + 2;
    }

    /**
     * Convert a boolean to a number, where true is 1 and false is 0
     *
     * @param value The value to convert to a number
     * @return the numeric value of this parameter.
     */
    protected static Double booleanToNumber(final boolean value) {
        return value
                ? 1.0
                : 0.0;
    }

    /**
     * Sets the height of the layout params.
     */
    protected void setLayoutHeight(int height) {
        View v = getView();
        if (v != null) {
            // The cast throws unless the view's layout params are RelativeLayout.LayoutParams.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            if (lp != null) {
                lp.height = height;
                // Reassigning the params through setLayoutParams is what requests a new layout;
                // changing the fields alone does not.
                v.setLayoutParams(lp);
            }
        }
    }

    /**
     * Determine if the property name is valid.
     *
     * @param value The name to test
     * @return True  The property is valid
     */
    protected boolean isValidPropertyName(final String value) {
        if (StringUtils.isEmpty(value)) {
            // Index 2 is a fixed frame depth, so calling this through another helper shifts which
            // method name is logged. Only empty or null names are rejected; unknown names pass and
            // reach the fall-through branches.
            String method = Thread.currentThread().getStackTrace()[2].getMethodName();
            DiagnosticLog.logError(getClass().getSimpleName() + " " + method + " control: " + getControlModel().getLabel() + " invalid property name");
            return false;
        }

        return true;
    }

    /**
     * Reading Borders goes through here, and yields 0 only if Preconditions.check returns.
     */
    protected boolean hasBorders(){
        Preconditions.check(false);
        return false;
    }

    //------------------------------------------------------------------------------------------------------------------
    //---	Implementation	-----------------------------------------------------------------------------------------
    protected void setLayoutWidth(int width) {
        View v = getView();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        lp.width = width;
        v.setLayoutParams(lp);
    }

    protected static int toInt(final Double value){
       // Truncates toward zero: 12.9 gives 12, -3.7 gives -3. NaN gives 0, and values beyond the
       // int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE. Null throws when unboxed.
       return value.intValue();
    }

    /**
     * Gets the text value of the background color
     *
     * @return String representation of the background color
     */
    protected String getBackgroundColorText() {
        Object tag = getView().getTag();
        if (tag instanceof ChartComponent)
           return  ((ChartComponent) tag).backgroundColor;
        else
            reportUnsupported();

        return "";
    }

     /**
     * Use and remove the string formula result for the given property
     *
     * @param property   Property name
     * @param properties Property collection
     * @param formulas   The formula map
     * @return True  Formula successfully applied to the control
     */
    protected boolean applyStringFormulas(final String property
            , final List<ControlProperty> properties
            , Map<String, Value> formulas) {
        for (ControlProperty cp : properties) {
            if (cp.name.equals(property)) {
                // Formulas are keyed "<control label>.<property name>". Remove consumes the
                // result, so each formula is applied at most once. Only the first property with a
                // matching name is used.
                Value value = formulas.remove(getControlModel().getLabel() + "." + cp.name);

                if (value == null) { // formula might not be available...safe coding (empty values?)
                    String method = Thread.currentThread().getStackTrace()[2].getMethodName();
                    DiagnosticLog.logError(getClass().getSimpleName() + " " + method + " control: " + getControlModel().getLabel()
                            + " null formula result for property " + property);
                    return false;
                }

                return setPropertyAsString(cp.name, value.text);
            }
        }

        // No property of that name means there is nothing to apply, which counts as success.
        return true;
    }

    /**
     * Obtain focus.
     */
    protected boolean requestFocusIf(final boolean value) {
        if (value)
            getView().requestFocus();
        return true;
    }

    protected void setLeftMargin(int x) {
        View v = getView();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        lp.leftMargin = x;
        v.setLayoutParams(lp);
    }

    /**
     * Gets the text value of the foreground color
     *
     * @return String representation of the foreground color
     */
    protected String getForegroundColor() {
        Object tag = getView().getTag();
        if (tag instanceof ChartComponent)
            return((ChartComponent) tag).foregroundColor;
        else
            reportUnsupported();

        return "";
    }

    /**
     * Convert a number to a boolean, where true is anything non-zero and false is zero
     *
     * @param value The value to convert to a boolean
     * @return the boolean value of this parameter.
     */
    protected static boolean isNonZero(final Double value) {
        // This unboxes value, so null throws NullPointerException. NaN counts as true because NaN
        // != 0; -0.0 counts as false.
        return value != 0;
    }

    /**
     * Ensure the parameters used to set a number property are valid
     *
     * @param property The property name
     * @param value    The property value
     * @return True if the property is valid
     */
    protected boolean isValidNumericProperty(final String property, final Double value) {
        if (StringUtils.isEmpty(property) || value == null) {
            String property_name = "Property name: " + (property == null ? "null" : property);
            String property_value = "Property value: " + (value != null ? Double.toString(value) : "null");
            String method = Thread.currentThread().getStackTrace()[2].getMethodName();
            DiagnosticLog.logError(getClass().getSimpleName() + " " + method + " control: " + getControlModel().getLabel() + property_name + " " + property_value);
            return false;
        }
        return true;
    }

    protected boolean isValidDateProperty(final String property, final Date value) {
        if (StringUtils.isEmpty(property) || value == null) {

            String property_name = "Property name: " + (property == null ? "null" : property);
            // getMonth is zero-based and getYear counts from 1900, hence the +1 and +1900; the
            // value logs as month/day/year.
            String property_value = "Property value: " + (value != null ? (value.getMonth() + 1) + "/" + value.getDate() + "/" + (value.getYear() + 1900) : "null");
            String method = Thread.currentThread().getStackTrace()[2].getMethodName();
            DiagnosticLog.logError(getClass().getSimpleName() + " " + method + " control: " + getControlModel().getLabel() + property_name + " " + property_value);
            return false;
        }
        return true;
    }
    /**
     * Use and remove the numeric formula result for the given property
     *
     * @param property   Property name
     * @param properties Property collection
     * @param formulas   The formula map
     * @return True  Formula successfully applied to the control
     */
    protected boolean applyNumericFormulas(final String property
            , final List<ControlProperty> properties
            , Map<String, Value> formulas) {
        for (ControlProperty cp : properties) {
            if (cp.name.equals(property)) {
                // Same key scheme and consumption as applyStringFormulas. A null number is passed
                // on, and setPropertyAsNumber rejects it only with the flag on.
                Value value = formulas.remove(getControlModel().getLabel() + "." + cp.name);

                if (value == null) { // formula might not be available...safe coding (empty values?)
                    String method = Thread.currentThread().getStackTrace()[2].getMethodName();
                    DiagnosticLog.logError(getClass().getSimpleName() + " " + method + " control: " + getControlModel().getLabel()
                            + " null formula result for property " + property);
                    return false;
                }

                return setPropertyAsNumber(cp.name, value.number);
            }
        }

        return true;
    }

    /**
     * Use and remove any string formulas that applies to the property
     *
     * @param property Property name
     * @return True  Formula successfully applied to the control
     */
    protected boolean applyStringFormulasFor(final String property) {
        return applyStringFormulas(property, getControlModel().getProperties(), host.getValueMap());
    }

    protected boolean applyNumericFormulasFor(final String property) {
        return applyNumericFormulas(property, getControlModel().getProperties(), host.getValueMap());
    }

    protected boolean applyBorders(final boolean value){
        ///must be implemented
        return true;
    }

    protected boolean applyBordersColor(final String value){
        ///must be implemented
        return true;
    }

    protected boolean applyBordersThickness(final int value){
        ///must be implemented
        return true;
    }

    protected void setTopMargin(int y) {
        View v = getView();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        lp.topMargin = y;
        v.setLayoutParams(lp);
    }

    /**
     * Is this view enabled? Does it respond to input events?
     *
     * @return True This view is enabled, false otherwise.
     */
    protected boolean isEnabled() {
        return getView().isEnabled();
    }

    protected boolean hasFocus(){ return getView().hasFocus();}

    //------------------------------------------------------------------------------------------------------------------
    //---	Helpers		------------------------------------------------------------------------------------------------
    /**
     * Gets the underlying view used to present this controls contents
     *
     * @return the underlying view used to present this controls contents
     */
    public  abstract View getView();
//------------------------------------------------------------------------------------------------------------------
    //---	Handlers 	------------------------------------------------------------------------------------------------

    public Animator getAnimatorForProperty( String property_name, final String value)
    {
        ValueAnimator property_animator = null;
        try {
            // ObjectAnimator finds the setter and getter by name through reflection. "left",
            // "top", "width", "height" and "alpha" call setLeft/getLeft, setTop/getTop,
            // setWidth/getWidth, setHeight/getHeight and setAlpha/getAlpha on this presenter, so
            // renaming them or changing their parameter types breaks these animations only at run
            // time. With a single end value, the start value is read from the getter. A value such
            // as "12.7" is truncated to 12.
            if (property_name.equals("Left"))
                property_animator = ObjectAnimator.ofInt(this, "left", Float.valueOf(value).intValue());

            else if (property_name.equals("Top"))
                property_animator = ObjectAnimator.ofInt(this, "top", Float.valueOf(value).intValue());

            else if (property_name.equals("Width"))
                property_animator = ObjectAnimator.ofInt(this, "width", Float.valueOf(value).intValue());

            else if (property_name.equals("Height"))
                property_animator = ObjectAnimator.ofInt(this, "height", Float.valueOf(value).intValue());

            else if (property_name.equals("Alpha")) {
                // Same fallback as setPropertyAsString: empty, null or unparsable text animates to
                // 100.
                float alpha = 100;
                try {
                    if (!StringUtils.isEmpty(value))
                        alpha = Float.parseFloat(value);
                } catch (Exception e) {
                    DiagnosticLog.logException(this.getClass().getSimpleName() + " " + getControlModel().getLabel()
                            + " Invalid alpha formula value: " + value, e);
                }
                property_animator = ObjectAnimator.ofFloat(this, "alpha", alpha);
            }

            else if (property_name.equals("BackgroundColor")){
                // The start color is parsed from the stored color text, not read from the view.
                // Every frame goes through setBackgroundColor(int), which stores an "#AARRGGBB"
                // string as the color text. The end listener then overwrites
                // that text with value itself, so after the animation the stored text matches what
                // was requested.
                property_animator = ValueAnimator.ofArgb(getBackgroundColor(), ColorParser.parseColor(value, Color.TRANSPARENT));
                property_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        setBackgroundColor((Integer)valueAnimator.getAnimatedValue());
                    }
                });

                property_animator.addListener(new Animator.AnimatorListener(){
                    @Override
                    public void onAnimationStart(Animator animator) { }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        Object tag = getView().getTag();
                        // Set the shadow buffer to the new color
                        try {
                            if (tag instanceof ChartComponent) {
                                ((ChartComponent) tag).backgroundColor = value;
                            } else {
                                reportUnsupported();
                            }
                        } catch (Exception e) {

                            if (tag instanceof ChartComponent)
                                ((ChartComponent) tag).backgroundColor = "";
                            DiagnosticLog.logException(this.getClass().getSimpleName() + " " + getControlModel().getLabel()
                                    + " Invalid background color formula value: " + value, e);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) { }

                    @Override
                    public void onAnimationRepeat(Animator animator) { }
                });

            }
        } catch (Exception e){
              // Unknown property names and parse failures both leave the result null, so callers
              // must check before starting it.
              Services.fileOptions.logError(1, String.format("Error in getting animator for %s . Exception is %s", property_name, e.getMessage()), e);
        }

        return  property_animator;
    }

    /**
     * Base presenters support no date properties; subclasses override these.
     */
    public boolean setPropertyAsDate(final String property, final Date value) {
        return false;
    }


    public Date getPropertyAsDate(final String property) {
        return null;
    }

    public boolean refreshControl(final boolean doSave) {
        // does nothing in base class
        return true;
    }
}
