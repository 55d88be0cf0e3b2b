/*
 * Presents a chart control. A ChartSeries holds the control's current display settings, is
 * attached to the ChartView as its tag, and is read and written by property name through the
 * getters and setters. The constructor binds the model to the view and builds a ChartBuilder from
 * the model's data source and expressions. It evaluates the style formulas only once the builder's
 * titles evaluate. refreshControl loads data through the builder, then evaluates the formulas
 * again and renders. Each branch of the setters stores the new value in the ChartSeries first,
 * then updates the view and redraws the part it affects: title, graph, plot, grid, border or
 * series colours.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.view.View;

import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.util.StringUtils;
import app.form.controls.ChartDefinition;

import com.brinetia.mobileclient.ui.chart.ChartBuilder;
import com.brinetia.mobileclient.ui.chart.ChartException;
import com.brinetia.mobileclient.ui.component.ChartSeries;
import com.brinetia.mobileclient.ui.view.ChartView;
import com.brinetia.mobileclient.ui.view.ControlContext;

import java.util.Stack;

/**
 * Chart control presenter
 */
public class ChartPresenter extends Presenter {

	/**
	 * The control definition; getControlModel returns it, and it supplies the data source and
	 * expressions for the builder.
	 */
	private ChartDefinition model;
	private ChartView view;
	/**
	 * Current settings, shared with the view through setTag; every branch of the getters here
	 * reads from it, and every branch of the setters here writes to it before updating the view.
	 */
	private ChartSeries props;
	/**
	 * Created once in the constructor and kept even when evaluateTitles fails; refreshControl
	 * calls load on it each time it runs.
	 */
	private ChartBuilder chartAdapter;

	
	/**
	 * bindChartData always runs. If evaluateTitles fails, the constructor returns early: the view
	 * gets no data adapter and the formulas in applyFormulas are not evaluated.
	 */
	public ChartPresenter(ChartDefinition model, ChartView view, final ControlContext context, Stack<NamedSelector> selectors, int formIndex) {
		super(context);
		// save model and create properties
		this.model = model;
		this.view = view;

		// create properties
		props = new ChartSeries(model, formIndex);
		view.setTag(props);
		// Visibility and enabled state come from the ChartSeries for the registry's dimension
		// mode, before any data is bound to the view.
		applyVisible(props.isShown(context.getControlRegistry().usesBaseDimensions()));
		applyEnabled(props.isEnabledFor(context.getControlRegistry().usesBaseDimensions()));
		view.bindChartData(model, props);
		// The arguments are positional: the data source, then the item of the chart title,
		// category title, values title, series, values, category sequence, category labels, record
		// filter and status filter expressions, so reordering them changes which expression fills
		// which role.
		chartAdapter = new ChartBuilder(model.dataSource, model.chartTitleExpression.item, model.categoryTitleExpression.item, model.valuesTitleExpression.item, model.seriesExpression.item, model.valuesExpression.item, model.categorySequenceExpression.item, model.categoryLabelsExpression.item, model.recordFilterExpression.item, model.statusFilterExpression.item);
		if (!chartAdapter.evaluateTitles()) return;
		view.setChartDataAdapter(chartAdapter);

		// Runs only after the adapter has been handed to the view.
		applyFormulas();
	}

	/**
	 * Evaluates the formula for each style property in a fixed order: title, label and axis fonts,
	 * then border and background colours, then the ten series colours, then Alpha. It runs once at
	 * construction and again after every successful load in refreshControl.
	 */
	private void applyFormulas() {
		applyStringFormulasFor("TitleFontFamily");
		applyStringFormulasFor("TitleForegroundColor");
		applyNumericFormulasFor("TitleFontSize");
		
		applyStringFormulasFor("LabelFontFamily");
		applyStringFormulasFor("LabelForegroundColor");
		applyNumericFormulasFor("LabelFontSize");
		
		applyStringFormulasFor("AxisFontFamily");
		applyStringFormulasFor("AxisForegroundColor");
		applyNumericFormulasFor("AxisFontSize");

		applyStringFormulasFor("BordersColor");
		
		applyStringFormulasFor("BackgroundColor");

		applyStringFormulasFor("Color1");
		applyStringFormulasFor("Color2");
		applyStringFormulasFor("Color3");
		applyStringFormulasFor("Color4");
		applyStringFormulasFor("Color5");
		applyStringFormulasFor("Color6");
		applyStringFormulasFor("Color7");
		applyStringFormulasFor("Color8");
		applyStringFormulasFor("Color9");
		applyStringFormulasFor("Color10");
		
		applyNumericFormulasFor("Alpha");
	}

