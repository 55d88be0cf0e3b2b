package com.obsavio.android.datasources;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlNamespaceParser {
	private final String input;

	public XmlNamespaceParser(String input) {
		this.input = input;
	}
	
	/**
	 * Parses a prefix:>namespace< structure from the input XML
	 * and returns prefix =>namespace<
	 * in a Map of namespaces.
	 */
	public Map<String, String> findNamespaces() {
		Map<String, String> namespaces;
		Pattern pattern;
		Matcher matcher;
		
		namespaces = new HashMap<String, String>();
		
		// Matches only prefixed, double-quoted declarations, so xmlns="..." is skipped. A repeated
		// prefix keeps its last value.
		pattern = Pattern.compile("xmlns:([A-Za-z0-9]*)=\"([^\"]*)\"");
		matcher = pattern.matcher(this.input);
		
		while (matcher.find()) {
		      namespaces.put(matcher.group(1), matcher.group(2));
		}

		return namespaces;
	}
}
