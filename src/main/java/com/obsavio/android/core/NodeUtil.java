/*
 * Turns a parsed WireNode tree into a tree of Container objects. buildContainer handles one node
 * and then recurses into its children. Special tags define templates, expand object references
 * through class lookups, are skipped, or are handed to a NodeCollector parent; other tags become
 * layout containers that get ids, are attached to their parent and apply their attributes.
 * buildNodeList builds the children of a class node into an existing parent, and the two methods
 * call each other through object tags, with parameters substituted into attributes before
 * containers read them.
 */
package com.obsavio.android.core;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.DataListContainer;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.NodeCollector;
import com.obsavio.android.container.Pager;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.map.GoogleMapView;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.template.TextTemplate;
import com.obsavio.android.util.Logger2;

import java.util.HashMap;
import java.util.Map;

public class NodeUtil {
	/**
	 * Typed as Object, which still works with the map's containsKey and get because both take
	 * Object keys.
	 */
	private static final Object DATASOURCE_ATTR  = "datasource";
	
	public static Container buildContainer(RuntimeManager context, RootView rootView, Container parent, WireNode node, Map<String, String> params) throws WireParseException {
		Container result = null;

		try {
			if (node == null) {
				Logger2.warn("NodeUtil", "Null wire node!  This probably isn't right.  Params: %s", params);
				return null;
			}
			
			// For an object tag outside a NodeCollector, attributes containing a bracket are
			// resolved against the parent and the params and written back onto the node. The named
			// class is then expanded into the same parent, with this tag's attributes acting as
			// its params. The method returns null in this case.
			if (node.getName().equalsIgnoreCase("object")) {
				if (parent instanceof NodeCollector) {
					((NodeCollector)parent).addNode(node);
				} else {
					for (String key : node.getAttributes().keySet()) {
						String attr = node.getAttributes().get(key);
						if (attr.contains("[")) {
							attr = rootView.getPropertyManager().resolveWithParams(attr, parent, params);
							node.setAttribute(key, attr);
						}
					}
					String className = node.getAttributes().get("class");
					if (className == null) {
						throw new WireParseException("The 'class' attribute is required for 'object' tags: (invalid tag: " + node +").");
					}
					// If no class is found, buildNodeList receives null, logs a warning and builds
					// nothing.
					WireNode classNode = context.getWireParser().findClass(className);
					buildNodeList(context, rootView, parent, classNode, node.getAttributes());
				}
			} else if (node.getName().equalsIgnoreCase("texttemplate")) {
				TextTemplate template = new TextTemplate();
				template.setName(node.getAttributes().get("name"));
				template.setText(node.getText());
				rootView.addTemplate(template);
			} else if (node.getName().equalsIgnoreCase("platform")) {
				return null;
			} else if (node.getName().equalsIgnoreCase("dropdownitem")) {
				return null;
			} else if (parent instanceof NodeCollector) {
				((NodeCollector)parent).addNode(node);
			} else {
				// create container...
				try {
					if (node.getName().equalsIgnoreCase("main")) {
						result = rootView;
					} else {
						result = context.getLayout().buildContainer(node.getName(), node.getAttributes(), params);
					}
					
					// The root view is attached before datasource resolution below, which resolves
					// against the new container. It is skipped only when both the root view and
					// the result are include containers.
					if (!(rootView instanceof IncludeContainer && result instanceof IncludeContainer)) {
						result.setRootView(rootView);
					}
					result.setWireNode(node);
					result.setId(ApplicationContext.getInstance().nextId());
					// The node's depth is given the same value as the container's newly assigned
					// id.
					result.getWireNode().setDepth(result.getId());

					if (node.getAttributes().containsKey(DATASOURCE_ATTR)) {
						String datasource = node.getAttributes().get(DATASOURCE_ATTR);
						// The datasource is resolved with this node's own attributes as params,
						// not the outer params. A name the root view cannot find marks the
						// fragment as fatally failed before the throw.
						datasource = rootView.getPropertyManager().resolveWithParams(datasource, result, node.getAttributes());
						if (rootView.findDataSource(datasource) == null) {
							((WireFragment) WireFragment.getInstance()).setFatalError(true);
							throw new WireParseException("Invalid datasource attribute '" + node.getAttributes().get(DATASOURCE_ATTR)
									+ "' for tag with name '" + node.getName() + "'.");
						}
					}
				} catch (WireParseException e) {
					// Rethrown as is so that the generic catch below does not wrap it a second
					// time.
					throw e;
				} catch (Exception e) {
					String msg = "An error was encountered building a container from a WireNode: " + e.getMessage();
					Logger2.error("NodeUtil", e, msg);
					throw new WireParseException(msg);
				}
				
				// Only containers other than the main root view are attached to the parent. For a
				// Pager, the params are first substituted through its whole child subtree, before
				// applyAttributes runs.
				if (result != rootView) {
					parent.addChildContainer(result);
					result.setRootView(rootView);
					result.setParent(parent);

					try {
						if (result instanceof Pager) {
							for (WireNode childNode : node.getChildren()) {
								resolveNodeParams(childNode, params);
							}
						}
						result.applyAttributes();
					} catch (Exception e) {
						String msg = "An error was encountered while a container '" + result.getName() + "' was building itself: " + e.getMessage();
						Logger2.error("NodeUtil", e, msg);
						throw new WireParseException(msg, e);
					}
				} else if (!(result instanceof IncludeContainer)) {
					// For a main tag, the root view's own root-view reference is set back to null
					// after setup, unless it is an include container.
					result.setRootView(null);
				}
				
				// A Pager that is not a DataListContainer keeps its child nodes unbuilt here;
				// every other container gets its children built recursively with itself as parent.
				if (!(result instanceof Pager) || (result instanceof DataListContainer)) {
					// build children...
					for (WireNode childNode : node.getChildren()) {
						buildContainer(context, rootView, result, childNode, params);
					}
				}
			}
		} catch (WireParseException e) {
			throw e;
		}
		
		return result;
	}

