/*
 * A WebContainer whose page is supplied by AnalyticsViewHelper for a named dashboard.
 * applyAttributes registers dashboardname as a read-write string property that defaults to empty.
 * applyLayout reads that property after the base layout has built the webView, then starts the
 * helper's load.
 */
package com.obsavio.android.container;

import android.content.Context;

import app.comm.AnalyticsViewHelper;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;

public class DashboardContainer extends WebContainer
{
    private String dashboardName;

    public DashboardContainer(Context context)
    {
        super(context);
    }

    @Override
    public void applyAttributes()
    {
        super.applyAttributes();

        propertyManager.addProperty(new StringProperty("dashboardname", Property.Access.ReadWrite, ""));
    }

    @Override
    public void applyLayout()
    {
        // Runs after super.applyLayout, so the webView already exists when AnalyticsViewHelper
        // gets it.
        super.applyLayout();

        dashboardName = getAttributeManager().getString("dashboardname", this);

        new AnalyticsViewHelper(webView, dashboardName).load();
    }
}
