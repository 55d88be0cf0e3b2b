package app.scanner;

import app.flow.step.ItemDataMapper;
import app.flow.step.VariableValue;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * XmlSerializer serializes a nodes format tree into an Xml structure with data from Entry
 * values.
 */
public class XmlSerializer {

	/**
	 * Resolves data from an entry into a LinkedHashMap where each ColumnLabel is the k value
	 * and data is the v value for any or all entries in a query. If necessary, a recursive
	 * call is performed.
	 * @param data
	 * @param mapper
	 * @param path
	 * @param addHyphen
	 * @return
	 */
	public static LinkedHashMap<String, Object> resolveMap(LinkedHashMap<String, Object> data, 
			ItemDataMapper mapper, String path, boolean addHyphen) {

		StringBuffer labelBuffer = null;
		LinkedHashMap<String, Object> contentTree = new LinkedHashMap<>();
		// An unknown path falls back to the root's children. Data is read by full dotted label:
		// path "order" with item "id" reads "order.id", while the result uses the bare name "id".
		VariableValue node = mapper.findNode(path);
		ArrayList<VariableValue> content = node == null ? mapper.getRoot().fields : node.format.fields;

		for (VariableValue item : content) {
			labelBuffer = new StringBuffer(path);
			labelBuffer.append('.');
			labelBuffer.append(item.value);
			
			// 1, 5 and 6 hold plain values, 2 a nested set and 3 a list
			switch (item.type) {
			// Items of any type other than 1, 2, 3, 5 and 6 are left out of the result.
			case 1:
			case 6:
			case 5:
				StringBuilder key = new StringBuilder(item.value);
				Object value = data.get(labelBuffer.toString());
				//quoted items are written as attributes, marked by a leading hyphen
				if (item.quoted && addHyphen) {
					key = key.insert(0, "-");
				}
				contentTree.put(key.toString(), value);
				break;
			case 2:
				contentTree.put(item.value,resolveMap(data, mapper, labelBuffer.toString(), addHyphen));
				break;
			case 3:
				contentTree.put(item.value, resolveList((ArrayList<LinkedHashMap<String, Object>>) data.get(labelBuffer.toString())
						, mapper, labelBuffer.toString(), addHyphen));
				break;
			}
		}

		return contentTree;
	}
	
	/**
	 * looks up the path until it finds element specified by @param "value" of that path; returns the list if found
	 * otherwise returns null; mainly used to handle exceptional cases of storing lists at higher levels
	 * than their format attribute in the format map specifies
	 */
	private static ArrayList<LinkedHashMap<String, Object>> lookupList(String path, String value) {

		// Each level is looked up by the growing prefix. For path "a.b" and value "c", the keys
		// are "a" and then "a.b", starting from the entry value stored under "a", and the list is
		// finally read as "a.b.c".
		String[] labels = StringUtils.splitByChar(path, '.');
		LinkedHashMap<String, Object> results = null;
		results = (LinkedHashMap<String, Object>)AppMain.appRepository.clientState.properties.get(labels[0]);

		/* Walk the label path from the top */
		StringBuffer labelBuffer = new StringBuffer();
		for (int index = 0; index < labels.length; index++) {
			labelBuffer.append(labels[index]);
			Object contents = results.get(labelBuffer.toString());
			if (contents instanceof ArrayList<?>) {
				/*
				 * Always pick the last list loaded.
				 */
				results = ((ArrayList<LinkedHashMap<String, Object>>)contents).get
						(((ArrayList<LinkedHashMap<String, Object>>)contents).size()-1);
			} else if (contents instanceof LinkedHashMap<?,?>) {
				results = (LinkedHashMap<String, Object>)contents;
			}

			labelBuffer.append('.');
		}
		
		return (ArrayList<LinkedHashMap<String, Object>>)results.get(path + "." + value);
	}
	
	/**
	 * Public access to serialize an object and decorate with xml start tag
	 * @param data
	 * @param rootName the namespace of the root element
	 * @return Xml string
	 */
	public static String toXmlString(LinkedHashMap<String, Object> data, String rootName) {

		StringBuilder buffer = new StringBuilder();

		// The declaration announces UTF-8, so the returned string must be encoded as UTF-8 when
		// written.
		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buffer.append(writeElement(data, rootName));
		return buffer.toString();
	}

