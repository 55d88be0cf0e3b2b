/*
 * Substitutes parameter values into attribute strings. Each [param:name] or [ds:name] token is
 * replaced by the value stored under name in a source map.
 */
package com.obsavio.android.core;

import java.util.HashMap;
import java.util.Map;

public class ParamUtil {
	public static Map<String,String> resolveParams(Map<String, String> inputParams, Map<String, String> sources) {
		if (sources == null) {
			// With no sources, the very same input map is returned, not a copy.
			return inputParams;
		}
		
		Map<String, String> resolved = new HashMap<String, String>();
		for (String key : inputParams.keySet()) {
			resolved.put(key, resolveString(inputParams.get(key), sources));
		}
		return resolved;
	}
	
	private static String resolveString(String input, Map<String, String> params) {
		// Strings with neither token prefix come back unchanged. For example, "[param:id]-x" with
		// {id=7} gives "7-x", and tokens with unknown names stay as they are.
		if (!input.contains("[param:") && !input.contains("[ds:")) {
			return input;
		}

		for (String param : params.keySet()) {
			if (!input.contains("[")) {
				return input;
			}
			String pkey = "[param:" + param + "]";
			String dkey = "[ds:" + param + "]";
			input = input.replace(pkey, params.get(param));
			input = input.replace(dkey, params.get(param));
		}
		
		return input;
	}
}
