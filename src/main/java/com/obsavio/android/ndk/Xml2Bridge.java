/*
 * Keeps DOM documents, XPath contexts and result nodes in static maps keyed by int handles. One
 * shared counter, nextId, hands out every handle, so a document id, a context id and a node id are
 * never equal to each other. The calling order is parseString, getXPathContext, queryNodes, then
 * evaluateForNode or nodeHash on the node ids, and finally cleanUp with the document id. Every
 * method that touches the maps is synchronized on the class.
 */
package com.obsavio.android.ndk;

import com.obsavio.android.datasources.XmlRow;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * XML documents, XPath contexts and nodes behind integer handles for the XML data source (0 is
 * "none"). Each node found by a query becomes an XmlRow holding the node's attributes and the
 * text of its child elements; other keys are evaluated as XPath against the node.
 */
public class Xml2Bridge {
	private static final Map<Integer, Document> documents = new HashMap<Integer, Document>();
	/**
	 * Context id to document id.
	 */
	private static final Map<Integer, Integer> contexts = new HashMap<Integer, Integer>();
	private static final Map<Integer, Node> nodes = new HashMap<Integer, Node>();
	/**
	 * Node id to its document id, so cleanUp can find a document's nodes.
	 */
	private static final Map<Integer, Integer> nodeDocuments = new HashMap<Integer, Integer>();
	private static int nextId = 1;

	public static void init() {
	}

	/**
	 * Any failure, such as malformed XML, gives 0. An id is used up only on success.
	 */
	public static synchronized int parseString(String text) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
			int id = nextId++;
			documents.put(id, doc);
			return id;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns the existing context of a document if there is one, so a document has at most one
	 * context. An unknown document gives 0.
	 */
	public static synchronized int getXPathContext(int documentId) {
		if (!documents.containsKey(documentId))
			return 0;
		for (Map.Entry<Integer, Integer> e : contexts.entrySet())
			if (e.getValue() == documentId)
				return e.getKey();
		int id = nextId++;
		contexts.put(id, documentId);
		return id;
	}

	public static void prepareContext(int contextId, String text) {
	}

	/**
	 * Every call mints new node ids, even for nodes already returned. The maps keep growing until
	 * cleanUp. Gives null for an unknown context or a failing XPath, and an empty list when
	 * nothing matches.
	 */
	public static synchronized List<XmlRow> queryNodes(int contextId, String xpath) {
		Integer documentId = contexts.get(contextId);
		if (documentId == null)
			return null;
		try {
			NodeList found = (NodeList) newXPath().evaluate(xpath, documents.get(documentId), XPathConstants.NODESET);
			List<XmlRow> rows = new ArrayList<XmlRow>();
			for (int i = 0; i < found.getLength(); i++) {
				Node node = found.item(i);
				int nodeId = nextId++;
				nodes.put(nodeId, node);
				nodeDocuments.put(nodeId, documentId);
				XmlRow row = new XmlRow(contextId, nodeId, i);
				NamedNodeMap attrs = node.getAttributes();
				// getAttributes is null for non-element nodes such as text nodes, and the loop
				// guards against that.
				for (int a = 0; attrs != null && a < attrs.getLength(); a++)
					row.put(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
					if (child.getNodeType() == Node.ELEMENT_NODE)
						row.put(child.getNodeName(), child.getTextContent());
				// Each row carries the total match count; with 3 matches, every row gets "3".
				row.put("dataSourceResultCount", String.valueOf(found.getLength()));
				rows.add(row);
			}
			return rows;
		} catch (Exception e) {
			return null;
		}
	}

	public static synchronized void cleanUp(int documentId) {
		documents.remove(documentId);
		// Removes every context that points at this document.
		contexts.values().removeAll(java.util.Collections.singleton(documentId));
		// Iterates over a copy of the keys, because removing from the map while iterating its own
		// key set would fail.
		for (Integer nodeId : new ArrayList<Integer>(nodeDocuments.keySet()))
			if (nodeDocuments.get(nodeId) == documentId) {
				nodeDocuments.remove(nodeId);
				nodes.remove(nodeId);
			}
	}

	/**
	 * 0 for an unknown node; otherwise the DOM node's own hashCode.
	 */
	public static synchronized int nodeHash(int nodeId) {
		Node node = nodes.get(nodeId);
		return node == null ? 0 : node.hashCode();
	}

	public static synchronized String evaluateForNode(int contextId, int nodeId, String expression) {
		Node node = nodes.get(nodeId);
		if (node == null)
			return null;
		try {
			// The String form of evaluate returns the expression's string value relative to the
			// node.
			return newXPath().evaluate(expression, node);
		} catch (Exception e) {
			return null;
		}
	}

	private static XPath newXPath() {
		return XPathFactory.newInstance().newXPath();
	}
}
