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

	private ChartDefinition model;
	private ChartView view;
	private ChartSeries props;
	private ChartBuilder chartAdapter;

	
	/**
	 * bindChartData always runs. If evaluateTitles fails, the constructor returns early: the view
	 * gets no data adapter and the formulas in reportUnsupported are not evaluated.
	 */
	public ChartPresenter(ChartDefinition model, ChartView view, final ControlContext context, Stack<NamedSelector> selectors, int placeholder) {
		super(context);
		// save model and create properties
		this.model = model;
		this.view = view;

		// create properties
		props = new ChartSeries(model, placeholder);
		view.setTag(props);
		applyVisible(props.isShown(context.getControlRegistry().usesBaseDimensions()));
		applyEnabled(props.isEnabledFor(context.getControlRegistry().usesBaseDimensions()));
		view.bindChartData(model, props);
		chartAdapter = new ChartBuilder(model.dataSource, model.chartTitleExpression.item, model.categoryTitleExpression.item, model.valuesTitleExpression.item, model.seriesExpression.item, model.valuesExpression.item, model.categorySequenceExpression.item, model.categoryLabelsExpression.item, model.recordFilterExpression.item, model.statusFilterExpression.item);
		if (!chartAdapter.evaluateTitles()) return;
		view.setChartDataAdapter(chartAdapter);

		reportUnsupported();
	}

	/**
	 * Evaluates the formulas for title, label and axis fonts, the border, the background, the ten
	 * series colours and Alpha. The results are ignored. This runs at construction and after every
	 * successful load.
	 */
	private void reportUnsupported() {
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
	 * Border thickness. The border is redrawn after the value is stored.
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
	 * There is no name check here, unlike in the setters, so unmatched names go to the base class.
	 * Sizes are returned as stored, so a size set to "-3" through setPropertyAsString reads back
	 * as -3.0.
	 */
	@Override
	public Double getPropertyAsNumber(String propertyName) {

		if (propertyName.equals("TitleBold")) return Presenter.booleanToNumber(props.showGrid);
		else if (propertyName.equals("TitleItalic")) return Presenter.booleanToNumber(props.showValues);
		else if (propertyName.equals("TitleUnderline")) return Presenter.booleanToNumber(props.showLegend);
		else if (propertyName.equals("TitleFontSize")) return props.barWidth;

		else if (propertyName.equals("LabelBold")) return Presenter.booleanToNumber(props.hasTooltip);
		else if (propertyName.equals("LabelItalic")) return Presenter.booleanToNumber(props.animated);
		else if (propertyName.equals("LabelUnderline")) return Presenter.booleanToNumber(props.showLabels2);
		else if (propertyName.equals("LabelFontSize")) return props.opacity2;

		else if (propertyName.equals("AxisBold")) return Presenter.booleanToNumber(props.showMarkers);
		else if (propertyName.equals("AxisItalic")) return Presenter.booleanToNumber(props.stacked);
		else if (propertyName.equals("AxisUnderline")) return Presenter.booleanToNumber(props.smooth);
		else if (propertyName.equals("AxisFontSize")) return props.fontSize;
		
		else if (propertyName.equals("Borders")) return Presenter.booleanToNumber(props.borders);
		
		else if (propertyName.equals("HorizontalGridVisible")) return Presenter.booleanToNumber(props.enableZoom);

		else if (propertyName.equals("VerticalGridVisible")) return Presenter.booleanToNumber(props.enablePan);
		
		else return super.getPropertyAsNumber(propertyName);
	}

	/**
	 * There is no name check here either. Empty or null font families read as "default". Sizes go
	 * through String.valueOf on the stored number, so 14 reads as "14.0". Color1 to Color10 read
	 * categories[0] to categories[9], so the array must hold at least ten entries.
	 */
	@Override
	public String getPropertyAsString(String propertyName) {
		
		if (propertyName.equals("TitleFontFamily")) {
			String font = props.labelFormat;
			return (font == null || font.length() == 0) 
				? "default" : font;
		} else if (propertyName.equals("TitleForegroundColor")) return props.valueFormat;

		else if (propertyName.equals("LabelFontFamily")) {
			String font = props.legendPosition;
			return (font == null || font.length() == 0) 
				? "default" : font;
		} else if (propertyName.equals("LabelForegroundColor")) return props.dataSource;

		else if (propertyName.equals("AxisFontFamily")) {
			String font = props.xAxisTitle;
			return (font == null || font.length() == 0) 
				? "default" : font;
		} else if (propertyName.equals("AxisForegroundColor")) return props.yAxisTitle;
		
		else if (propertyName.equals("TitleFontSize")) return String.valueOf(props.barWidth);
		else if (propertyName.equals("LabelFontSize")) return String.valueOf(props.opacity2);
		else if (propertyName.equals("AxisFontSize")) return String.valueOf(props.fontSize);
		
		else if (propertyName.equals("Color1")) return props.categories[0];
		else if (propertyName.equals("Color2")) return props.categories[1];
		else if (propertyName.equals("Color3")) return props.categories[2];
		else if (propertyName.equals("Color4")) return props.categories[3];
		else if (propertyName.equals("Color5")) return props.categories[4];
		else if (propertyName.equals("Color6")) return props.categories[5];
		else if (propertyName.equals("Color7")) return props.categories[6];
		else if (propertyName.equals("Color8")) return props.categories[7];
		else if (propertyName.equals("Color9")) return props.categories[8];
		else if (propertyName.equals("Color10")) return props.categories[9];
		
		return super.getPropertyAsString(propertyName);
	}

	@Override
	public View getView() {
		return view;
	}

	/**
	 * A successful load re-evaluates the formulas before rendering. A ChartException is shown in
	 * the view and still reports true. Only a load that returns false reports false.
	 */
	@Override
	public boolean refreshControl(boolean refreshsQuery) {
		try {
			if (this.chartAdapter.load()) {
				reportUnsupported();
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
		// Flag properties are on only for exactly 1, so 2 or 0.5 turn them off. Sizes of zero or
		// less fall back to 14; for example, -3 becomes 14. Title changes restyle the title, label
		// changes restyle the graph, and axis changes refresh the plot.
		if (!isValidPropertyName(propertyName)) return false;
		
		else if (propertyName.equals("TitleBold")) { 
			props.showGrid = (value == 1);
			view.getTitleFontProperties().setBold(props.showGrid);
			view.applyTitleStyle();
			return true;
		} 
		else if (propertyName.equals("TitleItalic")) {
			props.showValues = (value == 1);
			view.getTitleFontProperties().setItalic(props.showValues);
			view.applyTitleStyle();
			return true;
		} 
		else if (propertyName.equals("TitleUnderline")) { 
			props.showLegend = (value == 1);
			view.getTitleFontProperties().setUnderline(props.showLegend);
			view.applyTitleStyle();
			return true;
		} 
		else if (propertyName.equals("TitleFontSize")) { 
			props.barWidth = (value > 0) ? value : 14;
			view.getTitleFontProperties().setSize(props.barWidth);
			view.applyTitleStyle();
			return true;
		} 

		else if (propertyName.equals("LabelBold")) { 
			props.hasTooltip = (value == 1);
			view.getLabelFontProperties().setBold(props.hasTooltip);
			view.applyGraphStyle();
			return true;
		} 
		else if (propertyName.equals("LabelItalic")) { 
			props.animated = (value == 1);
			view.getLabelFontProperties().setItalic(props.animated);
			view.applyGraphStyle();
			return true;
		} 
		else if (propertyName.equals("LabelUnderline")) { 
			props.showLabels2 = (value == 1);
			view.getLabelFontProperties().setUnderline(props.showLabels2);
			view.applyGraphStyle();
			return true;
		} 
		else if (propertyName.equals("LabelFontSize")) { 
			props.opacity2 = (value > 0) ? value : 14;
			view.getLabelFontProperties().setSize(props.opacity2);
			view.applyGraphStyle();
			return true;
		} 

		else if (propertyName.equals("AxisBold")) { 
			props.showMarkers = (value == 1);
			view.getAxisFontProperties().setBold(props.showMarkers);
			view.refreshPlot();
			return true;
		} 
		else if (propertyName.equals("AxisItalic")) { 
			props.stacked = (value == 1);
			view.getAxisFontProperties().setItalic(props.stacked);
			view.refreshPlot();
			return true;
		} 
		else if (propertyName.equals("AxisUnderline")) { 
			props.smooth = (value == 1);
			view.getAxisFontProperties().setUnderline(props.smooth);
			view.refreshPlot();
			return true;
		} 
		else if (propertyName.equals("AxisFontSize")) { 
			props.fontSize = (value > 0) ? value : 14;
			view.getAxisFontProperties().setSize(props.fontSize);
			view.refreshPlot();
			return true;
		} 
		
		else if (propertyName.equals("HorizontalGridVisible")) { 
			// The grid flags are stored in enableZoom and enablePan, and getPropertyAsNumber reads
			// them back from there.
			props.enableZoom = (value == 1);
			view.setHorizontalGridVisible(props.enableZoom);
			view.applyGridSettings();
			return true;
		}
		else if (propertyName.equals("VerticalGridVisible")) { 
			props.enablePan = (value == 1);
			view.setVerticalGridVisible(props.enablePan);
			view.applyGridSettings();
			return true;
		}

		else if (propertyName.equals("Borders")) {
			// Unlike the flags above, Borders is on for any value that isNonZero accepts.
			return applyBorders(Presenter.isNonZero(value));
		}
		
		else return super.setPropertyAsNumber(propertyName, value);
	}

	@Override
	public boolean setPropertyAsString(String propertyName, String value) {
		if (!isValidPropertyName(propertyName)) return false;
		
		else if (propertyName.equals("TitleFontFamily")) {
			props.labelFormat = value;
			view.getTitleFontProperties().setFontName(props.labelFormat);
			view.applyTitleStyle();
			return true;
		} else if (propertyName.equals("TitleForegroundColor")) {
			props.valueFormat = value;
			view.getTitleFontProperties().setColor(props.valueFormat);
			view.applyTitleStyle();
			return true;
		}
		else if (propertyName.equals("LabelFontFamily")) {
			props.legendPosition = value;
			view.getLabelFontProperties().setFontName(props.legendPosition);
			view.applyGraphStyle();
			return true;
		} else if (propertyName.equals("LabelForegroundColor")) {
			props.dataSource = value;
			view.getLabelFontProperties().setColor(props.dataSource);
			view.applyGraphStyle();
			return true;
		}
		else if (propertyName.equals("AxisFontFamily")) {
			props.xAxisTitle = value;
			view.getAxisFontProperties().setFontName(props.xAxisTitle);
			view.refreshPlot();
			return true;
		} else if (propertyName.equals("AxisForegroundColor")) {
			props.yAxisTitle = value;
			view.getAxisFontProperties().setColor(props.yAxisTitle);
			view.refreshPlot();
			return true;
		}

		else if (propertyName.equals("TitleFontSize")) { 
			// Sizes given as text are not clamped. Empty or non-numeric text gives 14, and anything
			// else goes through Double.parseDouble, which keeps "-3" as -3.0.
			props.barWidth = parseSize(value);
			view.getTitleFontProperties().setSize(props.barWidth);
			view.applyTitleStyle();
			return true;
		} 
		else if (propertyName.equals("AxisFontSize")) { 
			props.fontSize = parseSize(value);
			view.getAxisFontProperties().setSize(props.fontSize);
			view.refreshPlot();
			return true;
		} 
		else if (propertyName.equals("LabelFontSize")) { 
			props.opacity2 = parseSize(value);
			view.getLabelFontProperties().setSize(props.opacity2);
			view.applyGraphStyle();
			return true;
		} 

		
		else if (propertyName.equals("Color1")) {
			// ColorN writes categories[N-1], then all series colours are reapplied.
			props.categories[0] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color2")) {
			props.categories[1] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color3")) {
			props.categories[2] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color4")) {
			props.categories[3] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color5")) {
			props.categories[4] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color6")) {
			props.categories[5] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color7")) {
			props.categories[6] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color8")) {
			props.categories[7] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color9")) {
			props.categories[8] = value;
			view.applySeriesColors();
			return true;
		} else if (propertyName.equals("Color10")) {
			props.categories[9] = value;
			view.applySeriesColors();
			return true;
		}
		else return super.setPropertyAsString(propertyName, value);
	}

	private static double parseSize(String value) {
		if (StringUtils.isEmpty(value)) return 14;
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 14;
		}
	}

	/**
	 * Border visibility. The border is redrawn after the flag is stored.
	 */
	@Override
	protected boolean applyBorders(boolean value) {
		props.borders = value;
		view.applyBorder();
		return true;
	}
}