	/**
	 * Stores the thickness as strokeWidth before asking the view to redraw its border; always
	 * reports success.
	 */
	@Override
	protected boolean applyBordersThickness(int value) {
		props.strokeWidth = value;
		view.applyBorder();
		return true;
	}

	/**
	 * The border colour is kept in bordersColor, and the border is redrawn after it is stored.
	 */
	@Override
	protected boolean applyBordersColor(String color) {
		props.bordersColor = color;
		view.applyBorder();
		return true;
	}
	
	@Override
	protected ItemBase getControlModel() {
		return model;
	}

	/**
	 * No name check is done here. Each boolean flag is returned through booleanToNumber, each font
	 * size is returned as the stored number, and any other name goes to the superclass.
	 */
	@Override
	public Double getPropertyAsNumber(String propertyName) {

		if (propertyName.equals("TitleBold")) return Presenter.booleanToNumber(props.titleBold);
		else if (propertyName.equals("TitleItalic")) return Presenter.booleanToNumber(props.titleItalic);
		else if (propertyName.equals("TitleUnderline")) return Presenter.booleanToNumber(props.titleUnderline);
		else if (propertyName.equals("TitleFontSize")) return props.titleFontSize;

		else if (propertyName.equals("LabelBold")) return Presenter.booleanToNumber(props.labelBold);
		else if (propertyName.equals("LabelItalic")) return Presenter.booleanToNumber(props.labelItalic);
		else if (propertyName.equals("LabelUnderline")) return Presenter.booleanToNumber(props.labelUnderline);
		else if (propertyName.equals("LabelFontSize")) return props.labelFontSize;

		else if (propertyName.equals("AxisBold")) return Presenter.booleanToNumber(props.axisBold);
		else if (propertyName.equals("AxisItalic")) return Presenter.booleanToNumber(props.axisItalic);
		else if (propertyName.equals("AxisUnderline")) return Presenter.booleanToNumber(props.axisUnderline);
		else if (propertyName.equals("AxisFontSize")) return props.axisFontSize;
		
		else if (propertyName.equals("Borders")) return Presenter.booleanToNumber(props.borders);
		
		else if (propertyName.equals("HorizontalGridVisible")) return Presenter.booleanToNumber(props.horizontalGridVisible);

		else if (propertyName.equals("VerticalGridVisible")) return Presenter.booleanToNumber(props.verticalGridVisible);
		
		else return super.getPropertyAsNumber(propertyName);
	}

	/**
	 * There is no name check here either. Empty or null font families read as "default". Sizes go
	 * through String.valueOf on the stored number, so 14 reads as "14.0". Color1 to Color10 read
	 * colors[0] to colors[9], so the array must hold at least ten entries.
	 */
	@Override
	public String getPropertyAsString(String propertyName) {
		
		if (propertyName.equals("TitleFontFamily")) {
			String font = props.titleFontFamily;
			return (font == null || font.length() == 0) 
				? "default" : font;
		} else if (propertyName.equals("TitleForegroundColor")) return props.titleForegroundColor;

		else if (propertyName.equals("LabelFontFamily")) {
			String font = props.labelFontFamily;
			return (font == null || font.length() == 0) 
				? "default" : font;
		} else if (propertyName.equals("LabelForegroundColor")) return props.labelForegroundColor;

		else if (propertyName.equals("AxisFontFamily")) {
			String font = props.axisFontFamily;
			return (font == null || font.length() == 0) 
				? "default" : font;
		} else if (propertyName.equals("AxisForegroundColor")) return props.axisForegroundColor;
		
		else if (propertyName.equals("TitleFontSize")) return String.valueOf(props.titleFontSize);
		else if (propertyName.equals("LabelFontSize")) return String.valueOf(props.labelFontSize);
		else if (propertyName.equals("AxisFontSize")) return String.valueOf(props.axisFontSize);
		
		else if (propertyName.equals("Color1")) return props.colors[0];
		else if (propertyName.equals("Color2")) return props.colors[1];
		else if (propertyName.equals("Color3")) return props.colors[2];
		else if (propertyName.equals("Color4")) return props.colors[3];
		else if (propertyName.equals("Color5")) return props.colors[4];
		else if (propertyName.equals("Color6")) return props.colors[5];
		else if (propertyName.equals("Color7")) return props.colors[6];
		else if (propertyName.equals("Color8")) return props.colors[7];
		else if (propertyName.equals("Color9")) return props.colors[8];
		else if (propertyName.equals("Color10")) return props.colors[9];
		
		return super.getPropertyAsString(propertyName);
	}

