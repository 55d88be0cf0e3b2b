/*
 * A Container holding one indeterminate ProgressBar. The spinner is built in applyAttributes and
 * placed in applyLayout, which tints it, limits the container to at most 100 by 100, and pins the
 * spinner to the top-left corner. The same ProgressBar object is reused across layout rebuilds.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obsavio.android.container.view.WireLayout;

import java.util.Map;

/**
 * Shows an indeterminate progress spinner that hides itself when it is unloaded.
 */
public class SpinnerContainer extends Container
{
    private ProgressBar spinner;

    public SpinnerContainer(Context context)
    {
        super(context);
    }

    @Override
    public void applyState()
    {}

    @Override
    public void unload()
    {
        super.unload();
        // Hidden on every unload.
        hide();
    }

    @Override
    public void applyAttributes()
    {
        super.applyAttributes();

        // The spinner is created here, so applyAttributes has to run before applyLayout uses it.
        spinner = new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyleLargeInverse);
        spinner.setIndeterminate(true);
    }

    /**
     * onLoad attributes are ignored, because the spinner has nothing to reload.
     */
    @Override
    public void applyAttributes(Map<String, String> attrs) {}

    @Override
    public void applyLayout()
    {
        super.applyLayout();

        String
            color = getAttributeManager().getString("color", this);

        // Only a non-blank color is applied. It goes through parseColor with the system darker
        // gray as the fallback and is blended with MULTIPLY.
        if (color != null && color.trim().length() > 0)
        {
            spinner.setIndeterminateTintList(ColorStateList.valueOf(parseColor(color, getResources().getColor(android.R.color.darker_gray))));
            spinner.setIndeterminateTintMode(PorterDuff.Mode.MULTIPLY);
        }

        ViewGroup
            vgParent = (ViewGroup)spinner.getParent();

        // On a rebuild the spinner is still attached from the previous layout, and a View that
        // already has a parent cannot be added again, so it is detached first.
        if (vgParent != null)
        {
            vgParent.removeView(spinner);
        }

        addView(spinner);

        // Cap the container at 100 per side and center it once capped.
        if (this.getLayoutParams().width > 100)
        {
            this.getLayoutParams().width = 100;
            setHorizontalAlignment("center", null);
            setVerticalAlignment("center", null);
        }

        if (this.getLayoutParams().height > 100)
        {
            this.getLayoutParams().height = 100;
            setHorizontalAlignment("center", null);
            setVerticalAlignment("center", null);
        }

        spinner.setMinimumHeight(this.getLayoutParams().height);
        spinner.setMinimumWidth(this.getLayoutParams().width);
        spinner.setLayoutParams(new WireLayout.LayoutParams(this.getLayoutParams().width, this.getLayoutParams().height));

        spinner.setX(0);
        spinner.setY(0);

        this.setLayoutBuilt(true);
    }
}
