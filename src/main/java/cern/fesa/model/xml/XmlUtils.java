package cern.fesa.model.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class describes the basic operations on Xml documents.
 */
public class XmlUtils {

	/**
	 * This feature activates the xml's validation.
	 */
	public static final String VALIDATION = "http://xml.org/sax/features/validation";

	/**
	 * This feature activates the xml's schema validation.
	 */
	public static final String VALIDATION_SCHEMA = "http://apache.org/xml/features/validation/schema";

	/**
	 * This feature makes the parser honour all schema locations.
	 */
	public static final String ALL_SCHEMA_LOCATIONS = "http://apache.org/xml/features/honour-all-schemaLocations";

	/**
	 * This property allows several DocumentBuilder objects to share the same
	 * grammar.
	 */
	public static final String GRAMMAR_POOL = "http://apache.org/xml/properties/internal/grammar-pool";

	/**
	 * This feature lets the DOM parser defer the creation of nodes until they
	 * are accessed.
	 */
	public static final String DEFER_NODE_EXPANSION = "http://apache.org/xml/features/dom/defer-node-expansion";

	/**
	 * This feature activates xInclude support in the Xml documents
	 */
	public static final String XINCLUDE_SUPPORT = "http://apache.org/xml/features/xinclude";

	/**
	 * This feature deactivates the resolution of xInclude base Uri's
	 */
	public static final String XINCLUDE_BASE_URI = "http://apache.org/xml/features/xinclude/fixup-base-uris";

	/**
	 * This feature deactivates the resolution of xInclude languages
	 */
	public static final String XINCLUDE_LANGUAGE = "http://apache.org/xml/features/xinclude/fixup-language";
	/**
	 * Xalan-specific output property. Standard INDENT alone does not set the width.
	 */
	private static final String INDENT_AMOUNT = "{http://xml.apache.org/xslt}indent-amount";

	/**
	 * Factories are created lazily on first use. The builder factories are made and configured
	 * under the class lock, so no thread gets a builder before the features are set.
	 */
	private static DocumentBuilderFactory FACTORY = null;
	private static DocumentBuilderFactory XINCLUDE_FACTORY = null;
	private static TransformerFactory TRANSFORMER_FACTORY;
	/**
	 * Kept as a string because it is passed directly as a transformer output property.
	 */
	private static String INDENTATION_SIZE = "4";