	@Override
	public View getView() {
		return view;
	}

	/**
	 * Returns true when the builder loads, after the formulas are evaluated again and the view
	 * renders. It also returns true when load throws ChartException, whose message is passed to
	 * showMessage. It returns false only when load returns false, and then neither formulas nor
	 * rendering run.
	 */
	@Override
	public boolean refreshControl(boolean refreshsQuery) {
		try {
			if (this.chartAdapter.load()) {
				applyFormulas();
				this.view.render();
				return true;
			}
		}
		catch (ChartException t) {
			view.showMessage(t.getMessage());
			return true;
		}
		return false;
	}
	
	@Override
	public boolean setPropertyAsNumber(String propertyName, Double value) {
		// Unknown names are rejected with false before any branch runs, unlike
		// getPropertyAsNumber, which does no check.
		if (!isValidPropertyName(propertyName)) return false;
		
		else if (propertyName.equals("TitleBold")) { 
			// Flags are on only for exactly 1, so a value of 2 or -1 turns bold off. Title
			// settings redraw through applyTitleStyle, label settings through applyGraphStyle and
			// axis settings through refreshPlot.
			props.titleBold = (value == 1);
			view.getTitleFontProperties().setBold(props.titleBold);
			view.applyTitleStyle();
			return true;
		} 
		else if (propertyName.equals("TitleItalic")) {
			props.titleItalic = (value == 1);
			view.getTitleFontProperties().setItalic(props.titleItalic);
			view.applyTitleStyle();
			return true;
		} 
		else if (propertyName.equals("TitleUnderline")) { 
			props.titleUnderline = (value == 1);
			view.getTitleFontProperties().setUnderline(props.titleUnderline);
			view.applyTitleStyle();
			return true;
		} 
		else if (propertyName.equals("TitleFontSize")) { 
			// Sizes of zero or below fall back to 14: 0 or -3 gives 14, while 9.5 is kept as 9.5.
			props.titleFontSize = (value > 0) ? value : 14;
			view.getTitleFontProperties().setSize(props.titleFontSize);
			view.applyTitleStyle();
			return true;
		} 

		else if (propertyName.equals("LabelBold")) { 
			props.labelBold = (value == 1);
			view.getLabelFontProperties().setBold(props.labelBold);
			view.applyGraphStyle();
			return true;
		} 
		else if (propertyName.equals("LabelItalic")) { 
			props.labelItalic = (value == 1);
			view.getLabelFontProperties().setItalic(props.labelItalic);
			view.applyGraphStyle();
			return true;
		} 
		else if (propertyName.equals("LabelUnderline")) { 
			props.labelUnderline = (value == 1);
			view.getLabelFontProperties().setUnderline(props.labelUnderline);
			view.applyGraphStyle();
			return true;
		} 
		else if (propertyName.equals("LabelFontSize")) { 
			props.labelFontSize = (value > 0) ? value : 14;
			view.getLabelFontProperties().setSize(props.labelFontSize);
			view.applyGraphStyle();
			return true;
		} 

		else if (propertyName.equals("AxisBold")) { 
			props.axisBold = (value == 1);
			view.getAxisFontProperties().setBold(props.axisBold);
			view.refreshPlot();
			return true;
		} 
		else if (propertyName.equals("AxisItalic")) { 
			props.axisItalic = (value == 1);
			view.getAxisFontProperties().setItalic(props.axisItalic);
			view.refreshPlot();
			return true;
		} 
		else if (propertyName.equals("AxisUnderline")) { 
			props.axisUnderline = (value == 1);
			view.getAxisFontProperties().setUnderline(props.axisUnderline);
			view.refreshPlot();
			return true;
		} 
		else if (propertyName.equals("AxisFontSize")) { 
			props.axisFontSize = (value > 0) ? value : 14;
			view.getAxisFontProperties().setSize(props.axisFontSize);
			view.refreshPlot();
			return true;
		} 
		
		else if (propertyName.equals("HorizontalGridVisible")) { 
			// The grid flags are stored in horizontalGridVisible and verticalGridVisible, and
			// getPropertyAsNumber reads them back from there.
			props.horizontalGridVisible = (value == 1);
			view.setHorizontalGridVisible(props.horizontalGridVisible);
			view.applyGridSettings();
			return true;
		}
		else if (propertyName.equals("VerticalGridVisible")) { 
			props.verticalGridVisible = (value == 1);
			view.setVerticalGridVisible(props.verticalGridVisible);
			view.applyGridSettings();
			return true;
		}

		else if (propertyName.equals("Borders")) {
			// Any non-zero value turns borders on, unlike the flags above that need exactly 1; for
			// example 2 enables borders but would turn TitleBold off.
			return applyBorders(Presenter.isNonZero(value));
		}
		
		else return super.setPropertyAsNumber(propertyName, value);
	}