	/**
	 * Builds each child of a class node straight into the given parent and returns the container
	 * made from the last plain child, or null if there was none.
	 */
	public static Container buildNodeList(RuntimeManager context, RootView rootView, Container parent, WireNode node, Map<String, String> params) throws WireParseException {
		Container result = null;

		if (node == null) {
			Logger2.warn("NodeUtil", "Tried to build an object node list with a null CLASS node. (parent: " + parent.getName() + ").");
			return null;
		}

		for (WireNode binded : node.getChildren()) {
			if (binded.getName().equalsIgnoreCase("object")) {
				// Resolves into a new map against the root view, leaving the object node's own
				// attributes unchanged.
				Map<String, String> finalMap = resolveAllParams(binded.getAttributes(), rootView, params);

				String name = finalMap.get("class");
				if (name != null) {
					WireNode recurse = context.getWireParser().findClass(name);
					if (recurse != null) {
						// A class node found this way is expanded into the same parent, with the
						// resolved map as params. Any other node is built as a single container
						// using the outer params.
						if ("class".equalsIgnoreCase(recurse.getName())) {
							node = context.getWireParser().findClass(name);
							buildNodeList(context, rootView, parent, node, finalMap);
						} else {
							buildContainer(context, rootView, parent, recurse, params);
						}
					}
				} else {
					// A missing class attribute is only logged here and the loop continues.
					Logger2.error("NodeUtil", "The `class` attribute is required for objects: %s", node);
				}
			} else if (parent instanceof NodeCollector && !(parent instanceof GoogleMapView)) {
				((NodeCollector)parent).addNode(binded);
			} else {
				// create container...
				try {
					result = context.getLayout().buildContainer(binded.getName(), binded.getAttributes(), params);
					result.setRootView(rootView);
					result.setWireNode(binded);
					result.setId(ApplicationContext.getInstance().nextId());
				} catch (Exception e) {
					String msg = "An error was encountered building a container from a WireNode: " + e.getMessage();
					Logger2.error("NodeUtil", e, msg);
					throw new WireParseException(msg);
				}
				
				parent.addChildContainer(result);
				result.setParent(parent);

				try {
					if (result instanceof Pager) {
						for (WireNode childNode : binded.getChildren()) {
							resolveNodeParams(childNode, params);
						}
					}
					result.applyAttributes();
				} catch (Exception e) {
					String msg = "An error was encountered while a container '" + result.getName() + "' was building itself: " + e.getMessage();
					Logger2.error("NodeUtil", e, msg);
					throw new WireParseException(msg);
				}
				
				// build children...
				if (!(result instanceof Pager) || (result instanceof DataListContainer)) {
					// The substituted attributes are stored on the child node itself rather than
					// in a copy.
					for (WireNode childNode : binded.getChildren()) {
						// child attributes are resolved before the child is built
						childNode.setAttributes(ParamUtil.resolveParams(childNode.getAttributes(), params));
						buildContainer(context, rootView, result, childNode, params);
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Replaces the attributes of this node and of every descendant, depth first, with
	 * param-substituted copies.
	 */
	private static void resolveNodeParams(WireNode node, Map<String, String> params) {
		node.setAttributes(ParamUtil.resolveParams(node.getAttributes(), params));
		
		for (WireNode child : node.getChildren()) {
			resolveNodeParams(child, params);
		}
	}
	
	/**
	 * Every value goes through the property manager with the root view as context, not the parent,
	 * and the results go into a fresh map.
	 */
	private static Map<String, String> resolveAllParams(Map<String, String> target, RootView rootView, Map<String, String> params) {
		Map<String, String> result = new HashMap<String, String>();
		for (String key : target.keySet()) {
			String attr = target.get(key);
			attr = rootView.getPropertyManager().resolveWithParams(attr, rootView, params);
			result.put(key, attr);
		}
		return result;
	}
}
