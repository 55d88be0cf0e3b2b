/*
 * Shows a chart in a ChartView built from a named data source, using title, axis and label fonts,
 * grid lines, a background and a ten-entry color list taken from the node's attributes.
 * applyAttributes registers properties whose setValue calls the matching setter, and each setter
 * stores the field and pushes it into chartView's font or grid settings. applyLayout creates
 * chartView on its first call, reads every attribute into the fields once, copies the container's
 * size onto the view and calls refreshChart, which loads the rows, builds a ChartBuilder and
 * renders. The setters and refreshChart dereference chartView, so they need applyLayout to have
 * run first.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import app.marker.Messages;
import com.brinetia.mobileclient.ui.chart.ChartBuilder;
import com.brinetia.mobileclient.ui.chart.ChartException;
import com.brinetia.mobileclient.ui.chart.ListData;
import com.brinetia.mobileclient.ui.view.ChartView;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.properties.BooleanProperty;
import com.obsavio.android.properties.ListValidatedProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;

import java.util.Map;

public class ChartContainer extends Container {

    /**
     * Chart kinds accepted by the charttype property. getChartType exposes the ordinal, so
     * reordering the constants changes what callers get; for example PIE is 3 and STACKED_COLUMN
     * is 4.
     */
    public enum ChartType{
        AREA("area"),
        COLUMN("column"),
        LINE("line"),
        PIE("pie"),
        STACKED_COLUMN("stackedcolumn");

        private final String label;

        private ChartType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            // Returns the lowercase label rather than the constant name, so STACKED_COLUMN prints
            // as stackedcolumn.
            return label;
        }
    }

    /**
     * The chart title and the two axis titles are read once in applyLayout and handed to every new
     * ChartBuilder in refreshChart.
     */
    private String titleText;
    private String valueAxisTitle;
    private String categoryAxisTitle;
    /**
     * Read in applyLayout and only returned by getLegendLocation; refreshChart does not pass it to
     * the builder.
     */
    private String legendLocation;
    /**
     * Kept so that refreshChart can reapply the flags after each render. They stay false unless
     * applyLayout finds the attribute or a setter changes them.
     */
    private boolean horizontalGridVisible = false;
    private boolean verticalGridVisible = false;

    /**
     * Set from the charttype property on the first applyLayout and null before that.
     */
    private ChartType chartType;
    /**
     * Created on the first applyLayout. A non-null value means the attributes have already been
     * read, so later layouts skip that block.
     */
    private ChartView chartView;
    /**
     * Replaced on every refreshChart that gets non-null list data.
     */
    private ChartBuilder chartAdapter;
    /**
     * Looked up again by name on every refreshChart.
     */
    private DataSource dataSet;
    /**
     * Must stay the same length as colorAttributeNames, because the fill loop in applyLayout
     * indexes both arrays with the same counter.
     */
    private String[] colors = new String[10];

    /**
     * Title font settings. The size starts at 16 to match the titlefontsize property default and
     * is overwritten only when the attribute exists.
     */
    private double titleFontSize = 16;
    private String titleFontFamily;
    private boolean titleFontBold;
    private boolean titleFontItalic;
    private boolean titleFontUnderline;
    private String titleForegroundColor;

    /**
     * Axis font settings, pushed to the view's axis font properties; the size defaults to 14.
     */
    private double axisFontSize = 14;
    private String axisFontFamily;
    private boolean axisFontBold;
    private boolean axisFontItalic;
    private boolean axisFontUnderline;
    private String axisForegroundColor;

    /**
     * Label font settings, pushed to the view's label font properties; the size defaults to 14.
     */
    private double labelFontSize = 14;
    private String labelFontFamily;
    private boolean labelFontBold;
    private boolean labelFontItalic;
    private boolean labelFontUnderline;
    private String labelForegroundColor;

	/**
	 * Reapplied to chartView after every render in refreshChart, and also by setBackground.
	 */
	private int backgroundColor = Color.TRANSPARENT;

    /**
     * Attribute names read into colors by index: color1 goes into colors[0] and so on through
     * color10 into colors[9].
     */
    private static final String[] colorAttributeNames = new String[] {
        "color1",
        "color2",
        "color3",
        "color4",
        "color5",
        "color6",
        "color7",
        "color8",
        "color9",
        "color10",
    };
    
    /**
     * @param context
     */
    public ChartContainer(Context context) {
        super(context);
    }

    /**
     * Rebuilds the chart from the current data source. chartView is removed first and added back
     * on both normal exits, the empty-data return and the end of the method, so afterwards it is a
     * child exactly once; Android's addView throws if the view already has a parent. The source
     * name comes from getDataSource and is resolved through the root view each time, so a changed
     * mapping is picked up.
     */
    private void refreshChart() {
        removeView(chartView);
        dataSet = getRootView().findDataSource(getDataSource());

        // With no rows, the localized missing-data message is shown in place of a chart and
        // building is skipped.
        if (dataSet.getResultCount() == 0) {
            chartView.showMessage(Messages.getText(0, "ChartErrorMissingData"));
            addView(chartView);
            return;
        }

        WireNode node = getWireNode();

        // Column mappings come from the node's own attributes, not from the properties. The array
        // below passes them to createFromWireDataSource in the order values, series, category
        // sequence, category label.
        String categoryLabel = node.getAttribute("categorylabel");
        String categorySequence = node.getAttribute("categorysequence");
        String series = node.getAttribute("series");
        String values = node.getAttribute("values");

        try {
            ListData data = ListData.createFromWireDataSource(this, dataSet,
                    new String[] {
                    values, series, categorySequence, categoryLabel });

            // A null result leaves the view's content unchanged; the method only re-adds the view.
            if (data != null) {
                chartAdapter = new ChartBuilder(data, 
                    titleText, categoryAxisTitle, valueAxisTitle); 
                
                // The order is: attach the adapter, build it, render, then restyle. The background
                // and grid flags are applied after render from the stored fields.
                chartView.setChartDataAdapter(chartAdapter);
    
                chartAdapter.build();
                
                chartView.render();
                chartView.setBackgroundColor(
                        backgroundColor);
                
                // The stored grid flags go back through the public setters, which also call
                // applyGridSettings on the view.
                setHorizontalGridVisible(horizontalGridVisible);
                setVerticalGridVisible(verticalGridVisible);
            }
        } catch (ChartException e) {
            // Show the chart error in the view
            chartView.showMessage(e.getMessage());
        } catch (Exception e) {
            // Any other failure is printed and shown as a long toast, and the view is still
            // re-added below.
            e.printStackTrace();

            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

        addView(chartView);
    }

    /**
     * Plain getters over the fields. They reflect the attribute values after applyLayout and any
     * later setter calls.
     */
    public boolean isAxisFontBold() {
        return axisFontBold;
    }

    public boolean isAxisFontItalic() {
        return axisFontItalic;
    }

    public boolean isAxisFontUnderline() {
        return axisFontUnderline;
    }

    public boolean isLabelFontBold() {
        return labelFontBold;
    }

    public boolean isLabelFontItalic() {
        return labelFontItalic;
    }

    public boolean isLabelFontUnderline() {
        return labelFontUnderline;
    }

    public boolean isTitleFontBold() {
        return titleFontBold;
    }

    public boolean isTitleFontItalic() {
        return titleFontItalic;
    }

    public boolean isTitleFontUnderline() {
        return titleFontUnderline;
    }

    /* (non-Javadoc)
     * @see com.obsavio.android.container.Container#applyAttributes()
     */
    @Override
    public void applyAttributes() {
        // Registers the chart properties after the base ones. Each read-write property overrides
        // setValue to call the matching setter first and only then store the value, so the view
        // changes before the property reports it. Because the setters touch chartView, they need
        // it to exist.
        super.applyAttributes();

        // Grid toggles: setValue pushes the flag to the view through the setter before storing it.
        propertyManager.addProperty(new BooleanProperty("horizontalgridvisible", Property.Access.ReadWrite, true) {
            @Override
            public void setValue(Boolean value) {
                setHorizontalGridVisible(value);
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new BooleanProperty("verticalgridvisible", Property.Access.ReadWrite, true) {
            @Override
            public void setValue(Boolean value) {
                setVerticalGridVisible(value);
                super.setValue(value);
            }
        });

        // Read-only, defaults to LINE and is limited to the ChartType constants; applyLayout
        // casts its value to ChartType.
        propertyManager.addProperty(new ListValidatedProperty("charttype", Property.Access.ReadOnly, ChartType.LINE, ChartType.values()));

        // Font sizes are string properties parsed with Double.parseDouble. A non-numeric value
        // such as "big" throws NumberFormatException before super.setValue, so the stored value
        // stays as it was. setValue goes through applyValue, whose super.setValue reaches
        // StringProperty's own setValue rather than this override, so there is no recursion.
        propertyManager.addProperty(new StringProperty("titlefontsize", Property.Access.ReadWrite, "16.0") {
            @Override
            public void setValue(String value) {
                applyValue(value);
            }

            public void applyValue(String value) {
                setTitleFontSize(Double.parseDouble(value));
                super.setValue(value);
            }
        });

        // Family and color strings are passed to the setter exactly as given.
        propertyManager.addProperty(new StringProperty("titlefontfamily", Property.Access.ReadWrite) {
            @Override
            public void setValue(String value) {
                applyValue(value);
            }

            public void applyValue(String value) {
                setTitleFontFamily(value);
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new StringProperty("titlefontcolor", Property.Access.ReadWrite) {
            @Override
            public void setValue(String value) {
                applyValue(value);
            }

            public void applyValue(String value) {
                setTitleForegroundColor(value);
                super.setValue(value);
            }
        });

        // Boolean style flags default to false, matching the fields' initial values.
        propertyManager.addProperty(new BooleanProperty("titlefontbold", Property.Access.ReadWrite, false) {
            @Override
            public void setValue(Boolean value) {
                setTitleFontBold(value);
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new BooleanProperty("titlefontitalic", Property.Access.ReadWrite, false) {
            @Override
            public void setValue(Boolean value) {
                setTitleFontItalic(value);
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new BooleanProperty("titlefontunderline", Property.Access.ReadWrite, false) {
            @Override
            public void setValue(Boolean value) {
                setTitleFontUnderline(value);
                super.setValue(value);
            }
        });

        // Same parse-then-store pattern as titlefontsize; the default 14.0 matches axisFontSize.
        propertyManager.addProperty(new StringProperty("axisfontsize", Property.Access.ReadWrite, "14.0") {
            @Override
            public void setValue(String value) {
                applyValue(value);
            }

            public void applyValue(String value) {
                setAxisFontSize(Double.parseDouble(value));
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new StringProperty("axisfontfamily", Property.Access.ReadWrite) {
            @Override
            public void setValue(String value) {
                applyValue(value);
            }

            public void applyValue(String value) {
                setAxisFontFamily(value);
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new StringProperty("axisfontcolor", Property.Access.ReadWrite) {
            @Override
            public void setValue(String value) {
                applyValue(value);
            }

            public void applyValue(String value) {
                setAxisForegroundColor(value);
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new BooleanProperty("axisfontbold", Property.Access.ReadWrite, false) {
            @Override
            public void setValue(Boolean value) {
                setAxisFontBold(value);
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new BooleanProperty("axisfontitalic", Property.Access.ReadWrite, false) {
            @Override
            public void setValue(Boolean value) {
                setAxisFontItalic(value);
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new BooleanProperty("axisfontunderline", Property.Access.ReadWrite, false) {
            @Override
            public void setValue(Boolean value) {
                setAxisFontUnderline(value);
                super.setValue(value);
            }
        });

        // Same pattern again, but setLabelFontSize restyles through applyGraphStyle rather than
        // refreshPlot.
        propertyManager.addProperty(new StringProperty("labelfontsize", Property.Access.ReadWrite, "14.0") {
            @Override
            public void setValue(String value) {
                applyValue(value);
            }

            public void applyValue(String value) {
                setLabelFontSize(Double.parseDouble(value));
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new StringProperty("labelfontfamily", Property.Access.ReadWrite) {
            @Override
            public void setValue(String value) {
                applyValue(value);
            }

            public void applyValue(String value) {
                setLabelFontFamily(value);
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new StringProperty("labelfontcolor", Property.Access.ReadWrite) {
            @Override
            public void setValue(String value) {
                applyValue(value);
            }

            public void applyValue(String value) {
                setLabelForegroundColor(value);
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new BooleanProperty("labelfontbold", Property.Access.ReadWrite, false) {
            @Override
            public void setValue(Boolean value) {
                setLabelFontBold(value);
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new BooleanProperty("labelfontitalic", Property.Access.ReadWrite, false) {
            @Override
            public void setValue(Boolean value) {
                setLabelFontItalic(value);
                super.setValue(value);
            }
        });

        propertyManager.addProperty(new BooleanProperty("labelfontunderline", Property.Access.ReadWrite, false) {
            @Override
            public void setValue(Boolean value) {
                setLabelFontUnderline(value);
                super.setValue(value);
            }
        });
    }

    /**
     * @return the axisFontFamily
     */
    public String getAxisFontFamily() {
        return axisFontFamily;
    }

    /**
     * @return the axisFontSize
     */
    public double getAxisFontSize() {
        return axisFontSize;
    }

    /**
     * @return the axisForegroundColor
     */
    public String getAxisForegroundColor() {
        return axisForegroundColor;
    }

    /**
     * @return the chartType
     */
    public int getChartType() {
        // Returns the constant's position in ChartType, for example 2 for LINE. chartType is null
        // until applyLayout has run.
        return chartType.ordinal();
    }

    /**
     * @return the colors
     */
    public String[] getColors() {
        // Returns the array itself, so changes a caller makes to it are seen by this container.
        return colors;
    }

    /**
     * @return the labelFontFamily
     */
    public String getLabelFontFamily() {
        return labelFontFamily;
    }

    /**
     * @return the labelFontSize
     */
    public double getLabelFontSize() {
        return labelFontSize;
    }

    /**
     * @return the labelForegroundColor
     */
    public String getLabelForegroundColor() {
        return labelForegroundColor;
    }

    public String getLegendLocation() {
        return legendLocation;
    }
    
    /**
     * @return the titleFontFamily
     */
    public String getTitleFontFamily() {
        return titleFontFamily;
    }

    /**
     * @return the titleFontSize
     */
    public double getTitleFontSize() {
        return titleFontSize;
    }

    /**
     * @return the titleForegroundColor
     */
    public String getTitleForegroundColor() {
        return titleForegroundColor;
    }

    /* (non-Javadoc)
     * @see com.obsavio.android.container.Container#applyLayout()
     */
    @Override
    public void applyLayout() {
        // Runs on every layout pass. Only the first pass, when chartView is still null, creates
        // the view and reads the attributes; every pass resizes the view and refreshes the chart.
        super.applyLayout();
        
        // The fields here are assigned directly, not through the setters, so no view restyling
        // happens during this read. setupChart below receives them all at once.
        if (chartView == null) {
            AttributeManager attrManager = getAttributeManager();

            chartView = new ChartView(getContext());
        
            // The cast holds because the charttype property only accepts ChartType values.
            chartType = (ChartType)propertyManager.getObject("charttype");

            titleText = attrManager.getString("title", this);
            attrManager.getString("recordfilter", this);
            attrManager.getString("statusfilter", this);
            valueAxisTitle = attrManager.getString("valueaxistitle", this);
            categoryAxisTitle = attrManager.getString("categoryaxistitle", this);
            legendLocation = attrManager.getString("legendlocation", this);

            // Grid flags use the container's hasAttribute and stay false when the attribute is
            // absent.
            if (hasAttribute("horizontalgridvisible")) {
	            horizontalGridVisible = attrManager.getBoolean("horizontalgridvisible", this);
            }

            if (hasAttribute("verticalgridvisible")) {
	            verticalGridVisible = attrManager.getBoolean("verticalgridvisible", this);
            }

            // Sizes keep their defaults of 16, 14 and 14 unless the attribute exists; the float
            // from getFloat is widened to double.
            if (attrManager.hasAttribute("titlefontsize")) {
	            titleFontSize = attrManager.getFloat("titlefontsize", this);
            }
            
            titleFontFamily = attrManager.getString("titlefontfamily", this);

            // Style flags and colors are read unconditionally, so a missing attribute yields
            // whatever getBoolean or getString returns for it.
            titleFontBold = attrManager.getBoolean("titlefontbold", this);
            titleFontItalic = attrManager.getBoolean("titlefontitalic", this);
            titleFontUnderline = attrManager.getBoolean("titlefontunderline", this);
            titleForegroundColor = attrManager.getString("titlefontcolor", this);
            
            // Without a background attribute the color stays transparent.
            if (hasAttribute("background")) {
                backgroundColor = attrManager.getColor("background", this);
            }

            if (attrManager.hasAttribute("axisfontsize")) {
	            axisFontSize = attrManager.getFloat("axisfontsize", this);
            }
            
            axisFontFamily = attrManager.getString("axisfontfamily", this);
            axisFontBold = attrManager.getBoolean("axisfontbold", this);
            axisFontItalic = attrManager.getBoolean("axisfontitalic", this);
            axisFontUnderline = attrManager.getBoolean("axisfontunderline", this);
            axisForegroundColor = attrManager.getString("axisfontcolor", this);

            if (attrManager.hasAttribute("labelfontsize")) {
	            labelFontSize = attrManager.getFloat("labelfontsize", this);
            }
            
            labelFontFamily = attrManager.getString("labelfontfamily", this);
            labelFontBold = attrManager.getBoolean("labelfontbold", this);
            labelFontItalic = attrManager.getBoolean("labelfontitalic", this);
            labelFontUnderline = attrManager.getBoolean("labelfontunderline", this);
            labelForegroundColor = attrManager.getString("labelfontcolor", this);

            // Fills colors from color1 through color10; both arrays hold ten entries.
            for (int i=0;i<colors.length;i++) {
                colors[i] = attrManager.getString(colorAttributeNames[i], this);
            }

            // Called after every field is set, passing this container to the view.
            chartView.setupChart(this);
        }
                
        // The MATCH_PARENT and WRAP_CONTENT pair is overwritten right away, so the view ends up
        // with the container's own height and width; a container of 300 by 200 gives a chart of
        // 300 by 200.
        chartView.setLayoutParams(
                new WireLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 
                        LayoutParams.WRAP_CONTENT));
        chartView.getLayoutParams().height =
                getLayoutParams().height;            
        chartView.getLayoutParams().width=
                getLayoutParams().width;
        
        // The layout is marked built before refreshChart loads the data and adds the view.
        setLayoutBuilt(true);
        
        refreshChart();
    }

    /* (non-Javadoc)
     * @see com.obsavio.android.container.Container#loadDataSourceMapping()
     */
    @Override
    protected void loadDataSourceMapping() {
        // After the base class reloads the data source mapping, the chart is rebuilt, because
        // refreshChart resolves the source by name each time. This needs the chartView that
        // applyLayout creates.
        super.loadDataSourceMapping();
        
        refreshChart();
    }

    /**
     * @param axisFontBold the axisFontBold to set
     */
    public void setAxisFontBold(boolean axisFontBold) {
        // Axis setters store the field, update the view's axis font properties and redraw with
        // refreshPlot. Label setters use applyGraphStyle instead, and title setters use
        // applyTitleStyle.
        this.axisFontBold = axisFontBold;
        chartView.getAxisFontProperties().setBold(axisFontBold);
        chartView.refreshPlot();
    }

    /**
     * @param axisFontFamily the axisFontFamily to set
     */
    public void setAxisFontFamily(String axisFontFamily) {
        this.axisFontFamily = axisFontFamily;
        chartView.getAxisFontProperties().setFontName(axisFontFamily);
        chartView.refreshPlot();
    }

    /**
     * @param axisFontItalic the axisFontItalic to set
     */
    public void setAxisFontItalic(boolean axisFontItalic) {
        this.axisFontItalic = axisFontItalic;
        chartView.getAxisFontProperties().setItalic(axisFontItalic);
        chartView.refreshPlot();
    }

    /**
     * @param axisFontSize the axisFontSize to set
     */
    public void setAxisFontSize(double axisFontSize) {
        this.axisFontSize = axisFontSize;
        chartView.getAxisFontProperties().setSize(axisFontSize);
        chartView.refreshPlot();
    }

    /**
     * @param axisFontUnderline the axisFontUnderline to set
     */
    public void setAxisFontUnderline(boolean axisFontUnderline) {
        this.axisFontUnderline = axisFontUnderline;
        chartView.getAxisFontProperties().setUnderline(axisFontUnderline);
        chartView.refreshPlot();
    }

    /**
     * @param axisForegroundColor the axisForegroundColor to set
     */
    public void setAxisForegroundColor(String axisForegroundColor) {
        this.axisForegroundColor = axisForegroundColor;
        chartView.getAxisFontProperties().setColor(axisForegroundColor);
        chartView.refreshPlot();
    }
    /* (non-Javadoc)
     * @see com.obsavio.android.container.Container#setBackground(java.lang.String)
     */
    @Override
    public void setBackground(String aNewValue) {
        // The parsed color is kept in backgroundColor so that refreshChart reapplies it after each
        // render. Color.TRANSPARENT is passed as parseColor's second argument, the same value the
        // field starts with.
        super.setBackground(aNewValue);
        
        this.backgroundColor = parseColor(aNewValue,
                Color.TRANSPARENT);
        
        chartView.setBackgroundColor(this.backgroundColor);
    }

    /**
     * Stores the flag for refreshChart to reapply, then updates the view and applies its grid
     * settings. It is called from the grid property and from refreshChart.
     */
    public void setHorizontalGridVisible(boolean horizontalGridVisible) {
        this.horizontalGridVisible = horizontalGridVisible;
        chartView.setHorizontalGridVisible(horizontalGridVisible);
        chartView.applyGridSettings();
    }

    /**
     * @param labelFontBold the labelFontBold to set
     */
    public void setLabelFontBold(boolean labelFontBold) {
        this.labelFontBold = labelFontBold;
        chartView.getLabelFontProperties().setBold(labelFontBold);
        chartView.applyGraphStyle();
    }

    /**
     * @param labelFontFamily the labelFontFamily to set
     */
    public void setLabelFontFamily(String labelFontFamily) {
        this.labelFontFamily = labelFontFamily;
        chartView.getLabelFontProperties().setFontName(labelFontFamily);
        chartView.applyGraphStyle();
    }

    /**
     * @param labelFontItalic the labelFontItalic to set
     */
    public void setLabelFontItalic(boolean labelFontItalic) {
        this.labelFontItalic = labelFontItalic;
        chartView.getLabelFontProperties().setItalic(labelFontItalic);
        chartView.applyGraphStyle();
    }

    /**
     * @param labelFontSize the labelFontSize to set
     */
    public void setLabelFontSize(double labelFontSize) {
        this.labelFontSize = labelFontSize;
        chartView.getLabelFontProperties().setSize(labelFontSize);
        chartView.applyGraphStyle();
    }

    /**
     * @param labelFontUnderline the labelFontUnderline to set
     */
    public void setLabelFontUnderline(boolean labelFontUnderline) {
        this.labelFontUnderline = labelFontUnderline;
        chartView.getLabelFontProperties().setUnderline(labelFontUnderline);
        chartView.applyGraphStyle();
    }

    /**
     * @param labelForegroundColor the labelForegroundColor to set
     */
    public void setLabelForegroundColor(String labelForegroundColor) {
        this.labelForegroundColor = labelForegroundColor;
        chartView.getLabelFontProperties().setColor(labelForegroundColor);
        chartView.applyGraphStyle();
    }

    /**
     * @param titleFontBold the titleFontBold to set
     */
    public void setTitleFontBold(boolean titleFontBold) {
        this.titleFontBold = titleFontBold;
        chartView.getTitleFontProperties().setBold(titleFontBold);
        chartView.applyTitleStyle();
    }

    /**
     * @param titleFontFamily the titleFontFamily to set
     */
    public void setTitleFontFamily(String titleFontFamily) {
        this.titleFontFamily = titleFontFamily;
        chartView.getTitleFontProperties().setFontName(titleFontFamily);
        chartView.applyTitleStyle();
    }

    /**
     * @param titleFontItalic the titleFontItalic to set
     */
    public void setTitleFontItalic(boolean titleFontItalic) {
        this.titleFontItalic = titleFontItalic;
        chartView.getTitleFontProperties().setItalic(titleFontItalic);
        chartView.applyTitleStyle();
    }

    /**
     * @param titleFontSize the titleFontSize to set
     */
    public void setTitleFontSize(double titleFontSize) {
        this.titleFontSize = titleFontSize;
        chartView.getTitleFontProperties().setSize(titleFontSize);
        chartView.applyTitleStyle();
    }

    /**
     * @param titleFontUnderline the titleFontUnderline to set
     */
    public void setTitleFontUnderline(boolean titleFontUnderline) {
        this.titleFontUnderline = titleFontUnderline;
        chartView.getTitleFontProperties().setUnderline(titleFontUnderline);
        chartView.applyTitleStyle();
    }

    /**
     * @param titleForegroundColor the titleForegroundColor to set
     */
    public void setTitleForegroundColor(String titleForegroundColor) {
        this.titleForegroundColor = titleForegroundColor;
        chartView.getTitleFontProperties().setColor(titleForegroundColor);
        chartView.applyTitleStyle();
    }

    /**
     * Same as setHorizontalGridVisible, for the vertical grid lines.
     */
    public void setVerticalGridVisible(boolean verticalGridVisible) {
        this.verticalGridVisible = verticalGridVisible;
        chartView.setVerticalGridVisible(verticalGridVisible);
        chartView.applyGridSettings();
    }

    /* (non-Javadoc)
     * @see com.obsavio.android.container.Container#applyAttributes(java.util.Map)
     */
    @Override
    public void applyAttributes(Map<String, String> attrs) {
    }
}
