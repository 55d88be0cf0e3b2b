/*
 * Holds one list row: its key, its column strings in column order, and two optional sort keys that
 * evaluateSortKey may leave null.
 */
package com.brinetia.mobileclient.ui.chart;

public class ListItem 
{
	private String[] values = null;
	private String sortKey1 = null;
	private String sortKey2 = null;
	private final String key;
	
	public ListItem(String key,String[] values, String sortKey1,String sortKey2)
	{
		this.key = key;
		this.values = values;
		this.sortKey1 = sortKey1;
		this.sortKey2 = sortKey2;
	}
	
	public String getValue(int index)
	{
		// An index past the end returns null; a negative index throws.
		if (index < values.length)
			return values[index];
		return null;
	}
	
	public String getSortKey1()
	{
		return sortKey1;
	}
	public String getSortKey2()
	{
		return sortKey2;
	}
	public String getKey()
	{
		return key;
	}
	public String[] getValues()
	{
		return values;
	}
}