	/**
	 * Open a named tag
	 * @param name
	 * @return
	 */
	private static StringBuilder openTag(String name) {
		// The tag is left unclosed so attributes can still be appended.
		StringBuilder buffer = new StringBuilder();
		buffer.append("<");
		buffer.append(name);
		return buffer;
	}
	
	/**
	 * Resolves data from a list in an entry into an ArrayList of LinkedHashMaps. If an element
	 * value in the entry is further a list, recursion is performed. The ColumnLabel for the list
	 * is also provided as @param path.
	 * @param data
	 * @param mapper
	 * @param path
	 * @param addHyphen
	 * @return
	 */
	private static ArrayList<Object> resolveList(ArrayList<LinkedHashMap<String, Object>> data, 
			ItemDataMapper mapper, String path, boolean addHyphen) {
		
		StringBuffer labelBuffer = null;
		LinkedHashMap<String, Object> contentTree = null;
		ArrayList<Object> dataList = new ArrayList<>();
		// Unlike resolveMap, the path must resolve to a node here. A null list yields an empty
		// result; otherwise there is one map per datum, in the same order.
		ArrayList<VariableValue> contentList = mapper.findNode(path).format.fields;
		
		if (data != null) {
			for (LinkedHashMap<String, Object> datum : data) {
				contentTree = new LinkedHashMap<>();
				for (VariableValue node : contentList) {
					labelBuffer = new StringBuffer(path);
					labelBuffer.append('.');
					labelBuffer.append(node.value);
					// 1, 5 and 6 hold plain values, 2 a nested set and 3 a list
					switch(node.type) {
						case 5:
						case 6:
						case 1:
						{
							StringBuilder key = new StringBuilder(node.value);
							Object value = datum.get(labelBuffer.toString());
							//quoted items are written as attributes, marked by a leading hyphen
							if (node.quoted && addHyphen) {
								key = key.insert(0, "-");
							}
							contentTree.put(key.toString(), value);
							break;
						}
						case 2:
						{
							contentTree.put(node.value, resolveMap(datum, mapper, labelBuffer.toString(), addHyphen));
							break;
						}
						case 3:
						{
							ArrayList<LinkedHashMap<String, Object>> listData = null;
							listData = (ArrayList<LinkedHashMap<String, Object>>)datum.get(labelBuffer.toString());
							// When the datum holds no list under the label, the last loaded list
							// along the path is used instead.
							if (listData == null) {
								listData = lookupList(path, node.value);
							}
							contentTree.put(node.value, resolveList(listData
									, mapper, labelBuffer.toString(), addHyphen));
							break;
						}
					}
				}
				dataList.add(contentTree);
			}
		}
		
		return dataList;
	}

	
	private static String firstKey(LinkedHashMap<String, Object> map) {
		Iterator<String> keys = map.keySet().iterator();
		// The map must not be empty, or the iterator throws.
		return keys.next();
	}

	private static String escapeXml(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Writes an Xml element that has a value, and may have attributes
	 * @param data
	 * @return
	 */
	private static StringBuilder writeElement(LinkedHashMap<String, Object> data, String namespace) {

		StringBuilder buffer = new StringBuilder();
		boolean openParent = false;
		boolean doOnce = true;
		String value = null;

		// Every tag written here takes its name from the first key of data. rootName only supplies
		// the xmlns value, so key order in the LinkedHashMap decides the element name.
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			
			if (entry.getValue() instanceof String 
					|| entry.getValue() instanceof Double || entry.getValue() instanceof Date) {
				
				//write out the attributes where the key is hyphenated -attr=xyz
				if (entry.getKey().startsWith("-")) {
					if (!openParent) { buffer.append("<"); buffer.append(firstKey(data)); openParent = true; }
					buffer.append(" ");
					buffer.append(entry.getKey().substring(1));
					buffer.append("=");
					buffer.append("\"" + escapeXml(String.valueOf(entry.getValue())) + "\"");
				} else {
					//otherwise append element values
					if (entry.getKey().equals("#text")) {
						// #text is held back and written after all children, just before the
						// closing tag.
						value = entry.getValue().toString();
						continue;
					} else {
						if (doOnce && openParent) {
							buffer.append(">");
							doOnce = false;
						}
					}
					buffer.append(openNamespaceTag(firstKey(data), namespace));
					buffer.append(">");
					// Doubles here are written with Double.toString, unlike writeContent, which
					// uses formatDouble.
					buffer.append(escapeXml(String.valueOf(entry.getValue())));
				}
			} 

			if (entry.getValue() instanceof Map<?,?>) {
				buffer.append(openNamespaceTag(firstKey(data), namespace));
				buffer.append(writeContent((LinkedHashMap<String, Object>) entry.getValue()));
			} else if (entry.getValue() instanceof ArrayList<?>) {
				buffer.append(openNamespaceTag(firstKey(data), namespace));
				buffer.append(">");
				String label = entry.getKey();
				buffer.append(writeList((ArrayList<LinkedHashMap<String, Object>>) entry.getValue(), label));
			}
		}
		
		if (value != null) {
			buffer.append(escapeXml(value));
		}
		return buffer.append(closeTag(firstKey(data)));
	}

