/*
 * Parses Wire XML into a WireNode tree and indexes its top-level sections. load reads the stream
 * with a namespace-aware DOM parser that drops comments and converts elements recursively with
 * convertNode. convertNode inlines the contents of <import file> tags and keeps <platform>
 * children only when the device matches. resolveImports then replaces any node carrying an import
 * attribute with the tree of the referenced file. setRoot is a separate call that fills the
 * classes, actions, datasources, styles and main fields read by the getters and by findClass.
 */
package com.obsavio.android.core;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.PathResolver;

/**
 * WireDocumentLoader.java - Representation of a Wire document: parses it,
 * resolves its imports and platform tags and keeps its top-level sections.
 *
 */
public class WireDocumentLoader {
    private static final String TAG = "c0";

    /**
     * Each section field stays null until setRoot finds a matching child, and a later child with
     * the same name replaces an earlier one.
     */
    private WireNode root, classesNode, actionsNode, dataSourcesNode,
            stylesNode, mainNode;

    /**
     * Set by load and passed on to the files loaded for import attributes.
     */
    private RootView container;

    /**
     * Matches strings made only of whitespace, including the empty string; text content that
     * matches is not copied onto nodes.
     */
    private final Pattern whitespacePattern = Pattern.compile("[\\s]*");

    /**
     * Resolves the path with PathResolver and a fresh RootView carrying the application id, and
     * falls back to the FileUtils local path when that yields null. It then loads the file as a
     * whole document and sets the importing node's attributes, import included, on the loaded
     * root. Because loadFile goes through load, root briefly holds the imported tree until the
     * outer load assigns its own result. Any failure becomes a WireParseException that keeps the
     * original message but not the cause.
     */
    private WireNode resolveImport(WireNode node) throws WireParseException {
        if (!node.getAttributes().containsKey("import")) {
            Logger2.warn(TAG, "No import attribute found: %s.", node);
            return node;
        }

        String importFile = node.getAttribute("import");
        try {
            RootView parentContainer = new RootView(ApplicationContext.getAppContext());
            parentContainer.setAppToken(ApplicationContext.getInstance().getProperties().getProperty("applicationId"));
            String fileToImport = new PathResolver().resolve(importFile, parentContainer);
            WireNode imported = fileToImport == null ?
                    loadFile(FileUtils.getInstance().getLocalPath(importFile), container) :
                    loadFile(fileToImport, container);
            for (String key : node.getAttributes().keySet()) {
                imported.setAttribute(key, node.getAttribute(key));
            }
            return imported;
        } catch (FileNotFoundException e) {
            throw new WireParseException(String.format(
                    "Imported file not found: %s.", importFile));
        } catch (Exception e) {
            throw new WireParseException(String.format(
                    "Error parsing imported wire file: %s: %s.", importFile,
                    e.getMessage()));
        }
    }

    /**
     * The file stream is closed in finally, whether or not parsing succeeds.
     */
    WireNode loadFile(String path, RootView container)
            throws WireParseException, IOException, ParserConfigurationException,
            SAXException {
        InputStream in = new FileInputStream(path);
        try {
            return load(in, container);
        } finally {
            in.close();
        }
    }

