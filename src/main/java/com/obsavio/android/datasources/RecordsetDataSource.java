/*
 * Runs a recordset query filtered by a record formula and a status filter, then serves the
 * resulting rows by index. The three-argument execute stores the record filter and the source
 * name, clears the shared message buffer and validates both filters. Only when both pass does it
 * call the four-argument execute, which builds listData from the source name and the two parsed
 * filter items and notifies the context. Row lookups then read listData, optionally trimming
 * values.
 */
package com.obsavio.android.datasources;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.chart.ListData;
import com.obsavio.android.container.RootView;
import com.obsavio.android.util.Logger2;

import app.engine.AppDefinition;
import app.formula.FormulaParser;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.ObjectHolder;
import app.util.StringHolder;
import app.util.StringUtils;

import java.util.List;
import java.util.Map;

public class RecordsetDataSource extends AbstractDataSourceProvider {
	
	private ListData listData;
	/**
	 * When true, getValuesMap and getIndexedProperty trim each value they return.
	 */
	private boolean trimValues;
	/**
	 * Quoted asterisk used when no status filter is set; validateStatusFilter restores it for a
	 * null or empty value.
	 */
	private String statusFilter = "\"*\"";
	/**
	 * Rebuilt by validateRecordFilter and read by the four-argument execute, so it stays null
	 * until a validation has run; statusFilterList follows the same rule.
	 */
	private ItemHolder recordFilterList;
	private ItemHolder statusFilterList;
	/**
	 * Shared by both validations, where any text in it fails the check, so it is cleared at the
	 * start of each execute.
	 */
	private StringBuilder recordFilterMessages = new StringBuilder();
	
	public RecordsetDataSource (DataSource context)
	{
		super(context);
		ObjectHolder appDefinition = new ObjectHolder();
		StringHolder serverUrl = new StringHolder();	
	}
	
	@Override
	public void refresh() {
	}
	
	@Override
	public List<Object> getResults() 
	{
		return null;
	}
	
	@Override
	public void execute(RootView container, String query, String filter) {
		Logger2.info("Alex", "ExecuteQuery called for Source :" + query + "with query: " + filter);
		postMime = filter;
		setPostFileName(query);
		
		// Both validations run even when the first fails, so the buffer collects every message
		// before it is logged.
		recordFilterMessages.setLength(0);
		boolean recordFilterValid = validateRecordFilter();
		boolean statusFilterValid = validateStatusFilter();
		if (!recordFilterValid || !statusFilterValid)
		{
			Logger2.error("RecordsetDataSourceProvider", "Filter validation failed: " + recordFilterMessages.toString());
			return;
		}
		
		// The filter lists built by the validations above are dereferenced there, so this call
		// must follow them.
		execute(container, query, filter, false);		
	}
	
	@Override
	public void setQuery(String newQuery)
	{
	}	
	
	@Override
	public int getResultCount() 
	{
		// Stays zero until a query has produced listData.
		int retVal = 0;
		if (listData != null)
		{
			retVal = listData.getItemCount(0);
		}
		return retVal;
	}
	
	/*
	 * Sets the status filter criteria
	 * 
	 * @param newStatusFilter Status filter criteria
	 */
	
	public void setStatusFilter(String newStatusFilter)
	{
		this.statusFilter  = newStatusFilter;
	}
	
	boolean validateRecordFilter() 
	{
		boolean retVal = false;
		
		recordFilterList = new ItemHolder();
		IntHolder errMark = new IntHolder();
		IntHolder errStart = new IntHolder();
		int error = 0;
		
		// A null, blank or lone "*" filter means no record filtering: " * " trims to "*", so the
		// constant formula "1" is parsed instead and its result code is ignored, leaving error at
		// 0.
		if (!StringUtils.isEmpty(postMime) == true && postMime.trim().length() != 0 && !postMime.trim().equals("*")) 
		{
			error = FormulaParser.parseCore(AppMain.appRepository.appDefinition, postMime, null, recordFilterList, errMark, errStart);
		} else 
		{
			FormulaParser.parseCore(AppMain.appRepository.appDefinition, "1", null, recordFilterList, errMark, errStart);
		}
		
		// A parse error fails the validation and its text goes into the messages.
		if (error != 0) {
			AppDefinition.appendFormulaError(recordFilterMessages, "", "", "Wire", AppMain.appRepository.getCurrentUser().getUserId(), Messages.getString("FormulaFilter"), error, postMime, errMark.value, errStart.value);
		}
		// The buffer check also fails validation when the parse itself returned no error but
		// messages were already present.
		if (error != 0 || recordFilterMessages.length() != 0) {
			retVal = false;
		} else
		{
			retVal = true;
			Logger2.info("RecordsetDataSourceProvider", "Validation of Record Filter Passed");
		}
	 
	 return retVal;	
	
	}
	
