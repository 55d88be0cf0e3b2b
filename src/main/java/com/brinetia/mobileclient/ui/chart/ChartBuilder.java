/*
 * Turns list data into a category chart model: series names, one array of numbers per series,
 * category labels, and three titles. Data comes either from a ListData passed to the constructor
 * or from load(), which builds ListData from the value, series and two optional extra formulas and
 * then calls build(). build() groups the first group's items by series label and checks that the
 * series are the same size. It then sorts each series by its sequence key and fills the values,
 * and takes the category labels from the first series. evaluateTitles() runs separately and
 * replaces the titles with formula results.
 */
package com.brinetia.mobileclient.ui.chart;

import app.formula.FormulaParser;
import app.marker.Messages;
import app.flow.step.StepDefinition;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ChartBuilder {
	/**
	 * Items read by build(). This stays null until the second constructor or load() sets it, and
	 * build() returns false while it is null.
	 */
	private ListData data = null;
	/**
	 * Holds one array per series, in the same order as seriesNames. Each array is ordered by
	 * category sequence, so index i in every array belongs to categories[i].
	 */
	private List<Double[]> values = null;
	private String[] seriesNames = null;
	private String[] categories = null;
	private String title;
	private String categoryTitle;
	private String valuesTitle;
	private String chartName;

	private FormulaParser titleFormula;
	private FormulaParser categoryTitleFormula;
	private FormulaParser valuesTitleFormula;
	private FormulaParser seriesFormula;
	private FormulaParser valueFormula;
	private FormulaParser extraFormula1;
	private FormulaParser extraFormula2;
	private FormulaParser categoryFormula;
	private FormulaParser keyFormula;

	public ChartBuilder(String chartName, FormulaParser titleFormula, FormulaParser categoryTitleFormula,
	                    FormulaParser valuesTitleFormula, FormulaParser seriesFormula, FormulaParser valueFormula,
	                    FormulaParser extraFormula1, FormulaParser extraFormula2, FormulaParser categoryFormula,
	                    FormulaParser keyFormula) {
		this.chartName = chartName;
		this.titleFormula = titleFormula;
		this.categoryTitleFormula = categoryTitleFormula;
		this.valuesTitleFormula = valuesTitleFormula;
		this.seriesFormula = seriesFormula;
		this.valueFormula = valueFormula;
		this.extraFormula1 = extraFormula1;
		this.extraFormula2 = extraFormula2;
		this.categoryFormula = categoryFormula;
		this.keyFormula = keyFormula;
	}

	public ChartBuilder(ListData data, String title, String categoryTitle, String valuesTitle) {
		this.data = data;
		this.title = title;
		this.categoryTitle = categoryTitle;
		this.valuesTitle = valuesTitle;
	}

	private Map<String, List<ListItem>> groupBySeries() {
		if (this.data == null) {
			return null;
		}

		List<ListItem> items = this.data.getGroup(0).getItems();
		// The TreeMap keeps series sorted by label. That fixes the order of seriesNames and
		// values, and makes the alphabetically first series the source of the categories.
		Map<String, List<ListItem>> seriesItems = new TreeMap<String, List<ListItem>>();
		for (ListItem item : items) {
			List<ListItem> groupItems;
			String seriesLabel = item.getValue(1);
			if (seriesItems.containsKey(seriesLabel)) {
				groupItems = seriesItems.get(seriesLabel);
			} else {
				groupItems = new ArrayList<ListItem>();
			}
			groupItems.add(item);
			// For a new label this put is what registers the list; for an existing label it stores
			// the same list again.
			seriesItems.put(seriesLabel, groupItems);
		}
		return seriesItems;
	}

	public String getCategoryTitle() {
		return this.categoryTitle;
	}

	public String[] getCategories() {
		return this.categories;
	}

	public String getTitle() {
		return this.title;
	}

	public String[] getSeriesNames() {
		return this.seriesNames;
	}

	public List<Double[]> getValues() {
		return this.values;
	}

	public String getValuesTitle() {
		return this.valuesTitle;
	}

	public boolean load() {
		// Steps go in a fixed order: value, series, then the optional extras. The builder later
		// reads item values 0 to 3 as numeric value, series label, category sequence and category
		// label.
		ArrayList<StepDefinition> steps = new ArrayList<StepDefinition>();
		StepDefinition valueDef = new StepDefinition();
		valueDef.firstValue.item = this.valueFormula;
		steps.add(0, valueDef);
		StepDefinition seriesDef = new StepDefinition();
		seriesDef.firstValue.item = this.seriesFormula;
		steps.add(1, seriesDef);
		if (this.extraFormula1 != null) {
			StepDefinition extra1Def = new StepDefinition();
			extra1Def.firstValue.item = this.extraFormula1;
			steps.add(2, extra1Def);
		}
		if (this.extraFormula2 != null) {
			StepDefinition extra2Def = new StepDefinition();
			extra2Def.firstValue.item = this.extraFormula2;
			steps.add(3, extra2Def);
		}
		// The result replaces any data given earlier, and build() then works out values, series
		// and categories again from it.
		data = ListData.createListData(chartName, keyFormula, this.categoryFormula, null, steps, null);
		return this.build();
	}

	public boolean evaluateTitles() {
		// One holder is reused for all three formulas, so each text is read from holder.page right
		// after its own calculate, before the next one overwrites it.
		PageHolder holder = new PageHolder();
		if (titleFormula != null) {
			// A non-zero result means failure. An error line naming the title property is logged
			// and evaluation stops, and titles set by earlier formulas stay in place.
			if (titleFormula.calculate(AppMain.appRepository, holder) != 0) {
				AppMain.appRepository.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"),
				                                                 StringUtils.formatString(
						                                                 Messages.getString(0, "FormulaSpecProperty"),
						                                                 "ChartTitle")));
				return false;
			}
			this.title = holder.page.text;
		}
		if (categoryTitleFormula != null) {
			if (categoryTitleFormula.calculate(AppMain.appRepository, holder) != 0) {
				AppMain.appRepository.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"),
				                                                 StringUtils.formatString(
						                                                 Messages.getString(0, "FormulaSpecProperty"),
						                                                 "CategoryTitle")));
				return false;
			}
			this.categoryTitle = holder.page.text;
		}
		if (valuesTitleFormula != null) {
			if (valuesTitleFormula.calculate(AppMain.appRepository, holder) != 0) {
				AppMain.appRepository.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"),
				                                                 StringUtils.formatString(
						                                                 Messages.getString(0, "FormulaSpecProperty"),
						                                                 "ValuesTitle")));
				return false;
			}
			this.valuesTitle = holder.page.text;
		}
		return true;
	}

	/**
	 * Example: items given as value/series/sequence/label 5/B/02/Feb, 3/A/01/Jan, 4/A/02/Feb and
	 * 7/B/01/Jan give seriesNames [A, B], values [[3.0, 4.0], [7.0, 5.0]] and categories [Jan,
	 * Feb]. fillCategories must run after fillValues because it sizes categories from
	 * values.get(0).
	 */
	public boolean build() {
		if (this.data == null) {
			return false;
		}
		// An empty first group is thrown as ChartException rather than returned as false, so
		// callers have to catch it.
		if (this.data.getItemCount(0) == 0) {
			throw new ChartException(Messages.getString(0, "ChartErrorMissingData"));
		}

		//Group items by series
		Map<String, List<ListItem>> seriesItems = groupBySeries();
		//Check sizes of all series items are same and missing values handling
		checkSeriesSizes(seriesItems);
		//fill values from grouped items based on series 
		fillValues(seriesItems);
		//fill categories from grouped items based on series
		fillCategories(seriesItems);

		return true;
	}

	private List<ListItem> sortByCategory(List<ListItem> items) {
		try {
			// Sorts the list in place on value 2, compared as upper-cased text, so sequence "10"
			// sorts before "9". Two equal keys in one series count as a repeated category and stop
			// the whole build.
			Collections.sort(items, new Comparator<ListItem>() {
				@Override
				public int compare(ListItem li1, ListItem li2) {
					//to check in case the Category sequence is equal then throw an error 
					//because the categories are unique 
					int val = li1.getValue(2).toUpperCase(Locale.US).compareTo(li2.getValue(2).toUpperCase(Locale.US));
					if (val == 0) {
						Services.fileOptions.logError(1, "Data supplied is not Valid . Duplicate data found for Category Label " + li1.getValue(3), null);
						throw new ChartException(Messages.getString(0, "ChartErrorDuplicateData"));
					}
					return val;
				}
			});
		} catch (ChartException e) {
			// Logs the failure a second time, with the cause, and rethrows it unchanged to
			// build()'s caller.
			Services.fileOptions.logError(1, "Error is sorting based on Category Sequence ", e);
			throw e;
		}
		return items;
	}

	private void fillCategories(Map<String, List<ListItem>> seriesItems) {
		if (this.data == null) {
			return;
		}
		// The length comes from the first series' values. When there is more than one series,
		// checkSeriesSizes has already made them all the same length.
		this.categories = new String[this.values.get(0).length];
		String[] seriesList = new String[seriesItems.size()];
		seriesItems.keySet().toArray(seriesList);
		// Labels come from the first series in label order. fillValues already sorted this same
		// list object, so sorting it again keeps the same order.
		List<ListItem> items = seriesItems.get(seriesList[0]);

		// to sort the list items based on cartegory sequence 
		this.sortByCategory(items);

		for (int i = 0; i < this.categories.length; i++) {
			ListItem item = items.get(i);
			this.categories[i] = item.getValue(3);
		}

	}

	private void fillValues(Map<String, List<ListItem>> seriesItems) {
		if (this.data == null) {
			return;
		}
		// The group count only sets the list's starting capacity; one array per series is added
		// below.
		this.values = new ArrayList<Double[]>(this.data.getGroupCount());
		this.seriesNames = new String[seriesItems.size()];
		int seriesIndex = 0;
		for (String seriesName : seriesItems.keySet()) {
			this.seriesNames[seriesIndex] = seriesName;
			List<ListItem> items = seriesItems.get(seriesName);
			Double[] seriesValues = new Double[items.size()];
			ListItem item;

			// to sort the list items based on cartegory sequence
			this.sortByCategory(items);

			for (int i = 0; i < seriesValues.length; i++) {
				item = items.get(i);
				try {
					// Text that does not parse as a number becomes 0.0 and is logged, so one bad
					// value does not stop the chart.
					seriesValues[i] = Double.valueOf(item.getValue(0)).doubleValue();
				} catch (NumberFormatException e) {
					seriesValues[i] = 0.0;
					Services.fileOptions.logError(1, "No numeric value for chart", e);
				}
			}
			this.values.add(seriesValues);
			seriesIndex++;
		}
	}

	private void checkSeriesSizes(Map<String, List<ListItem>> seriesItems) {
		// A single series has nothing to compare with.
		if (seriesItems == null || seriesItems.size() == 1) {
			return;
		}
		Iterator<String> iterator = seriesItems.keySet().iterator();
		String first = iterator.next();
		// Each series is compared only with the next one in label order, and equal neighbours mean
		// all sizes are equal. Example: if A has 3 items and B has 2, B is named in the log and
		// ChartException is thrown.
		while (iterator.hasNext()) {
			int firstSize = seriesItems.get(first).size();
			String second = iterator.next();
			int secondSize = seriesItems.get(second).size();
			if (firstSize > secondSize) {
				//If the category labels does not have all the series. Then throw error. 
				Services.fileOptions.logError(1, "Entries not present for all Category Labels for Series :" + second, null);
				throw new ChartException(Messages.getString(0, "ChartErrorMissingData"));
			} else if (secondSize > firstSize) {
				Services.fileOptions.logError(1, "Entries not present for all Category Labels for Series :" + first, null);
				throw new ChartException(Messages.getString(0, "ChartErrorMissingData"));
			}
			first = second;
		}
	}
}
