/*
 * Holds an optional header and a mutable item list; getItems returns the live list, which the
 * factories append to directly.
 */
package com.brinetia.mobileclient.ui.chart;

import java.util.ArrayList;
import java.util.List;

public class ListGroup 
{
	private List<ListItem> items = null;
	private String header = null;

	public ListGroup()
	{
		items= new ArrayList<ListItem>();
	}
	public ListGroup(String headervalue)
	{
		this();
		this.header  = headervalue;
	}
	public List<ListItem> getItems() 
	{
		return items;
	}	
	
	public String getHeader()
	{
		return header;
	}
}