	boolean validateStatusFilter() 
	{
		boolean retVal = false;
		
		if (statusFilter == null || statusFilter.length() == 0)
		{
			statusFilter = "\"*\"";
		} 
		
		IntHolder statusLen = new IntHolder();
		IntHolder errorStart = new IntHolder();
		statusFilterList = new ItemHolder();
		
		// Appends any problems to recordFilterMessages and fills statusFilterList; because the
		// buffer is shared, a message left by the record filter also fails this check.
		AppDefinition.validateStatusChar(AppMain.appRepository.appDefinition, recordFilterMessages, "", "", "Wire", AppMain.appRepository.getCurrentUser().getUserId(), statusFilter, Messages.getString("FormulaStatusCharacter"), statusFilterList, true);
		if (recordFilterMessages.length() != 0) {
			retVal = false;
		} else
		{
			retVal = true;
			Logger2.info("RecordsetDataSourceProvider", "Validation of Status Filter Passed");
		}
	 
	 return retVal;
		
	
	}
	@Override
	public Map<String, String> getValuesMap(int index)
	{
		Map<String, String> map = null;
		
		if (listData != null)
		{
			// Rows are looked up by the source name stored in execute, with a zero-based index.
			map = listData.getItemMap(postFileName, index);
		}
		
		if (map != null)
		{
			if (trimValues)
			{
				for(Map.Entry<String, String> entry : map.entrySet())
				{
					// With trimming on, a null value becomes an empty string rather than staying
					// null.
					map.put(entry.getKey(), entry.getValue() != null? entry.getValue().trim() : "");
				}
			}
			
			// Set some extra information in the map:
			map.put("dataSourceIndex", String.valueOf(index + 1));
		}
		return map;	
	}
	
	@Override
	public void execute(RootView container, String query, String filter, boolean storeAsData) {
		ObjectHolder appDefinition = new ObjectHolder();
		StringHolder serverUrl = new StringHolder();
		//Initializing the listData for the datasource with query(status filter)  and filter(Record filter)
		listData = ListData.createFromDataSourceName(query, statusFilterList.item, recordFilterList.item);
		// A null result is only logged; the context is not notified in that case.
		if (listData != null)
		{
			Logger2.info("Alex", "RecordsetDataSourceProvider : List Data for source: " + query + " came back with ------------" + listData.getItemCount(0) + " Rows ");
			if (context != null)
			{
				context.notifyQueryComplete();
			}
			
		}
		else
		{
			Logger2.error("RecordsetDataSourceProvider", StringUtils.format("ListData came back as null for source :{0} with status filter : {1} and record filter {2}", query, statusFilterList.item.toString(), recordFilterList.item.toString()));
		}
	}
	
	@Override
	public String getIndexedProperty(String fieldName, int index)
	{
		// Translate the one-based index to a zero-based one
		index --;
		// An incoming index of 0 or below becomes negative and yields an empty string; for example
		// getIndexedProperty("name", 1) reads row 0.
		if (index < 0 )
		{
			return "";
		}
		
		Map<String, String> values = getValuesMap(index);
		String value = null;
		if (values != null)
		{
			value = values.get(fieldName);
		}
		if (trimValues)
		{
			if (value != null)
			{
				value = value.trim();
			}
		}
		return value;
	}
	
	/**
	 * Affects only later reads; values already returned are unchanged.
	 */
	public void setTrimValues (boolean trim)
	{
		trimValues = trim;
	}
}