    /**
     * Runs the same parse and conversion as load, but leaves root and container unchanged;
     * convertNode uses it for wrapped import files.
     */
    WireNode parseStream(InputStream wireFileStream, RootView rootView)
            throws WireParseException, IOException, ParserConfigurationException,
            SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setIgnoringComments(true);
        dbf.setIgnoringElementContentWhitespace(true);
        Document doc = dbf.newDocumentBuilder().parse(wireFileStream);
        return resolveImports(convertDocument(doc));
    }

    public WireNode getStylesNode() {
        return stylesNode;
    }

    public WireNode getRoot() {
        return root;
    }

    /**
     * Linear search of the classes children by their name attribute; the first match is passed to
     * new WireNode(node) rather than returned directly. Returns null when setRoot found no classes
     * section or when no child matches.
     */
    public WireNode findClass(String className) {
        if (classesNode == null) {
            Logger2.warn(TAG, "Class '" + className + "' was requested and there is no classes node.");
            return null;
        }
        for (WireNode node : classesNode.getChildren()) {
            String name = node.getAttributes().get("name");
            if (name != null && name.equals(className)) {
                return new WireNode(node);
            }
        }
        Logger2.warn(TAG, "Class '" + className + "' was requested but not found.");
        return null;
    }

    /**
     * Rebuilds the tree from the top down: children with an import attribute are replaced by the
     * resolved file's root, and other children are resolved recursively. The node's own attributes
     * and text are then copied onto the rebuilt node.
     */
    private WireNode resolveImports(WireNode node) throws WireParseException {
        WireNode found = new WireNode(node.getName());
        for (WireNode n : node.getChildren()) {
            if (n.getAttributes().containsKey("import")) {
                WireNode importNode = resolveImport(n);
                // Children written inside the importing element are kept and added to the imported
                // root.
                for (WireNode child : n.getChildren()) {
                    importNode.addChild(child);
                }
                found.addChild(importNode);
            } else {
                found.addChild(resolveImports(n));
                for (String key : node.getAttributes().keySet()) {
                    found.setAttribute(key, node.getAttribute(key));
                }
            }
        }

        for (String key : node.getAttributes().keySet()) {
            found.setAttribute(key, node.getAttribute(key));
        }

        found.setText(node.getText());
        return found;
    }

    /**
     * root is replaced with the fully import-resolved tree, but the section fields keep their old
     * values until setRoot is called.
     */
    public WireNode load(InputStream wireFileStream, RootView container)
            throws WireParseException, IOException, ParserConfigurationException, SAXException {
        this.container = container;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setIgnoringComments(true);
        dbf.setIgnoringElementContentWhitespace(true);
        Document doc = dbf.newDocumentBuilder().parse(wireFileStream);
        root = resolveImports(convertDocument(doc));
        return root;
    }

    public WireNode getMainNode() {
        return mainNode;
    }

    /**
     * Section names match case-insensitively, so <Styles> fills stylesNode, and other children are
     * ignored. A null root is rejected before any field changes.
     */
    public void setRoot(WireNode rootNode) throws WireParseException {
        if (rootNode == null) {
            throw new WireParseException("Invalid wire file - bad XML?");
        }
        root = rootNode;
        for (WireNode node : rootNode.getChildren()) {
            if (node.getName().equalsIgnoreCase("classes")) {
                classesNode = node;
            } else if (node.getName().equalsIgnoreCase("actions")) {
                actionsNode = node;
            } else if (node.getName().equalsIgnoreCase("datasources")) {
                dataSourcesNode = node;
            } else if (node.getName().equalsIgnoreCase("styles")) {
                stylesNode = node;
            } else if (node.getName().equalsIgnoreCase("main")) {
                mainNode = node;
            }
        }
    }

    public WireNode getDataSourcesNode() {
        return dataSourcesNode;
    }

    WireNode convertDocument(Document document) {
        return convertNode(document.getDocumentElement());
    }

    /**
     * Returns null for anything that is not an element, so callers drop text and other nodes.
     * Attributes are copied first, then element children in document order.
     */
    private WireNode convertNode(Node node) {
        WireNode converted = new WireNode(node.getNodeName());
        if (node.getNodeType() != Node.ELEMENT_NODE) return null;
        Element curElem = (Element) node;

        // Get node's attributes
        NamedNodeMap namedNodeMap = curElem.getAttributes();
        for (int i = 0; i < namedNodeMap.getLength(); i++) {
            Attr attribute = (Attr) namedNodeMap.item(i);
            converted.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }

        // Process each child node
        NodeList l = curElem.getChildNodes();
        for (int i = 0; i < l.getLength(); i++) {
            Node n = l.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            // The import element itself is not kept: the referenced file is wrapped in an <import>
            // root and parsed, and its top-level children are added in its place. Failures are
            // logged and shown through showWireError, and conversion goes on with the next
            // sibling.
            if (n.getNodeName().equalsIgnoreCase("import")) {
                Node file = n.getAttributes().getNamedItem("file");
                // Two streams: the raw file and the in-memory copy returned by wrapImportRoot;
                // finally closes both.
                InputStream fis = null, importedFile = null;
                try {
                    // Without a file attribute, file is null and this call throws; the generic
                    // catch reports it with a null file name.
                    String fileValue = file.getNodeValue();
                    RootView parentContainer = new RootView(ApplicationContext.getAppContext());
                    parentContainer.setAppToken(ApplicationContext.getInstance().getProperties().getProperty("applicationId"));
                    String fileToImport = new PathResolver().resolve(file.getNodeValue(), parentContainer);
                    importedFile = new FileInputStream(fileToImport != null ? fileToImport : fileValue);
                    fis = wrapImportRoot(importedFile);
                    WireNode importedRoot = parseStream(fis, container);
                    if (!"import".equals(importedRoot.getName())) {
                        throw new Exception("The document's root node must " +
                                "be `<import />`.");
                    }
                    for (WireNode imported : importedRoot.getChildren()) {
                        converted.addChild(imported);
                    }
                } catch (FileNotFoundException e) {
                    String msg = String.format("File specified in `import` tag "
                            + "could not be found: %s.", file.getNodeValue());
                    Logger2.error(TAG, e, msg);
                    WireParseException parseException = new WireParseException(msg);
                    ((WireFragment) WireFragment.getInstance()).showWireError(parseException);
                } catch (Exception e) {
                    String msg = String.format("Error processing `import` tag "
                                    + "for file `%s`: %s.", file == null ? null : file.getNodeValue(),
                            e.getMessage());
                    Logger2.error(TAG, e, msg);
                    WireParseException parseException = new WireParseException(msg);
                    ((WireFragment) WireFragment.getInstance()).showWireError(parseException);
                } finally {
                    if (importedFile != null) {
                        try {
                            importedFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // A platform element with a device attribute is flattened: its element children
                // are added directly to this node when DeviceMatcher accepts the device, and
                // dropped otherwise. A platform element without a device attribute falls through
                // and is converted like any other element.
                if (n.getNodeName().equalsIgnoreCase("platform")) {
                    Node device = n.getAttributes().getNamedItem("device");
                    if (device != null) {
                        String deviceValue = device.getNodeValue();
                        boolean matches = DeviceMatcher.matches(deviceValue);
                        Logger2.info(TAG, "Platform tag: device=" + deviceValue +
                                ": " + (matches ? "" : "NO ") + "match.");
                        if (matches) {
                            for (int j = 0; j < n.getChildNodes().getLength(); j++) {
                                Node platformChild = n.getChildNodes().item(j);
                                WireNode childNode = convertNode(platformChild);
                                if (childNode != null) {
                                    converted.addChild(childNode);
                                    // getTextContent includes the text of all descendants, so a
                                    // parent's copied text also contains its children's text.
                                    if (!whitespacePattern.matcher(platformChild.getTextContent()).matches()) {
                                        childNode.setText(platformChild.getTextContent());
                                    }
                                }
                            }
                        }
                        // The NodeList is live and shifts down by one after the removal, so i
                        // steps back to avoid skipping the next sibling.
                        curElem.removeChild(n);
                        i--;
                        continue;
                    }
                }
                WireNode childNode = convertNode(n);
                if (childNode != null) {
                    converted.addChild(childNode);
                    if (!whitespacePattern.matcher(n.getTextContent()).matches()) {
                        childNode.setText(n.getTextContent());
                    }
                }
            }
        }
        return converted;
    }

    public WireNode getActionsNode() {
        return actionsNode;
    }

    /**
     * Reads the whole import file into a string and gives it an <import> root, keeping any leading
     * <?...?> declaration in front; for example "<a/><b/>" becomes "<import><a/><b/></import>".
     * Text that already starts with exactly <import> is left as it is, and the result is
     * re-encoded as UTF-8.
     */
    private static InputStream wrapImportRoot(InputStream realImport) {
        String str = FileUtils.readStream(realImport).trim();
        if (str.startsWith("<?")) {
            String remaining = str.substring(str.indexOf("?>") + 2).trim();
            if (!remaining.startsWith("<import>")) {
                Object[] args = new Object[]{
                        str.substring(0, str.indexOf("?>") + 2),
                        "import",
                        remaining
                };
                // Argument 1 names both the opening and the closing tag; the arguments are
                // inserted as they are, not parsed as patterns.
                str = MessageFormat.format("{0}<{1}>{2}</{1}>", args);
            }
        } else if (!str.trim().startsWith("<import>")) {
            Object[] args = new Object[]{"import", str};
            str = MessageFormat.format("<{0}>{1}</{0}>", args);
        }
        return new ByteArrayInputStream(str.getBytes(Charset.forName("UTF-8")));
    }
}
