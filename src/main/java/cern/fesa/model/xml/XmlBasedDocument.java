/*
 * Wraps a DOM Document and answers XPath queries on it, turning results into node lists, element
 * lists, tag names or sorted attribute-value sets. Every query goes through getXPathAPI. A
 * document that is a DOM EventTarget gets a lazily built CachedXPathAPI, which a mutation listener
 * discards so the next query builds a fresh one. Any other document uses
 * NonCachedXPathAPI.DEFAULT. Queries given a start node reject nodes owned by another document.
 */
package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.xpath.CachedXPathAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public abstract class XmlBasedDocument {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(XmlBasedDocument.class);

	public static final String XML_EXTENSION = ".xml";

	public static final String XSD_EXTENSION = ".xsd";

	protected Document xmlDocument;

	/**
	 * Fixed in the constructor. It is true only when the document can report its own changes, so a
	 * stale cache can be dropped.
	 */
	private final boolean canUseXPathCache;

	/**
	 * Null until the first query, and set back to null by the mutation listener after any edit.
	 */
	private CachedXPathAPI cachedXPathAPI;

	private NonCachedXPathAPI nonCachedXPathAPI;

	public XmlBasedDocument(Document xmlDocument) {
		super();
		if (xmlDocument == null) {
			throw new NullPointerException();
		}
		this.xmlDocument = xmlDocument;

		// Only a document that fires DOM mutation events can tell this object when its cached
		// XPath state is out of date.
		if (this.xmlDocument instanceof EventTarget) {
			canUseXPathCache = true;
			((EventTarget) this.xmlDocument).addEventListener(
					"DOMSubtreeModified", new EventListener() {

						@Override
						public void handleEvent(Event evt) {
							// Clearing the field makes getXPathAPI build a new CachedXPathAPI, so
							// later queries see the edited tree.
							cachedXPathAPI = null;
						}
					}, true);

		} else {
			canUseXPathCache = false;
			// This field is set only on this path. getXPathAPI reads it only when canUseXPathCache
			// is false.
			nonCachedXPathAPI = NonCachedXPathAPI.DEFAULT;
		}
	}

	public Document getXmlDocument() {
		return xmlDocument;
	}

	public List<Element> getElements(String xPathQuery) throws FesaException {
		return getElements(xmlDocument, xPathQuery);
	}

	public List<Element> getElements(Node node, String xPathQuery)
			throws FesaException {
		List<Node> nodes = getNodes(node, xPathQuery);
		List<Element> elements = new ArrayList<Element>(nodes.size());
		for (Node n : nodes) {
			// Matched text, attribute or other non-element nodes are silently dropped, so the list
			// can be shorter than the match count.
			if (n instanceof Element) {
				elements.add((Element) n);
			}
		}
		return elements;
	}

	public Element getSingleElement(String xPathQuery) throws FesaException {
		Node foundNode = getSingleNode(xPathQuery);
		if (foundNode instanceof Element) {
			return (Element) foundNode;
		} else {
			return null;
		}

	}

	public Element getSingleElement(Node node, String xPathQuery)
			throws FesaException {
		Node foundNode = getSingleNode(node, xPathQuery);
		if (foundNode instanceof Element) {
			return (Element) foundNode;
		} else {
			return null;
		}
	}

	public List<Node> getNodes(String xPathQuery) throws FesaException {
		return getNodes(xmlDocument, xPathQuery);
	}

	public List<Node> getNodes(Node node, String xPathQuery)
			throws FesaException {

		// If the path is null or empty return an empty node list.
		if (xPathQuery == null || xPathQuery.isEmpty()) {
			return Collections.emptyList();
		}

		// Accepts the document itself or a node it owns. A null node throws NullPointerException
		// here.
		if (node != xmlDocument && node.getOwnerDocument() != xmlDocument) {
			throw new FesaException("Document does not contain node "
					+ node.getLocalName());
		}

		try {
			// Copies the live NodeList into an ArrayList, keeping the document order the selection
			// returns.
			NodeList foundNodes = getXPathAPI().selectNodeList(node, xPathQuery);
			List<Node> nodes = new ArrayList<Node>(foundNodes.getLength());
			for (int i = 0; i < foundNodes.getLength(); i++) {
				nodes.add(foundNodes.item(i));
			}
			return nodes;
		} catch (TransformerException e) {
			throw new FesaXmlException("Could not get document's node using xpath "
					+ xPathQuery, e);
		}
	}

	public Node getSingleNode(String xPathQuery) throws FesaException {
		// If the path is null or empty return null.
		if (xPathQuery == null || xPathQuery.isEmpty()) {
			return null;
		}
		try {
			// Always queries from the document root, so no ownership check is needed.
			return getXPathAPI().selectSingleNode(xmlDocument, xPathQuery);
		} catch (TransformerException e) {
			throw new FesaXmlException("Could not get documents's node using xpath "
					+ xPathQuery, e);
		}
	}

	public Node getSingleNode(Node node, String xPathQuery) throws FesaException {

		// If the path is null or empty return null.
		if (xPathQuery == null || xPathQuery.isEmpty()) {
			return null;
		}

		if (node != xmlDocument && node.getOwnerDocument() != xmlDocument) {
			throw new FesaException("Document does not contain node "
					+ node.getNodeName());
		}

		try {
			return getXPathAPI().selectSingleNode(node, xPathQuery);
		} catch (TransformerException e) {
			throw new FesaXmlException("Could not retrieve document's node using xpath "
					+ xPathQuery, e);
		}

	}

	public List<String> getTagNames(String xPathQuery) throws FesaException {
		List<Element> elements = getElements(xPathQuery);
		List<String> nodeNames = new ArrayList<String>(elements.size());
		for (Element e : elements) {
			nodeNames.add(e.getTagName());
		}
		return nodeNames;
	}

	protected SortedSet<String> getAttributeValues(String xPathQuery,
			String attributeName) throws FesaException {
		List<Element> elements = getElements(xPathQuery);

		// A TreeSet sorts the values and merges duplicates. Elements without the attribute add an
		// empty string, as Element.getAttribute returns one.
		SortedSet<String> attributeValues = new TreeSet<String>();

		for (Element e : elements) {
			attributeValues.add(e.getAttribute(attributeName));
		}

		return attributeValues;
	}

	protected SortedSet<String> getAttributeValues(String xPathQuery,
			String attribute1Name, String attribute2Name, String sign)
			throws FesaException {
		List<Element> elements = getElements(xPathQuery);

		SortedSet<String> attributeValues = new TreeSet<String>();

		for (Element e : elements) {
			String code = e.getAttribute(attribute2Name);
			// For attribute1 name="A", attribute2 code="7" and sign ":", the entry is "A:7". If
			// code is empty or missing, the entry is just "A".
			if (!code.isEmpty()) {
				attributeValues.add(e.getAttribute(attribute1Name) + sign
						+ code);
			} else {
				attributeValues.add(e.getAttribute(attribute1Name));
			}
		}

		return attributeValues;
	}

	@Override
	public String toString() {
		try {
			return XmlUtils.nodeToString(xmlDocument);
		} catch (TransformerFactoryConfigurationError | TransformerException e) {
			// Serialization failures are logged and replaced by Object.toString, so toString never
			// throws.
			LOGGER.error("Could not transform document to string", e);
			return super.toString();
		}
	}

	protected CachedXPathAPI getXPathAPI() {
		if (canUseXPathCache) {
			// A new CachedXPathAPI is built on the first query and on the first query after each
			// mutation event.
			if (cachedXPathAPI == null) {
				// Lazy instantiation
				cachedXPathAPI = new CachedXPathAPI();
			}
			return cachedXPathAPI;
		} else {
			return nonCachedXPathAPI;
		}
	}

	public static CachedXPathAPI getXPathAPI(XmlBasedDocument document) {
		if (document == null) {
			// Without a document there is no mutation listener, so the uncached singleton is
			// returned.
			return NonCachedXPathAPI.DEFAULT;
		} else {
			return document.getXPathAPI();
		}
	}
}
