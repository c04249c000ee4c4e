/*
 * Provides a CachedXPathAPI subtype that hands each query to the static XPathAPI methods instead
 * of using an inherited per-instance context. Callers typed against CachedXPathAPI can use it
 * wherever a cached API cannot be kept. One shared instance is exposed through DEFAULT, and the
 * private constructor stops any other from being made. Asking it for an XPath context fails,
 * because it holds none.
 */
package cern.fesa.model.xml;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.CachedXPathAPI;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

public class NonCachedXPathAPI extends CachedXPathAPI {

	/**
	 * Shared singleton, handed out by XmlBasedDocument when a document cannot drive cache
	 * invalidation or no document is given.
	 */
	public static final NonCachedXPathAPI DEFAULT = new NonCachedXPathAPI();

	private NonCachedXPathAPI() {
		super();
	}

	@Override
	public XObject eval(Node contextNode, String xPathQuery)
			throws TransformerException {
		// Each overridden query passes its arguments straight to the matching static XPathAPI
		// method, which works without this instance's context.
		return XPathAPI.eval(contextNode, xPathQuery);
	}

	@Override
	public XObject eval(Node contextNode, String xPathQuery, Node namespaceNode)
			throws TransformerException {
		return XPathAPI.eval(contextNode, xPathQuery, namespaceNode);
	}

	@Override
	public XObject eval(Node contextNode, String xPathQuery,
			PrefixResolver prefixResolver) throws TransformerException {
		return XPathAPI.eval(contextNode, xPathQuery, prefixResolver);
	}

	@Override
	public XPathContext getXPathContext() {

		// There is no context to return, so code that needs CachedXPathAPI's own context must not
		// be given this instance.
		throw new UnsupportedOperationException(
				"No XPATH context available on non cached XPath API");
	}

	@Override
	public NodeIterator selectNodeIterator(Node contextNode, String xPathQuery)
			throws TransformerException {
		return XPathAPI.selectNodeIterator(contextNode, xPathQuery);
	}

	@Override
	public NodeIterator selectNodeIterator(Node contextNode, String xPathQuery,
			Node namespaceNode) throws TransformerException {
		return XPathAPI.selectNodeIterator(contextNode, xPathQuery,
				namespaceNode);
	}

	@Override
	public NodeList selectNodeList(Node contextNode, String xPathQuery)
			throws TransformerException {
		return XPathAPI.selectNodeList(contextNode, xPathQuery);
	}

	@Override
	public NodeList selectNodeList(Node contextNode, String xPathQuery,
			Node namespaceNode) throws TransformerException {
		return XPathAPI.selectNodeList(contextNode, xPathQuery, namespaceNode);
	}

	@Override
	public Node selectSingleNode(Node contextNode, String xPathQuery)
			throws TransformerException {
		return XPathAPI.selectSingleNode(contextNode, xPathQuery);
	}

	@Override
	public Node selectSingleNode(Node contextNode, String xPathQuery,
			Node namespaceNode) throws TransformerException {
		return XPathAPI.selectSingleNode(contextNode, xPathQuery, namespaceNode);
	}

}
