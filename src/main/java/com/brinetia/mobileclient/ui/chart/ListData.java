/*
 * Builds a grouped, in-memory list of display rows from one of several sources: a record set
 * looked up by name, a query source walked through a report cursor, a wired data source resolved
 * column by column, or a list of step bindings. For each row, per-column formulas give the column
 * strings, an optional line formula gives the item key, and optional connection lists give two
 * sort keys. Consecutive rows with the same header text share a ListGroup. Formula failures are
 * reported through addErrorLine on the shared AppMain.appRepository session, and the factory then
 * returns null. The index-based accessors return null, 0 or -1 when an index is past the end.
 */
package com.brinetia.mobileclient.ui.chart;

import app.formula.FormulaError;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.flow.step.ItemDataMapper;
import app.flow.step.QuerySource;
import app.flow.step.ColumnSet;
import app.flow.step.RecordSet;
import app.flow.step.StepBinding;
import app.flow.step.StepConnections;
import app.flow.step.StepDefinition;
import app.flow.step.VariableValue;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.ObjectHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.container.Container;
import com.obsavio.android.datasources.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListData 
{
	/**
	 * Ordered groups filled only by the factories; items stay in source order within each group.
	 */
	private List<ListGroup> groups = null;
	/**
	 * Set only by populateFromDataSource; evaluateSortKey passes it to calculate, so condition
	 * formulas are evaluated the same way as the cursor path's other formulas, which pass true.
	 */
	private boolean fromDataSource = false;
	
	/**
	 * Instances come only from the static factories and start with no groups.
	 */
	private ListData()
	{	
		groups = new ArrayList<ListGroup>();
	}

	public static ListData createListData(String dataSourceName,
			final FormulaParser statusFormula,final FormulaParser filterFormula,
			final FormulaParser lineFormula,ArrayList<StepDefinition> columnList,
			final FormulaParser header)
	{
		// Both connection lists are null here, so every item's sort keys are null.
		return createFromDataSource(dataSourceName,statusFormula, filterFormula, lineFormula, columnList,header,null,null);
	}
	
	public static ListData createFromDataSource(String dataSourceName,final FormulaParser statusFormula,final FormulaParser filterFormula,final FormulaParser lineFormula,ArrayList<StepDefinition> columnList, final FormulaParser header,ArrayList<StepConnections> primaryConnections,ArrayList<StepConnections> secondaryConnections)
	{
		ListData returnListData = new ListData();
				
		// Tracks failure; the finally block turns false into a null result even after the catch
		// has run.
		boolean status = true;
		if (StringUtils.isEmpty(dataSourceName))
			return returnListData;
		
		try
		{
			// instanceof is false for a null lookup, so an unknown handle falls through to the
			// record set path.
			if (AppMain.appRepository.appDefinition.items.findByHandle(dataSourceName) instanceof QuerySource)
				return populateFromDataSource(dataSourceName,statusFormula, filterFormula, lineFormula, columnList,header,primaryConnections,secondaryConnections);
			ObjectHolder dataInfo = new ObjectHolder();
			StringHolder errMessage = new StringHolder();
			RecordSet rs = RecordSet.lookupRecordSet(AppMain.appRepository, dataSourceName, dataInfo, errMessage);	
			// Only an open record set with records is scanned; otherwise the empty list is
			// returned. statusFormula is called without a null check on this path.
			if (rs.isOpen() && rs.recordCount > 0)
			{
				// get status character
				PageHolder result = new PageHolder();
				String evalError = Messages.getString("EvalFormulaErr");
				if (statusFormula.calculate(AppMain.appRepository, result) != 0)
				{
					AppMain.appRepository.addErrorLine(String.format(evalError, Messages.getString("FormulaStatusCharacter")));
					return null;
				}
		    	// The status text must be exactly one character: '*' keeps every record, and any
		    	// other letter keeps records whose text starts with it, e.g. 'A' keeps "A..."
		    	// records.
		    	if (result.page.text.length() != 1)
		    	{
					AppMain.appRepository.addErrorLine(
		    				String.format(Messages.getString("ValidErr_StatusCharBadData"), Messages.getString("FormulaStatusCharacter")));
		    		return null;
		    	}
		    	char statusLetter = result.page.text.charAt(0);
				
				// The scan seeks to 0 and reads every record, so the position and data are saved
				// and restored afterwards; the early null returns skip that restore.
				long currentIndex = rs.currentIndex;
				String currentData = rs.currentData;
				
				StringHolder nextTrans = new StringHolder();
				PageHolder filterResult = new PageHolder();
				
				ListGroup currentGroup = null;
				
				PageHolder lineHolder = new PageHolder();
				PageHolder headerHolder = new PageHolder();
				
				rs.seekRecord(AppMain.appRepository, 0);
				for (long i=0; i<rs.recordCount; i++)
				{
					// Integer truncation: record 25 of 200 gives 12.5, reported as 12.
					int progress = (int)(((double)i/(double)rs.recordCount)*100.0);
					Services.logger.setProgress(progress);
					
					// Only fileError aborts; any other result code goes on to use nextTrans.
					if(rs.readRecord(AppMain.appRepository, nextTrans) == RecordSet.ResultCode.fileError)
					{
						AppMain.appRepository.addErrorLine(Messages.getString("ReadingFromSource"));
						return null;
					}
					
					if (statusLetter == '*' || nextTrans.value.charAt(0) == statusLetter) //only check for records
					{
			    		// check filter
			    		if (filterFormula != null)
			    		{
				    		if (filterFormula.calculate(AppMain.appRepository, filterResult) != 0)
				    		{
					    		AppMain.appRepository.addErrorLine(String.format(evalError, Messages.getString("FormulaFilter")));
					    		return null;
				    		}
				    		// A filter result of exactly 0.0 drops the record; any other number
				    		// keeps it.
				    		if (filterResult.page.number == 0.0)
				    			continue;
			    		}
			    		
			    		String line = null;
			    		if (lineFormula != null)
			    		{
				    		if (lineFormula.calculate(AppMain.appRepository, lineHolder) != 0)
				    		{
					    		AppMain.appRepository.addErrorLine(String.format(evalError, Messages.getString("FormulaLine")));
					    		return null;
				    		}
				    		line = lineHolder.page.text;
				    	}
			    		
				    		// A column whose value type is neither 1 nor 2 stays null in
				    		// columnData.
				    		String[] columnData = new String[columnList.size()];
				    		PageHolder valueResult = new PageHolder();
				    		for (int k=0; k<columnList.size(); ++k)
				    		{
				    			StepDefinition definition = columnList.get(k);
				    			if (definition.firstValue.item.calculate(AppMain.appRepository, valueResult) != 0)
				    			{
				    				AppMain.appRepository.addErrorLine(String.format(evalError, Messages.getString("FormulaValue")));
					    			// break only leaves the column loop; the status check below
					    			// then returns null for the whole list.
					    			status = false;
					    			break;
				    			}
				    			// type 1 is a text value, type 2 a numeric value
				    			if (valueResult.page.type == 1)
				    				columnData[k]=valueResult.page.text;
				    			else if (valueResult.page.type == 2)
									columnData[k]=String.valueOf(valueResult.page.number);
				    		}
				    		
				    		if(!status)
				    		{
				    			return null;
				    		}

				    		String sortKey1 = null;
				    		if (primaryConnections != null && primaryConnections.size() > 0)
				    		{
				    			sortKey1 = returnListData.evaluateSortKey(primaryConnections);	
				    		}
				    		String sortKey2 = null;
				    		if (secondaryConnections != null && secondaryConnections.size() > 0)
				    		{
				    			sortKey2 = returnListData.evaluateSortKey(secondaryConnections);
				    		}
				    		
				    		// group the data by its header
				    		String headerString = null;
				    		if (header != null)
				    		{
				    			if (header.calculate(AppMain.appRepository, headerHolder) != 0)
				    			{
					    			AppMain.appRepository.addErrorLine(String.format(evalError, Messages.getString("FormulaValue")));
					    			return null;
				    			}
				    			headerString = headerHolder.page.text;
				    		}
				    		// An empty header appends to the current group, creating an untitled
				    		// one only if none exists. A non-empty header starts a new group
				    		// whenever it differs from the last one, so headers A, A, B, A give
				    		// three groups, not two.
				    		if(StringUtils.isEmpty(headerString))
				    		{
				    			if(currentGroup == null)
				    			{
				    				currentGroup = new ListGroup();
				    				returnListData.groups.add(currentGroup);
				    			}
				    		}
				    		else if(currentGroup == null ||  !headerString.equals(currentGroup.getHeader()))
				    		{
				    			currentGroup = new ListGroup(headerString);
				    			returnListData.groups.add(currentGroup);
				    		}
				    		
				    		// Goes through createItem, so a subclass overriding it controls the
				    		// item type.
				    		ListItem sortitem = returnListData.createItem(line, columnData,sortKey1,sortKey2);
				    		currentGroup.getItems().add(sortitem);
						}
				}
				
				// restore the current record
				rs.seekRecord(AppMain.appRepository, currentIndex);
				rs.setCurrentData(AppMain.appRepository, currentData);
			}
		}
		catch (Exception e)
		{
			status = false;
			Services.fileOptions.logError(1, "ListData:::createListDataWithDataSource", e);
		}
		finally
		{							
			// Returning from finally discards any pending return value, so any failure yields
			// null.
			if (!status) 
				return null;
		}
		return returnListData;
	}

	/**
	 * Index must be non-negative; an index past the end gives null.
	 */
	public String getGroupHeader(int index)
	{
		if(index < groups.size())
			return groups.get(index).getHeader();
		return null;
	}
	
	/**
	 * All rows go into one untitled group. Each column is the matching cols entry resolved against
	 * the container with that row's value map. Returns an empty list when ds or container is null,
	 * and null on any exception.
	 */
	public static ListData createFromWireDataSource(Container container, DataSource ds,String[] cols)
	{
		ListData returnListData = new ListData();
		boolean status = true;
		if (ds == null || container == null)
			return returnListData;
		
		try
		{
			
			int count = ds.getResultCount();
			ListGroup currentGroup = new ListGroup();
			for (int i = 0; i < count; ++i)
			{
				Map<String, String> map = ds.getValuesMap(i);
				
				String[] columnData = new String[cols.length];
				
				for (int j = 0; j < cols.length; ++j)
				{
					String tmp = cols[j];
					String value = container.getRootView().getPropertyManager().resolveWithParams(tmp, container, map);
					columnData[j] = value;
				}
				// The key is the row's position as text, e.g. "0", "1", which indexOfKey can later
				// match.
				ListItem sortitem = new ListItem(String.valueOf(i), columnData,null,null);
				currentGroup.getItems().add(sortitem);
					
			}
			// The group is added only after every row succeeds; an exception returns null instead.
			returnListData.groups.add(currentGroup);
		}
		catch (Exception e)
		{
			status = false;
			Services.fileOptions.logError(1, "ListData:::createListDataWithWireDataSource", e);
		}
		finally
		{							
			if (!status) 
				return null;
		}
		return returnListData;		
	}
	
	/**
	 * Builds one column formula per schema field, of the form source.field, then delegates with
	 * the evaluation-context item as the line formula and no header. An empty name, a closed set
	 * or zero records give an empty list; a parse error gives null.
	 */
	public static ListData createFromDataSourceName(String dataSourceName, final FormulaParser statusFormula,final FormulaParser filterFormula)
	{
		ListData returnListData = new ListData();
		ObjectHolder dataInfo = new ObjectHolder();
		StringHolder errMessage = new StringHolder();
		
		if (!StringUtils.isEmpty(dataSourceName))
		{			
			RecordSet rs = RecordSet.lookupRecordSet(AppMain.appRepository, dataSourceName, dataInfo, errMessage);
			if (rs.isOpen())
			{
				if(rs.recordCount > 0)
				{					
					ColumnSet recordLayout = rs.schema;
					ArrayList<StepDefinition> columnList = new ArrayList<StepDefinition>(recordLayout.fields.size()); 

					Iterator<VariableValue> iterator = recordLayout.fields.iterator();
					while (iterator.hasNext())
					{
						VariableValue vv = iterator.next();
						
						ItemHolder item = new ItemHolder();
						IntHolder firstPosError = new IntHolder();
						IntHolder lastPosError = new IntHolder();
						// For source "Orders" and field "Total" this parses "Orders.Total"; the
						// resulting item becomes the column's firstValue.
						int code = FormulaParser.parseCore(AppMain.appRepository.appDefinition, StringUtils.format("{0}.{1}", new String[] {dataSourceName,vv.value}), null,item,
								firstPosError, lastPosError);
						if (code != 0)
    					{
							// The parse code indexes FormulaError.errorMessages to name the
							// failure in the log.
							Services.fileOptions.logError(1, "Error "+FormulaError.errorMessages[code]+ " in evaluating formula "+StringUtils.format("{0}.{1}", new String[] {dataSourceName,vv.value}),
								null);
							return null;
    					}
						StepDefinition sd = new StepDefinition();
						sd.firstValue = item;
						columnList.add(sd);
					}
					
					Services.fileOptions.logError(3, "Going to create ListData for datasource "+dataSourceName, null);
					
					// The result is null if createListData fails, replacing the empty list made
					// above.
					returnListData = createListData(dataSourceName, statusFormula, filterFormula, AppMain.appRepository.appDefinition.evalContext.item, columnList,null);
				}
				else
				{
					Services.fileOptions.logError(1, "Total Record count is 0 for datasource "+dataSourceName, null);
				}
			}
		}	
		return returnListData;
	}
	
	/**
	 * Each binding's primary formula gives the single column text and its secondary formula gives
	 * the item key, all in one untitled group. Formula errors return null.
	 */
	public static ListData createFromItems(List<StepBinding> stepBinding)
	{
	
		ListData returnListData = new ListData();
		ListGroup currentGroup = new ListGroup();
		// The group is added before the empty check, so even an empty result has group 0.
		returnListData.groups.add(currentGroup);
		
		if (stepBinding == null || stepBinding.size() <= 0)
			return returnListData;
		
		ClientSession session = AppMain.appRepository;
		try
		{
								
			PageHolder result = new PageHolder();
			PageHolder keyResult = new PageHolder();
			String evalError = Messages.getString("EvalFormulaErr");
			int code=0;
			Iterator<StepBinding> it = stepBinding.iterator();
			while (it.hasNext())
			{
				StepBinding binding = it.next();
				code = binding.primary.item.calculate(session, result);	
				if (code != 0)
				{
				    AppMain.appRepository.addErrorLine(String.format(evalError, Messages.getString("FormulaLine")));
	    			return null;
				}
				code = binding.secondary.item.calculate(session, keyResult);
				if (code != 0)
				{
				    AppMain.appRepository.addErrorLine(String.format(evalError, Messages.getString("FormulaLine")));
	    			return null;
				}
				String columnData[] = new String[1];		
				columnData[0]=result.page.text;
				ListItem sortitem = returnListData.createItem(keyResult.page.text, columnData,null,null); 
				currentGroup.getItems().add(sortitem);
			}
			
		}
		catch (Exception e)
		{
			// Unlike the other factories, an exception here is only logged; items added before it
			// stay in the returned list.
			Services.fileOptions.logError(1, "Error loading values :createListDataWithItems", e);
		}
		return returnListData;		
	}
	
	public int getGroupCount()
	{
		// An empty list still reports one group, so getGroup(0) may then return null and
		// getItemCount(0) return 0.
		return groups.size()>0? groups.size():1;
	}
	
	public ListGroup getGroup(int index)
	{
		if(index<groups.size())
			return groups.get(index);
		
		return null;
	}
	/**
	 * The item index comes first, the group index second; either one past the end gives null.
	 */
	public ListItem getItem(int index,int groupIndex)
	{
		if(groupIndex<groups.size())
		{
			ListGroup grp = groups.get(groupIndex);
			if(index < grp.getItems().size())
				return grp.getItems().get(index);
		}
		return null;
	}
	
	public int getItemCount(int index)
	{
		if(index<groups.size())
			return groups.get(index).getItems().size();
		
		return 0;
	}
	
	/**
	 * Reads only group 0 and pairs schema field names with item values by position. This relies on
	 * column order matching schema order, as createFromDataSourceName builds it. Fields past the
	 * item's values map to null.
	 */
	public Map<String, String> getItemMap(String dataSourceName, int position)
	{
		if(groups.size()==0)
		{
			return null;
		}
		ListGroup grp = groups.get(0);
		if(position < grp.getItems().size() && !StringUtils.isEmpty(dataSourceName))
		{
			StringHolder errMessage = new StringHolder();
			ObjectHolder type = new ObjectHolder();	

			RecordSet rs = RecordSet.lookupRecordSet(AppMain.appRepository, dataSourceName, type, errMessage);
			ColumnSet layout = rs.schema; 
		    	
			Map<String,String> map = new HashMap<String, String>(layout.fields.size());
			
			ListItem item = grp.getItems().get(position);
			
			for(int index = 0 ; index < layout.fields.size(); index++)
			{
				map.put(layout.fields.get(index).value, item.getValue(index));
			}
			
			return map;
		}
		return null;
	}
	
	/**
	 * Returns the position within the group of the first match, not a list-wide index; a key at
	 * item 2 of group 1 returns 2. A null key returns -1.
	 */
	public int indexOfKey(String key)
	{
		if(key != null)
		{
			for(int i=0;i<groups.size();i++)
			{
				List<ListItem> items = groups.get(i).getItems();
				for(int j=0;j<items.size();j++)
				{
					if(key.equals(items.get(j).getKey()))
					{
						return j;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Protected so a subclass can return its own ListItem subtype from every factory that calls
	 * it.
	 */
	protected ListItem createItem(String line, String columnData[],String sortKey1,String sortKey2){
		return new ListItem(line,columnData,sortKey1,sortKey2);
	}

	/**
	 * Stores the cursor in reportCursors under the source name, replacing any earlier one. The
	 * status, filter, line and header formulas and each column's two values are handed to the
	 * cursor template, but the status formula is not applied as a row filter here. The line
	 * formula is evaluated before the filter, unlike the record set path.
	 */
	private static ListData populateFromDataSource(String dataSourceName,final FormulaParser statusFormula,final FormulaParser filterFormula,final FormulaParser lineFormula,ArrayList<StepDefinition> columnList, final FormulaParser header,ArrayList<StepConnections> primaryConnections,ArrayList<StepConnections> secondaryConnections) 
	{
		ListData returnListData = new ListData();
		returnListData.fromDataSource = true;
		
		ItemDataMapper mapper = ((QuerySource)AppMain.appRepository.appDefinition.items.findByHandle(dataSourceName)).dataMapper;
		ArrayList<FormulaParser> formulaList = new ArrayList<FormulaParser>();
		formulaList.add(statusFormula);
		formulaList.add(filterFormula);
		formulaList.add(lineFormula);
		formulaList.add(header);
		for(StepDefinition definition : columnList)
		{
			formulaList.add(definition.firstValue.item);
			// Each column's secondValue must be non-null here, or this line throws.
			formulaList.add(definition.secondValue.item);
		}
		
		ReportCursor cursor = ReportCursor.fromTemplate(dataSourceName, mapper.getRoot(), (Map<String, Object>) AppMain.appRepository.clientState.properties.get(dataSourceName), formulaList);
		AppMain.appRepository.reportCursors.put(dataSourceName, cursor);
		if(cursor.rowCount() > 0)
		{
			cursor.reset();
			long totalProcessedRows = 0;
			// Declared outside the loop; with no line formula every item's key stays null.
			String line = null;
			PageHolder result = new PageHolder();
			PageHolder headerHolder = new PageHolder();
			PageHolder filter = new PageHolder();
	    	String evalError = Messages.getString("EvalFormulaErr");
	    	String headerString;
	    	ListGroup currentGroup = null;
	    	// Each row, kept or filtered, must call next and increment the counter exactly once,
	    	// or rows would repeat or be skipped.
	    	while (totalProcessedRows < cursor.rowCount())
			{
				if (lineFormula != null)
		    	{
		    		if(lineFormula.calculate(AppMain.appRepository, result,true) != 0)
		    		{
			    		AppMain.appRepository.addErrorLine(String.format(evalError, Messages.getString("FormulaLine")));
			    		return null;
		    		}
			    	line = result.page.text;
		    	}
		    		
	    		if (filterFormula != null)
	    		{
		    		if (filterFormula.calculate(AppMain.appRepository, filter,true) != 0)
		    		{
			    		AppMain.appRepository.addErrorLine(String.format(evalError, Messages.getString("FormulaFilter")));
			    		return null;
		    		}
		    		if (filter.page.number == 0.0)
		    		{
			    		cursor.next();
		    			totalProcessedRows ++;
		    			continue;
		    		}
	    		}
	    			    		
				PageHolder val = new PageHolder();
				String columnData[] = new String[columnList.size()];
	    		for (int k=0; k<columnList.size(); ++k)
	    		{
	    			StepDefinition definition = columnList.get(k);
	    			if (definition.firstValue.item.calculate(AppMain.appRepository, val,true) != 0)
	    			{
	    				AppMain.appRepository.addErrorLine(String.format(evalError, Messages.getString("FormulaValue")));
	    				return null;
	    			}
	    			// type 1 is a text value, type 2 a numeric value
	    			if (val.page.type == 1)
	    				columnData[k]=val.page.text;
	    			else if (val.page.type == 2)
						columnData[k]=String.valueOf(val.page.number);
	    		}

	    		String sortKey1 = null;
	    		if (primaryConnections != null && primaryConnections.size() > 0)
	    		{
	    			sortKey1 = returnListData.evaluateSortKey(primaryConnections);	
	    		}
	    		String sortKey2 = null;
	    		if (secondaryConnections != null && secondaryConnections.size() > 0)
	    		{
	    			sortKey2 = returnListData.evaluateSortKey(secondaryConnections);
	    		}
	    		
	    		headerString = null;
	    		if (header != null)
	    		{
	    			if (header.calculate(AppMain.appRepository, headerHolder,true) != 0)
	    			{
		    			AppMain.appRepository.addErrorLine(String.format(evalError, Messages.getString("FormulaValue")));
		    			return null;
	    			}
	    			headerString = headerHolder.page.text;
	    		}
	    		if(StringUtils.isEmpty(headerString))
	    		{
	    			if(currentGroup == null)
	    			{
	    				currentGroup = new ListGroup();
	    				returnListData.groups.add(currentGroup);
	    			}
	    		}
	    		else if(currentGroup == null ||  !headerString.equals(currentGroup.getHeader()))
	    		{
	    			currentGroup = new ListGroup(headerString);
	    			returnListData.groups.add(currentGroup);
	    		}
	    		ListItem sortitem = returnListData.createItem(line, columnData,sortKey1,sortKey2);
	    		currentGroup.getItems().add(sortitem);
	    		cursor.next();
	    		totalProcessedRows ++;
	    	}
		}
		return returnListData;
	}

	/**
	 * Evaluates sort key for current row
	 */
	private String evaluateSortKey(List<StepConnections> connections)
	{
		// Connections are checked in order: the first whose primary link gives a nonzero number
		// and has a secondary link supplies the key. Conditions 0, 1, 1 pick the second
		// connection. Gives null when none match or on error. The same holder is reused for the
		// condition and the key.
		PageHolder value = new PageHolder();
		FormulaParser formulaParser = null;
		Iterator<StepConnections> itr = connections.iterator();
		while (itr.hasNext())
		{
			StepConnections keys = itr.next();
			if(keys.getPrimaryLink().calculate(AppMain.appRepository, value,fromDataSource) != 0)
			{
				AppMain.appRepository.addErrorLine(StringUtils.formatString(Messages.getString("EvalFormulaErr"), Messages.getString("FormulaValue")));
    			return null;
			}
			if (value.page.number != 0.0 && keys.getSecondaryLink() != null)
			{
				formulaParser = keys.getSecondaryLink();
				break;
			}
		}
		String sortKey = null;
		if(formulaParser!=null)
		{
			// The key formula always evaluates with true, whereas the condition used
			// fromDataSource.
			if(formulaParser.calculate(AppMain.appRepository, value,true) != 0)
			{
				AppMain.appRepository.addErrorLine(StringUtils.formatString(Messages.getString("EvalFormulaErr"), Messages.getString("FormulaValue")));
    			return null;
			}
			sortKey  = value.page.text;
		}
		return sortKey;
	}
}