	/**
	 * This method generates a DOM document by parsing a string. An exception is
	 * thrown if the string is not a valid Xml file.
	 * 
	 * @param xml
	 *            the string to parse.
	 * 
	 * @return the parsed document.
	 * 
	 * @exception ParserConfigurationException
	 *                thrown if there is a serious configuration error.
	 * 
	 * @exception SAXException
	 *                thrown if there is a parse error.
	 * 
	 * @exception IOException
	 *                thrown if there is an IO error.
	 */
	public static Document buildDocument(String xml) throws ParserConfigurationException,
			SAXException, IOException {
		DocumentBuilder builder = createDocumentBuilder();
		return builder.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * This method generates a DOM document by parsing an Xml file. An exception
	 * is thrown if the file is not a valid Xml file.
	 * 
	 * @param file
	 *            the file to parse.
	 * 
	 * @return the parsed document.
	 * 
	 * @exception ParserConfigurationException
	 *                thrown if there is a serious configuration error.
	 * 
	 * @exception SAXException
	 *                thrown if there is a parse error.
	 * 
	 * @exception IOException
	 *                thrown if there is an IO error.
	 */
	public static Document buildDocument(File file) throws ParserConfigurationException,
			SAXException, IOException {
		DocumentBuilder builder = createDocumentBuilder();
		return builder.parse(file);
	}

	/**
	 * This method generates a DOM document by copying an Xml root node.
	 * 
	 * @param root
	 *            the root node successor to copy.
	 * 
	 * @return the new document.
	 * 
	 * @exception ParserConfigurationException
	 *                thrown if there is a serious configuration error.
	 */
	public static Document buildDocument(Node root) throws ParserConfigurationException {
		DocumentBuilder builder = createDocumentBuilder();
		Document document = builder.newDocument();
		Node importedNode = document.importNode(root, true);
		document.appendChild(importedNode);
		return document;
	}

	/**
	 * This method generates a DOM document by parsing an Xml string,
	 * substituting referenced elements. An exception is thrown if the file is
	 * not a valid Xml file.
	 * 
	 * @param xml
	 *            the Xml string to parse.
	 * 
	 * @return the parsed document.
	 * 
	 * @exception ParserConfigurationException
	 *                thrown if there is a serious configuration error.
	 * 
	 * @exception SAXException
	 *                thrown if there is a parse error.
	 * 
	 * @exception IOException
	 *                thrown if there is an IO error.
	 */
	public static Document buildXIncludeDocument(String xml) throws ParserConfigurationException,
			SAXException, IOException {
		DocumentBuilder builder = createXIncludeDocumentBuilder();
		return builder.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * This method generates a DOM document by parsing an Xml file,
	 * substituting referenced elements. An exception is thrown if the file is
	 * not a valid Xml file.
	 * 
	 * @param file
	 *            the file to parse.
	 * 
	 * @return the parsed document.
	 * 
	 * @exception ParserConfigurationException
	 *                thrown if there is a serious configuration error.
	 * 
	 * @exception SAXException
	 *                thrown if there is a parse error.
	 * 
	 * @exception IOException
	 *                thrown if there is an IO error.
	 */
	public static Document buildXIncludeDocument(File file) throws ParserConfigurationException,
			SAXException, IOException {
		DocumentBuilder builder = createXIncludeDocumentBuilder();
		return builder.parse(file);
	}

	/**
	 * This method generates an Xml file from a DOM document.
	 * 
	 * @param file
	 *            the file to generate.
	 * @param document
	 *            the document to use to generate the file.
	 * 
	 * @exception TransformerFactoryConfigurationError
	 *                thrown if there is a serious configuration error.
	 * 
	 * @exception TransformerException
	 *                thrown if there is a transformation exception.
	 */
	public static void writeDocument(File file, Document document)
			throws TransformerFactoryConfigurationError, TransformerException {
		Transformer transformer = createPrettyTransformer();

		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(file);

		transformer.transform(source, result);
	}

	/**
	 * This method generates a string from a DOM node.
	 * 
	 * @param node
	 *            the node to use to generate the string.
	 * 
	 * @return a string representing the node.
	 * 
	 * @exception TransformerFactoryConfigurationError
	 *                thrown if there is a serious configuration error.
	 * 
	 * @exception TransformerException
	 *                thrown if there is a transformation exception.
	 */
	public static String nodeToString(Node node) throws TransformerFactoryConfigurationError,
			TransformerException {
		Transformer transformer = createPrettyTransformer();
		// The XML declaration is written only for a Document with no doctype. Fragments and
		// documents that have a doctype leave it out.
		if (!(node instanceof Document) || ((Document) node).getDoctype() != null) {
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		}

		DOMSource source = new DOMSource(node);
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);

		transformer.transform(source, result);
		return writer.toString();
	}

	/**
	 * This method configures tabulation in files generated by writeDocument and
	 * nodeToString.
	 * 
	 * @param indentationSize
	 *            the amount of spaces to use when tabulating.
	 */
	public static void setIndentationSize(String indentationSize) {
		// Affects only transformers created after this call; the value is not checked.
		INDENTATION_SIZE = indentationSize;
	}

	/**
	 * This method configures tabulation in files generated by writeDocument and
	 * nodeToString.
	 * 
	 * @param indentationSize
	 *            the amount of spaces to use when tabulating.
	 */
	public static void setIndentationSize(int indentationSize) {
		setIndentationSize(Integer.toString(indentationSize));
	}

	private static synchronized DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
		// The external-entity features are set once, when the factory is created, and are shared
		// by every builder made from it.
		if (FACTORY == null) {
			// Xerces is named so that its deferred DOM is built wherever the plug-in runs
			FACTORY = DocumentBuilderFactory.newInstance("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl",
					XmlUtils.class.getClassLoader());
			// Do not resolve external entities
			FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
			FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		return FACTORY.newDocumentBuilder();
	}

	private static Transformer createPrettyTransformer() throws TransformerConfigurationException,
			TransformerFactoryConfigurationError {
		if (TRANSFORMER_FACTORY == null) {
			TRANSFORMER_FACTORY = TransformerFactory.newInstance();
		}
		Transformer t = TRANSFORMER_FACTORY.newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty(INDENT_AMOUNT, INDENTATION_SIZE);
		return t;
	}

	private static synchronized DocumentBuilder createXIncludeDocumentBuilder()
			throws ParserConfigurationException {
		if (XINCLUDE_FACTORY == null) {
			XINCLUDE_FACTORY = DocumentBuilderFactory.newInstance();
			// XInclude processing needs namespace awareness to recognise include elements.
			XINCLUDE_FACTORY.setNamespaceAware(true);
			XINCLUDE_FACTORY.setFeature(XINCLUDE_SUPPORT, true);
			// Disabling the fixups stops xml:base and xml:lang attributes from being added to
			// included content.
			XINCLUDE_FACTORY.setFeature(XINCLUDE_BASE_URI, false);
			XINCLUDE_FACTORY.setFeature(XINCLUDE_LANGUAGE, false);
			// Do not resolve external entities
			XINCLUDE_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
			XINCLUDE_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		return XINCLUDE_FACTORY.newDocumentBuilder();
	}

	/**
	 * Create a child element with given tag and append it to parent node
	 */
	public static Element createChildElement(Node parent, String childElementTag) {
		// Fails with NullPointerException when parent is a Document, because getOwnerDocument
		// returns null for it.
		Element childElement = parent.getOwnerDocument().createElement(childElementTag);
		parent.appendChild(childElement);
		return childElement;
	}

	/**
	 * Search for a child element, and create if it does not exist
	 */
	public static Element getOrCreateChildElement(XmlBasedDocument document, Node parent,
			String childElementTag) throws TransformerException {
		// The tag is used as a relative XPath, so it matches the first child with that name. Any
		// other match that is not an Element makes the cast fail.
		Element elem = (Element) XmlBasedDocument.getXPathAPI(document).selectSingleNode(parent,
				childElementTag);
		if (elem == null) {
			elem = XmlUtils.createChildElement(parent, childElementTag);
		}
		return elem;
	}

	/**
	 * Get child Element with given tag name at index.
	 * 
	 */
	public static Element getChildElementAtIndex(Element parent, String tag, int index) {
		Element childElem = null;
		// getElementsByTagName searches every descendant, not only direct children, in document
		// order.
		NodeList children = parent.getElementsByTagName(tag);
		// An out-of-range index, negative included, gives null instead of an exception.
		if (0 <= index && index < children.getLength()) {
			childElem = (Element) children.item(index);
		}
		return childElem;
	}

	/**
	 * Get all child Elements with given tag name as list
	 * 
	 */
	public static List<Element> getChildElements(Element parent, String tag) {
		List<Element> elements = new ArrayList<Element>();
		NodeList children = parent.getElementsByTagName(tag);
		if (children != null && children.getLength() > 0) {
			for (int index = 0; index < children.getLength(); index++) {
				elements.add((Element) children.item(index));
			}

		}
		return elements;
	}

	/**
	 * Get first child element
	 * 
	 */
	public static Element getFirstChildElement(Element parent, String tag) {
		return getChildElementAtIndex(parent, tag, 0);
	}

	/**
	 * Get child element at a given index.
	 * 
	 */
	public static Element getChildElement(Element parent, int index) {
		NodeList nodes = parent.getChildNodes();
		int elementCount = 0;
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (elementCount == index) {
					return (Element) node;
				}
				elementCount++;
			}
		}
		return null;
	}

