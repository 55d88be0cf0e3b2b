/*
 * Builds and edits a flat, dotted-path map that mirrors a ColumnSet field tree and is stored in
 * the session's properties under an object name. buildMapFor and fillMap flatten the tree into
 * default values, and refreshField puts a fresh copy into the session. setFieldValue and
 * addListEntry walk that stored map by path prefix, creating or reusing list rows as they go.
 * findNode, getNodeType and findNodeAt walk the ColumnSet tree itself through resolveFieldPath,
 * which fills a StateHolder; its state's format is the ColumnSet that the next segment is searched
 * in.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.util.Services;
import app.util.StateHolder;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class ItemDataMapper {

	/**
	 * Top of the field tree that every lookup and buildMapFor starts from.
	 */
	ColumnSet root =null;
	public ItemDataMapper(ColumnSet root)
	{
		this.root = root;
	}
	
	/**
	 * Strips each bracketed index, so "a.b[2].c" becomes "a.b.c". If a '[' has no ']' after it,
	 * substring throws; the error is logged and the unchanged input is returned.
	 */
	private String removeLevelIndices(String inputPath ) {
		try
		{
		if(!StringUtils.isEmpty(inputPath))
		{
			String finalPath = inputPath;
			while( finalPath.indexOf('[') != -1)
			{	
				System.out.println("Starting with  --" +finalPath);
	
				int begIndex = finalPath.indexOf('[');
				int endIndex = finalPath.indexOf(']') + 1;
	
	
				String replaceStr = finalPath.substring(begIndex, endIndex);
	
				System.out.println("Replacing --" +replaceStr);
	
				finalPath = finalPath.replace(replaceStr, "");
	
			}
			inputPath = finalPath;
		}
		} catch(Exception ex) { 
	        Services.fileOptions.logError(1, ItemDataMapper.class.getName() +"::: Error Occured in removeLevelIndices ", ex);
		}

		return inputPath;
	}

	/**
	 * Removes the object first, then adds a map of default values built from root, so earlier
	 * edits are discarded.
	 */
	public void refreshField(ClientSession session, String objectName) {
		session.clientState.properties.remove(objectName);
		AppDefinition.addSessionObject(session, objectName, buildMapFor(objectName));
	}
	
	
	/**
	 * Segment 0 is the object name and is skipped, so "order.items.qty" resolves "items" and then
	 * "qty". A path without a dot returns null.
	 */
	public VariableValue findNode(String fieldPath) {
		StateHolder state = new StateHolder();
		ColumnSet node = this.root;
		if (fieldPath.indexOf('.') != -1) {
			String[] splitField = StringUtils.splitByChar(fieldPath, '.');
			for (int index = 1; index < splitField.length; index++) {
				node.resolveFieldPath(splitField[index], state);
				node = state.state.format;
			}
			return state.state;
		}		
		return null;
	}
	/**
	 * Uses the same walk as findNode and returns the type of the last segment resolved.
	 * setFieldValue uses this to spot list nodes.
	 */
	public int getNodeType(String fieldPath) {
		StateHolder state = new StateHolder();
		ColumnSet node = this.root;
		if (fieldPath.indexOf('.') != -1) {
			String[] splitField = StringUtils.splitByChar(fieldPath, '.');
			for (int index = 1; index < splitField.length; index++) {
				node.resolveFieldPath(splitField[index], state);
				node = state.state.format;
			}
		}	
		return state.state.type;
	}
	/**
	 * Resolves each path segment after the first and then looks up fieldName inside the last node
	 * reached. With an empty or undotted path, fieldName is looked up directly under root.
	 */
	public VariableValue findNodeAt(String fieldName, String fieldPath) {
		StateHolder state = new StateHolder();
		ColumnSet node = this.root;
		fieldPath = this.removeLevelIndices(fieldPath);
		if (!StringUtils.isEmpty(fieldPath) &&  fieldPath.indexOf('.') != -1) {
			String [] splitField = StringUtils.splitByChar(fieldPath, '.');

			for (int index = 1; index < splitField.length; index++) {
				if (splitField[index].indexOf('[') != -1 && splitField[index].indexOf(']') != -1)
				{

					node.resolveFieldPath(splitField[index].substring(0, splitField[index].indexOf('[')), state);

				}
				else
				{
					node.resolveFieldPath(splitField[index], state);
				}
				node = state.state.format;

			}
			node.resolveFieldPath(fieldName, state);
		} else {
			this.root.resolveFieldPath(fieldName, state);
		}
		return state.state;

	}
	private static String joinPath(String left, String right)
	{
		return new StringBuffer(left).append('.').append(right).toString();
	}
	public ColumnSet getRoot() {
		return this.root;
	}

	/**
	 * The key is fieldPath plus "." plus fieldName. If the top-level map already holds it, the new
	 * value keeps the existing type: String takes getText, Date takes getDate, Double takes
	 * getNumber, and other types are left as they are. A key mapped to null throws.
	 */
	public void setFieldValue(ClientSession session, String fieldName, FormulaParser compiled, String fieldPath) throws Exception {
		String[] splitField = StringUtils.splitByChar(fieldPath, '.');
		Object objNode = session.clientState.properties.get(splitField[0]);
		StringBuffer key = (new StringBuffer(fieldPath)).append('.').append(fieldName);
		String newKey;
		Object tmpObj;
		if (objNode instanceof Map)
		{
			newKey = key.toString();
			Map<String, Object> attr = (Map<String, Object>)objNode;
			if (attr.containsKey(newKey))
			{
				tmpObj = attr.get(newKey);
				if (tmpObj == null) throw new Exception("Invalid FieldName " + newKey);
				if (tmpObj instanceof String) attr.put(newKey, compiled.getText());
				else if (tmpObj instanceof Date) attr.put(newKey, compiled.getDate());
				else if (tmpObj instanceof Double) attr.put(newKey, compiled.getNumber());
			}
			else
			{
				// Rebuilds each path prefix, such as "o.items" and then "o.items.sub", and moves
				// attr into the map found at that prefix.
				StringBuffer sb = new StringBuffer(splitField[0]);
				for(int idx = 1; idx < splitField.length; idx++)
				{
					sb.append('.');
					sb.append(splitField[idx]);
					tmpObj = attr.get(sb.toString());
					if (tmpObj instanceof ArrayList)
					{
						ArrayList<Object> list = (ArrayList<Object>) tmpObj;
						// The last list row is reused unless it already holds the key. Setting the
						// same field again therefore starts a new row.
						if (list.size() == 0)
							list.add(new LinkedHashMap<String, Object>());
						else
						{
							Map<String, Object> item = (Map<String, Object>)list.get(list.size() - 1);
							if (item.containsKey(newKey))
								list.add(new LinkedHashMap<String, Object>());
						}
						attr = (Map<String, Object>)list.get(list.size() - 1);
					}
					else if (tmpObj instanceof Map)
					{
						attr = (Map<String, Object>) tmpObj;
					}
					else if (tmpObj == null)
					{
						// type 3 is a list node
						if (getNodeType(sb.toString()) == 3) 
						{
							ArrayList<Object> list = new ArrayList<Object>();
							list.add(new LinkedHashMap<String, Object>());
							attr.put(sb.toString(), list);
							attr = (Map<String, Object>)list.get(0);
						}
					}
				}
				// On this branch the value is always stored as text, whatever the column type.
				attr.put(newKey, compiled.getText());
			}
		}
	}

	/**
	 * When the whole path is a top-level key, item is appended to that list directly. Otherwise
	 * the path is walked, and any missing prefix is created as a list with one empty row.
	 */
	public void addListEntry(ClientSession session, String fieldPath, Map<String, Object> item) 
	{
		String[] splitField = StringUtils.splitByChar(fieldPath, '.');
		Object objNode = session.clientState.properties.get(splitField[0]);
		if (objNode instanceof Map)
		{
			Object tmpObj;
			StringBuffer sb;
			ArrayList<Object> list = null;
			Map<String, Object> attr = (Map<String, Object>) objNode;
			if (attr.containsKey(fieldPath))
			{
				list = (ArrayList<Object>)attr.get(fieldPath);
				list.add(item);					
			}
			else
			{
				sb = new StringBuffer(splitField[0]);
				for(int idx = 1; idx < splitField.length; idx++)
				{
					sb.append('.');
					sb.append(splitField[idx]);
					tmpObj = attr.get(sb.toString());
					if (tmpObj instanceof ArrayList)
					{
						list = (ArrayList<Object>) tmpObj;
						if (list.size() == 0)
							list.add(new LinkedHashMap<String, Object>());
						attr = (Map<String, Object>)list.get(list.size() - 1);
					}
					else if (tmpObj instanceof Map)
					{
						attr = (Map<String, Object>) tmpObj;
					}
					else if (tmpObj == null)
					{
						list = new ArrayList<Object>();
						list.add(new LinkedHashMap<String, Object>());
						attr.put(sb.toString(), list);
						attr = (Map<String, Object>)list.get(0);
					}
				}
				// An empty last row is the placeholder added during the walk, so the list is
				// cleared and item takes its place.
				if (attr.isEmpty()) list.clear();
				list.add(item);
			}
		}
	}
	
	public static Map<String, Object> buildMap(ArrayList<VariableValue> columns, String prefix)
	{
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		fillMap(columns, prefix, ret);
		return ret;
	}

	/**
	 * Fills ret with one default per column: "" for text, the current date for dates, 0.0 for
	 * numbers and an empty list for lists. Nested columns recurse with a longer prefix, and other
	 * types are skipped. For example, prefix "order" with a number column "total" gives
	 * "order.total" mapped to 0.0.
	 */
	public static Map<String, Object> fillMap(ArrayList<VariableValue> cols, String prefix, Map<String, Object> ret)
	{
        for (final VariableValue column : cols) {
            switch (column.type) {
                case 1: // text
                    ret.put(joinPath(prefix, column.value), "");
                    break;
                case 6: // date
                    ret.put(joinPath(prefix, column.value), new java.util.Date());
                    break;
                case 5: // number
                    ret.put(joinPath(prefix, column.value), 0.0);
                    break;
                case 3: // list
                    ArrayList<Object> list = new ArrayList<Object>();
                    ret.put(joinPath(prefix, column.value), list);
                    break;
                case 2: // nested columns
        			ret.putAll(buildMap(column.format.fields, joinPath(prefix, column.value)));
                    break;
            }
        }
		return ret;
	}

	public Map<String, Object> buildMapFor(String objectName)
	{
		return buildMap(root.fields, objectName);
	}

}
