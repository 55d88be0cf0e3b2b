/*
 * Flattens a nested report template and a nested value map into a table of rows that is read one
 * row at a time. fromTemplate flattens the template under dotted names and keeps only columns
 * whose names appear in some formula's text. It then binds the values to that pruned template,
 * lists the leaf column names, and expands nested lists into flat rows. reset(), next() and
 * getValue() walk those rows, and each row holds its values in the same order as names.
 */
package com.brinetia.mobileclient.ui.chart;

import app.formula.FormulaParser;
import app.flow.step.ColumnSet;
import app.flow.step.VariableValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportCursor {
	/**
	 * Leaf column names. A name's position here is the index of its value in every row.
	 */
	private List<String> names = null;
	private List<Object> rows = null;
	/**
	 * Starts at 0, so the first row can be read before reset() is called.
	 */
	private int rowIndex = 0;

	/**
	 * Creates a flat report cursor based on template, hierarchical values and formulas
	 * @param report report name
	 * @param template template definition
	 * @param rtable hierarchical values of the template fields
	 * @param formulas formulas that have to match template fields
	 * @return report cursor object that contains flat names and list of flat row values
	 */
	public static ReportCursor fromTemplate(String report, ColumnSet template, Map<String, Object> rtable, List<FormulaParser> formulas) {
		ReportCursor cursor = new ReportCursor();
		ColumnSet root = new ColumnSet(0);
		flattenColumns(root, template, report);
		for (TemplateColumn column : (ArrayList<TemplateColumn>) (ArrayList) root.fields) {
			markMatches(column, formulas);
		}
		pruneUnused(root);
		Map<String, Object> ftable = bindRow(rtable, root);
		List<String> names = new ArrayList<String>();
		collectNames(root, names);
		cursor.names = names;
		List<Object> rows = new ArrayList<Object>();
		expandRows(ftable, rows, names, new HashMap<String, Object>());
		cursor.rows = rows;
		return cursor;
	}

	public boolean reset() {
		rowIndex = 0;
		return (rows.size() > 0);
	}

	public boolean next() {
		rowIndex++;
		// Moves forward first, then reports whether the new position is still a row. Past the end,
		// getValue returns null.
		return (rows.size() > rowIndex);
	}

	public int rowCount() {
		return rows.size();
	}

	public Object getValue(String name) {
		if (rowIndex < rows.size()) {
			int colIndex = names.indexOf(name);
			if (colIndex != -1) {
				return ((List<Object>) rows.get(rowIndex)).get(colIndex);
			}
		}
		return null;
	}

	//recursively resolve table references and add all fields to a root level 
	private static void flattenColumns(ColumnSet flatcolumns, ColumnSet columns, String report) {
		// Names are built as dotted paths: report R, table T and field x give R.T.x. Type 2
		// children are added straight into the parent set, while type 3 keeps its children under
		// its own column. Types 1, 5 and 6 become leaves, and other types are dropped.
		for (VariableValue column : columns.fields) {
			switch (column.type) {
			case 2:
				flattenColumns(flatcolumns, column.format, report.concat(".").concat(column.value));
				break;
			case 3:
				{
					ColumnSet list = new ColumnSet(0);
					flattenColumns(list, column.format, report.concat(".").concat(column.value));
					TemplateColumn tcolumn = new TemplateColumn(report.concat(".").concat(column.value), column.type, column.precision, column.padChar);
					tcolumn.format = list;
					flatcolumns.fields.add(tcolumn);
				}
				break;
			case 1:
			case 5:
			case 6:
				TemplateColumn tcolumn = new TemplateColumn(report.concat(".").concat(column.value), column.type, column.precision, column.padChar);
				flatcolumns.fields.add(tcolumn);
			 	break;
			}
		}
	}

	private static boolean markMatches(TemplateColumn column, List<FormulaParser> formulas) {
		boolean bfound = false;
		if (column.format != null) {
			for (VariableValue child : column.format.fields) {
				// The recursive call comes first in the condition, so every child is visited and
				// marked even after a match has been found.
				if (markMatches((TemplateColumn) child, formulas) || bfound) {
					bfound = true;
				}
			}
			if (bfound) {
				column.selected = true;
			}
			return bfound;
		} else {
			for (FormulaParser formula : formulas) {
				if (formula != null) {
					String fname = formula.toString();
					// A leaf is selected when the text of any non-null formula contains its dotted
					// name.
					if (fname.contains(column.value)) {
						column.selected = true;
						bfound = true;
						break;
					}
				}
			}
			return bfound;
		}
	}

	private static void pruneUnused(ColumnSet set) {
		// Loops over a copy so that removing from set.fields does not disturb the loop. Containers
		// that are kept are pruned in turn.
		for (VariableValue column : new ArrayList<VariableValue>(set.fields)) {
			if (((TemplateColumn) column).selected == false) {
				set.fields.remove(column);
			} else if (column.format != null) {
				pruneUnused(column.format);
			}
		}
	}

	//reads a row of static and arrays and cursors
	private static Map<String, Object> bindRow(Map<String, Object> rtable, ColumnSet template) {
		Map<String, Object> row = new HashMap<String, Object>();
		for (VariableValue column : template.fields) {
			// Values are looked up by the column's dotted name. A list is bound element by element
			// against the column's children.
			Object obj = rtable.get(column.value);
			if (obj instanceof List) {
				List<Map<String, Object>> alist = (List<Map<String, Object>>) obj;
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> child : alist) {
					Map<String, Object> crow = bindRow(child, column.format);
					rows.add(crow);
				}
				row.put(column.value, rows);
			} else if (obj != null) {
				row.put(column.value, obj);
			} else {
				// A missing value gets a default: 0.0 for type 5, the current date for type 6, and
				// an empty string for anything else.
				switch (column.type) {
				case 5:
					row.put(column.value, (double) 0);
					break;
				case 6:
					row.put(column.value, new Date());
					break;
				default:
					row.put(column.value, "");
					break;
				}
			}
		}
		return row;
	}

	private static void collectNames(ColumnSet columns, List<String> names) {
		for (VariableValue column : columns.fields) {
			switch (column.type) {
			case 2:
			case 3:
				collectNames(column.format, names);
				break;
			default:
				names.add(column.value);
				break;
			}
		}
	}

	//recursively walk through all nodes in node & recursively expand each row
	private static void expandRows(Map<String, Object> ftable, List<Object> rows, List<String> names, Map<String, Object> crow) {
		// Copies the parent's values so sibling elements do not see each other's scalars. Scalars
		// at this level replace inherited ones that have the same name.
		Map<String, Object> nrow = new HashMap<String, Object>(crow);
		List<String> arrays = new ArrayList<String>();
		List<String> objects = new ArrayList<String>();
		for (String name : ftable.keySet()) {
			Object obj = ftable.get(name);
			if (obj instanceof List) {
				arrays.add(name);
			} else {
				objects.add(name);
			}
		}
		for (String object : objects) {
			nrow.put(object, ftable.get(object));
		}
		// When no nested lists are left, one row is added in names order, with absent values as
		// empty strings.
		if (arrays.size() == 0) {
			List<Object> values = new ArrayList<Object>();
			Object xobj;
			for (String name : names) {
				xobj = nrow.get(name);
				if (xobj == null)
					xobj = "";
				values.add(xobj);
			}
			rows.add(values);
		} else {
			// Each element of each list gives its own rows, and the lists are added one after
			// another rather than combined. Example: with names [a, b], a=1 and L=[{b=2},{b=3}]
			// give rows [1, 2] and [1, 3]; lists of 2 and 3 elements give 5 rows.
			for (String array : arrays) {
				Object obj = ftable.get(array);
				List<Map<String, Object>> arows = (List<Map<String, Object>>) obj;
				for (Map<String, Object> arow : arows) {
					expandRows(arow, rows, names, nrow);
				}
			}
		}
	}
}