	/**
	 * Get first child element at index 0.
	 * 
	 */
	public static Element getFirstChildElement(Element parent) {
		return getChildElement(parent, 0);
	}

	/**
	 * Get last child element.
	 * 
	 */
	public static Element getLastChildElement(Element parent, String tag) {
		NodeList children = parent.getElementsByTagName(tag);
		// With no matches the index is -1 and item returns null.
		return (Element) children.item(children.getLength() - 1);
	}

	/**
	 * Insert "newNode" after "ref" Node.
	 * 
	 */
	public static void insertAfter(Node newNode, Node ref) {
		// A null next sibling makes insertBefore append at the end, so inserting after the last
		// child works. ref must have a parent.
		ref.getParentNode().insertBefore(newNode, ref.getNextSibling());
	}

	/**
	 * Set the value of the "node".
	 * 
	 */
	public static void setNodeValue(Node node, String value) throws DOMException {
		if (node == null) {
			throw new DOMException(DOMException.NOT_FOUND_ERR,
					"Could not set value to null node");
		}
		// Only the first child is checked. If it is an element, a new text node is appended after
		// the existing children instead of replacing anything.
		Node text = node.getFirstChild();
		if (text instanceof Text) {
			text.setNodeValue(value);
		} else {
			text = node.getOwnerDocument().createTextNode(value);
			node.appendChild(text);
		}
	}