	/**
	 * Creates the content of an Xml element. If a nested object is encountered, this method
	 * recursively calls itself until all of its contents are written.
	 * @param data
	 * @return
	 */
	private static StringBuilder writeContent(LinkedHashMap<String, Object> data) {

		StringBuilder buffer = new StringBuilder();
		String value = null;
		boolean doOnce = true;

		for (Map.Entry<String, Object> entry : data.entrySet()) {
			if (entry.getValue() instanceof String 
					|| entry.getValue() instanceof Double|| entry.getValue() instanceof Date) {
				//write out the attributes where the key is hyphenated -attr=xyz
				if (entry.getKey().startsWith("-")) {
					buffer.append(" ");
					buffer.append(entry.getKey().substring(1));
					buffer.append("=");
					buffer.append("\"" + escapeXml(String.valueOf(entry.getValue())) + "\"");
				} else {
					//otherwise append element values
					if (entry.getKey().equals("#text")) {
						value = entry.getValue().toString();
						continue;
					} else {
						// The caller leaves the start tag open, and the first child element closes
						// it with ">" exactly once. Attributes must therefore come before child
						// elements in key order, or they land in the content.
						if (doOnce) {
							buffer.append(">");
							doOnce = false;
						}
					}
					buffer.append(openTag(entry.getKey()));
					buffer.append(">");
					Object o = entry.getValue();
					
					if (o instanceof Double) {
						buffer.append(StringUtils.formatDouble((Double) o));
					} else { 
						buffer.append(escapeXml(String.valueOf(o)));
					}
					buffer.append(closeTag(entry.getKey()));
				}
			} 

			if (entry.getValue() instanceof Map<?,?>) {
				if (doOnce) {
					buffer.append(">");
					doOnce = false;
				}
				//Recursive call
				buffer.append(openTag(entry.getKey()));
				buffer.append(writeContent((LinkedHashMap<String, Object>) entry.getValue()));
				buffer.append(closeTag(entry.getKey()));
			} else if (entry.getValue() instanceof ArrayList<?>) {
				if (doOnce) {
					buffer.append(">");
					doOnce = false;
				}
				String label = entry.getKey();
				buffer.append(writeList((ArrayList<LinkedHashMap<String, Object>>) entry.getValue(), label));
			}
		}

		if (doOnce) {
			buffer.append(">");
		}
		if (value != null) {
			buffer.append(escapeXml(value));
		}

		return buffer;
	}
	
	/**
	 * Creates a list of Elements in Xml format
	 * @param data
	 * @param label
	 * @return
	 */
	private static StringBuilder writeList(ArrayList<LinkedHashMap<String, Object>> data, String label) {

		StringBuilder buffer = new StringBuilder();

		// An empty list writes nothing; each map becomes one element named label.
		for (LinkedHashMap<String, Object> map : data) {
			buffer.append(openTag(label));
			buffer.append(writeContent(map));
			buffer.append(closeTag(label));
		}
		
		return buffer;
	}
	
	/**
	 * Close an Xml element
	 * @param label
	 * @return
	 */
	private static StringBuilder closeTag(String label) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("</");
		buffer.append(label);
		buffer.append(">");
		return buffer;
	}
	
	/**
	 * Open an Xml element with namespace
	 * @param label
	 * @param namespace
	 * @return
	 */
	private static StringBuilder openNamespaceTag(String label, String namespace) {
		// This tag is also left open; the caller decides when ">" follows.
		StringBuilder buffer = new StringBuilder("<");
		buffer.append(label);
		buffer.append(" xmlns=\"")
				.append(namespace)
				.append("\"");

		return buffer;
	}
}
