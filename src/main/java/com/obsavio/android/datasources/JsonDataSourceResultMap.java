/*
 * Presents one JSON object as a read-only string map. get works out each value from the JSON on
 * demand rather than from stored HashMap entries, and keySet lists the object's own keys. Keys may
 * be paths through nested objects and arrays. Two special keys report the record's position and
 * the provider's record count.
 */
package com.obsavio.android.datasources;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obsavio.android.util.Logger2;

/**
 * This implementation of HashMap satisfies data retrieval from a JSON data source.
 *
 */
public class JsonDataSourceResultMap extends HashMap<String, String> {
	/**
	 * Zero-based position of this record in the provider's list.
	 */
	private final int index;
	/**
	 * Used only to read the current record count.
	 */
	private final JsonDataSourceProvider provider;

	private JSONObject json;
	
	public JsonDataSourceResultMap(final JSONObject json, final int index, final JsonDataSourceProvider provider) {
		this.json = json;
		this.index = index;
		this.provider = provider;
	}
	
	@Override
	public Set<String> keySet() {
		// Built fresh from the JSON on each call, and it needs non-null JSON.
		Set<String> keys = new HashSet<String>();
		
		Iterator<String> it = this.json.keys();
		
		while (it.hasNext()) {
			keys.add(it.next());
		}
		
		return keys;
	}
	
	@Override
	public String toString() {
		return this.json == null ? "null" : this.json.toString();
	}

	@Override
	public String get(Object query) {
		String key = (String)query;
		
		if ("dataSourceIndex".equalsIgnoreCase(key)) {
			// Reported one-based, so the first record gives "1".
			return String.valueOf(this.index + 1);
		}
		
		if ("dataSourceResultCount".equalsIgnoreCase(key)) {
			return String.valueOf(provider.getResultCount());
		}
		
		String result = null;
		
		try {
			result = lookup(key);
			
			// When the path finds nothing, "content" and "dataSourceResultContent" fall back to
			// the whole object as text. A real field of that name therefore takes precedence.
			if (result == null && "content".equalsIgnoreCase(key)) {
				return this.json.toString();
			}
			
			if (result == null && "dataSourceResultContent".equalsIgnoreCase(key)) {
				return this.json.toString();
			}
		} catch (Exception exc) {
			if ("content".equalsIgnoreCase(key)) {
				return this.json.toString();
			}
			if ("dataSourceResultContent".equalsIgnoreCase(key)) {
				return this.json.toString();
			}
		}
		
		if (result == null) {
			return "";
		}
		
		return result;
	}
	
	private String lookup(String query) throws JSONException {
		// Bracket syntax is turned into slash paths. Example: "items[0][name]" becomes
		// "items/0/name/", which splits into "items", "0" and "name" because split drops the
		// trailing empty segment. The walk moves into the items array, then to element 0, and
		// returns its "name" as text.
		String patchedQuery = query.replaceAll("\\]\\[", "/").replace("[", "/").replaceAll("\\]/", "/").replace("]", "/");
	    Object parsedJSON = this.json;
	    String[] parts;
	    int index;
	    int count;
	    String part;
	    
		if (parsedJSON == null) {
			return null;
		}
		
		if (patchedQuery == null) {
			Logger2.warn("JSONDataSourceResultMap", "Null query found in browseToPath.");
			
			return null;
		}
					
		parts = patchedQuery.split("\\/");
		count = parts.length;

		for (index = 0; index < parts.length; index++) {
			part = parts[index];
			
			// A single segment is read straight from the top level: a name for an object, a number
			// for an array. A JSON null there yields null.
			if (count == 1) {
				if (parsedJSON instanceof JSONObject) {
					if (((JSONObject)parsedJSON).isNull(part)) {
						return null;
					}
					
					return ((JSONObject)parsedJSON).getString(part);
				} else if (parsedJSON instanceof JSONArray) {
					return ((JSONArray)parsedJSON).getString(Integer.parseInt(part));
				}
			} else if (part.equals("/")) {
				// Separator segments are skipped.
			} else {
				if (parsedJSON instanceof JSONObject) {
					if (index == count - 1) {
						if (!((JSONObject)parsedJSON).isNull(part)) {
							return ((JSONObject)parsedJSON).getString(part);
						}
						
						return null;
					}
					
					// If a step does not lead to an object or array, nothing is left to walk, so
					// the loop ends and null is returned.
					parsedJSON = getChild((JSONObject)parsedJSON, part);
				} else if (parsedJSON instanceof JSONArray) {
					if (index == count - 1) {
						return ((JSONArray)parsedJSON).getString(Integer.parseInt(part));						
					}
					
					parsedJSON = ((JSONArray)parsedJSON).get(Integer.parseInt(part));
				}
			}
		}	
		
		return null;
	}
	
	public JSONObject getJson() {
		return this.json;
	}

    private Object getChild(JSONObject parent, String name) {
		if (parent == null) {
			return null;
		}

		try {
			return parent.getJSONObject(name);
		} catch (JSONException e1) {
			// Try JSONArray.
			try {
				return parent.getJSONArray(name);
			} catch (JSONException e2) {
				Logger2.error("JSONDataSourceResultMap", e2, "getJSONOBJECT Invalid JSON query: " + name);
			}
		}
		
		return null;
    }
}