	/**
	 * The index counts every child node, including text and comments. A node with no parent gives
	 * -1.
	 */
	public static int getNodeIndex(Node node) {
		Node parent = node.getParentNode();
		if (parent != null) {
			NodeList childs = parent.getChildNodes();
			for (int i = 0; i < childs.getLength(); i++) {
				if (childs.item(i) == node) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The search starts at the parent, so the node itself never matches.
	 */
	public static Element findParentElement(Node node, String tagName) {
		Node parent = node.getParentNode();
		while (parent != null) {
			if (parent instanceof Element) {
				if (((Element) parent).getTagName().equals(tagName)) {
					return (Element) parent;
				}
			}
			parent = parent.getParentNode();
		}

		return null;
	}

	public static void removeNode(Node node) {
		Node parent = node.getParentNode();
		if (parent != null) {
			parent.removeChild(node);
		}
	}

	public static String xPathFromNode(Node node) {
		if (node == null) {
			return "";
		}

		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE: {
			Element elem = (Element) node;
			Node parent = elem.getParentNode();
			String name = elem.getTagName();
			// A detached element has a null parent and throws NullPointerException here.
			NodeList childs = parent.getChildNodes();
			int index = 1;
			for (int i = 0; i < childs.getLength(); i++) {
				Node n = childs.item(i);
				if (n.equals(elem)) {
					return xPathFromNode(parent) + "/" + node.getNodeName() + "[" + index
							+ "]";
				}
				if (n instanceof Element && n.getNodeName().equals(name)) {
					index++;
				}
			}

			// Reached only if the element is not among its parent's children; this then throws
			// below.
			break;
		}
		case Node.ATTRIBUTE_NODE: {
			Attr attr = (Attr) node;
			return xPathFromNode(attr.getOwnerElement()) + "/@" + attr.getName();
		}

		case Node.DOCUMENT_NODE: {
			return "";
		}
		}
		throw new IllegalStateException("Unexpected Node type: " + node.getNodeType());

	}

	/**
	 * Builds a path without positions, for matching. The document gives "/", so a root element
	 * gives "//root". Attributes and text resolve to their element's path.
	 */
	public static String xPathMatcher(Node node) {
		if (node == null) {
			return "";
		}

		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			return xPathMatcher(node.getParentNode()) + "/"
					+ ((Element) node).getTagName();
		case Node.ATTRIBUTE_NODE: {
			Attr attr = (Attr) node;
			return xPathMatcher(attr.getOwnerElement());
		}
		case Node.TEXT_NODE: {
			return xPathMatcher(node.getParentNode());
		}
		case Node.DOCUMENT_NODE: {
			return "/";
		}
		case Node.PROCESSING_INSTRUCTION_NODE: {
			return "";
		}
		}
		throw new IllegalStateException("Unexpected Node type: " + node.getNodeType());
	}

	/**
	 * Quick check first: for each "|" branch, the last step must be the element's tag. Each
	 * trailing "*" moves up one parent. Only a candidate is then confirmed by running the full
	 * expression from referenceElem.
	 */
	public static boolean elementMatchXPath(XmlBasedDocument document, Element referenceElem,
			String xpath, Element elem) throws TransformerException {
		// Check if element matches xpath expression
		// we parse from element to root node

		String[] xpaths = xpath.split("\\|");
		boolean candidate = false;
		for (String xp : xpaths) {
			Element leafElement = elem; // leaf element (leaf node of element node
										// tree)
			String leafXPath = xp.trim();

			boolean reject = false;
			// The loop also stops once an earlier branch is a candidate. Predicates or axes in the
			// last step will not equal a tag name, so that branch is rejected.
			while ((!candidate) && (!reject)) {
				int index = leafXPath.lastIndexOf('/');
				String tag = leafXPath.substring(index + 1);
				if (tag.equals("*")) {
					Node parent = leafElement.getParentNode();
					if (parent instanceof Element) {
						leafElement = (Element) parent;
						// A wildcard first step leaves nothing to compare: the full expression
						// decides.
						if (index < 0) {
							candidate = true;
						} else {
							leafXPath = leafXPath.substring(0, index);
						}
					} else {
						reject = true; // top reached
					}
				} else {
					if (tag.equals(leafElement.getTagName())) {
						candidate = true;
					} else {
						reject = true;
					}
				}
			}
			if (candidate) {
				break;
			}
		}
		if (candidate) {
			return contains(XmlBasedDocument.getXPathAPI(document).selectNodeList(
					referenceElem, xpath), elem);
		}
		return false;
	}

	public static boolean containsChild(Node parentNode, Node childNode) {
		NodeList children = parentNode.getChildNodes();
		return contains(children, childNode);
	}

	/**
	 * Uses isSameNode, so only the node itself counts as contained, not a structurally equal copy.
	 */
	public static boolean contains(NodeList nodelist, Node node) {
		for (int i = 0; i < nodelist.getLength(); i++) {
			if (nodelist.item(i).isSameNode(node)) {
				return true;
			}
		}
		return false;
	}

	public static Element findElementWithAttribute(List<Element> elements, String attribute,
			String value) {
		for (Element e : elements) {
			if (e.hasAttribute(attribute)) {
				// A null value matches any element that has the attribute at all.
				if (value == null) {
					return e;
				} else if (value.equals(e.getAttribute(attribute))) {
					return e;
				}

			}
		}
		return null;
	}

	public static Element getSingleElement(XmlBasedDocument document, Element base, String xpath) {
		if ((xpath != null) && (!xpath.isEmpty())) {
			try {
				Node result = XmlBasedDocument.getXPathAPI(document).selectSingleNode(
						base, xpath);
				if (result instanceof Element) {
					return (Element) result;
				} else {
					return null;
				}

			} catch (TransformerException e) {
				return null;
			}
		} else {
			return null;
		}
	}
}