	@Override
	public boolean setPropertyAsString(String propertyName, String value) {
		// Same name check as setPropertyAsNumber; unknown names return false without touching the
		// view.
		if (!isValidPropertyName(propertyName)) return false;
		
		else if (propertyName.equals("TitleFontFamily")) {
			// Font names and colours are stored as given, null or empty included;
			// getPropertyAsString maps an empty font name to "default" only when it is read.
			props.titleFontFamily = value;
			view.getTitleFontProperties().setFontName(props.titleFontFamily);
			view.applyTitleStyle();
			return true;
		} else if (propertyName.equals("TitleForegroundColor")) {
			props.titleForegroundColor = value;
			view.getTitleFontProperties().setColor(props.titleForegroundColor);
			view.applyTitleStyle();
			return true;
		}
		else if (propertyName.equals("LabelFontFamily")) {
			props.labelFontFamily = value;
			view.getLabelFontProperties().setFontName(props.labelFontFamily);
			view.applyGraphStyle();
			return true;
		} else if (propertyName.equals("LabelForegroundColor")) {
			props.labelForegroundColor = value;
			view.getLabelFontProperties().setColor(props.labelForegroundColor);
			view.applyGraphStyle();
			return true;
		}
		else if (propertyName.equals("AxisFontFamily")) {
			props.axisFontFamily = value;
			view.getAxisFontProperties().setFontName(props.axisFontFamily);
			view.refreshPlot();
			return true;
		} else if (propertyName.equals("AxisForegroundColor")) {
			props.axisForegroundColor = value;
			view.getAxisFontProperties().setColor(props.axisForegroundColor);
			view.refreshPlot();
			return true;
		}

		else if (propertyName.equals("TitleFontSize")) { 
			// Sizes given as text are not clamped. Empty or non-numeric text gives 14, and anything
			// else goes through Double.parseDouble, which keeps "-3" as -3.0.
			props.titleFontSize = parseSize(value);
			view.getTitleFontProperties().setSize(props.titleFontSize);
			view.applyTitleStyle();
			return true;
		} 
		else if (propertyName.equals("AxisFontSize")) { 
			props.axisFontSize = parseSize(value);
			view.getAxisFontProperties().setSize(props.axisFontSize);
			view.refreshPlot();
			return true;
		} 
		else if (propertyName.equals("LabelFontSize")) { 
			props.labelFontSize = parseSize(value);
			view.getLabelFontProperties().setSize(props.labelFontSize);
			view.applyGraphStyle();
			return true;
		} 

		
		else if (propertyName.equals("Color1")) {
			// ColorN writes colors[N-1], then all series colours are reapplied.
			props.colors[0] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color2")) {
			props.colors[1] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color3")) {
			props.colors[2] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color4")) {
			props.colors[3] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color5")) {
			props.colors[4] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color6")) {
			props.colors[5] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color7")) {
			props.colors[6] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color8")) {
			props.colors[7] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color9")) {
			props.colors[8] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color10")) {
			props.colors[9] = value;
			view.applySeriesColors();
			return true;
		}
		else return super.setPropertyAsString(propertyName, value);
	}

	/**
	 * Shared by the three text size branches. For example "12.5" gives 12.5, while "big" raises
	 * NumberFormatException and gives 14.
	 */
	private static double parseSize(String value) {
		if (StringUtils.isEmpty(value)) return 14;
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 14;
		}
	}

	/**
	 * Reached from the Borders branch of setPropertyAsNumber. It stores the flag that
	 * getPropertyAsNumber reads back, then redraws the border.
	 */
	@Override
	protected boolean applyBorders(boolean value) {
		props.borders = value;
		view.applyBorder();
		return true;
	}
}
