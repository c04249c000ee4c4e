/*
 * Header for documentation classes, which carry no name or version elements. getName returns a
 * fixed label, and each version getter and each name or version setter throws FesaXmlException,
 * leaving only the FESA version readable and writable. That FESA version lives in an attribute of
 * the class-documentation root element and is reached by an absolute XPath, so it is found
 * wherever headerRoot sits in the document. Because getVersion always throws, equality and hashing
 * are redefined around the header node itself.
 */
package cern.fesa.model.entity.header;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The header of a documentation class
 * 
 */
public class DocumentationClassHeader extends Header {

	/**
	 * Absolute path evaluated from the document root of headerRoot; it selects the fesa-version
	 * attribute of the class-documentation element rather than a child element as in the base
	 * class.
	 */
	private static final String XPATH_FESA_VERSION = "/class-documentation/@" + FESA_VERSION_TAG;

	/**
	 * Returned by getName and also the source of the hash code shared by every instance.
	 */
	private static final String NAME = "Documentation Class";

	/**
	 * Constructor
	 */
	public DocumentationClassHeader(Element headerRoot) {
		super(headerRoot);
	}

	@Override
	public String getName() throws FesaException {
		return NAME;
	}

	@Override
	public void setName(String value) throws FesaException {
		throw new FesaXmlException("There is no name in documentation classes", headerRoot);
	}

	@Override
	public Version getVersion() throws FesaException {
		throw new FesaXmlException("There is no version in documentation class", headerRoot);
	}

	@Override
	public void setVersion(Version version) throws FesaException {
		throw new FesaXmlException("There is no version in documentation class", headerRoot);
	}

	@Override
	public int getMajorVersion() throws FesaException {
		throw new FesaXmlException("There is no version in documentation class", headerRoot);
	}

	@Override
	public int getMinorVersion() throws FesaException {
		throw new FesaXmlException("There is no version in documentation class", headerRoot);
	}

	@Override
	public int getTinyVersion() throws FesaException {
		throw new FesaXmlException("There is no version in documentation class", headerRoot);
	}

	@Override
	public Version getFesaVersion() throws FesaException {
		try {
			// str() yields an empty string when the attribute is missing, and that string is then
			// passed to Version's string constructor.
			return new Version(XPathAPI.eval(headerRoot, XPATH_FESA_VERSION).str());
		} catch (TransformerException e) {
			throw new FesaXmlException("Could not extract documentation class fesa version", e);
		}
	}

	@Override
	public void setFesaVersion(Version version) throws FesaException {
		try {
			// Updates the existing attribute node in place; unlike the base setter, nothing is
			// created when it is absent, and any exception is wrapped in FesaXmlException.
			Node node = XPathAPI.selectSingleNode(headerRoot, XPATH_FESA_VERSION);
			XmlUtils.setNodeValue(node, version.toString());
		} catch (Exception e) {
			throw new FesaXmlException("Could not extract documentation class fesa version", e);
		}
	}

	/**
	 * These tag methods are never consulted, because every base method that reads a tag (the name
	 * and version getters and setters) is overridden above to return a constant or throw.
	 */
	@Override
	protected String getNameTag() {
		return null;
	}

	@Override
	protected String getMajorVersionTag() {
		return null;
	}

	@Override
	protected String getMinorVersionTag() {
		return null;
	}

	@Override
	protected String getTinyVersionTag() {
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the wrapped nodes instead of name and version, because the inherited equals
		// would call getVersion, which always throws here.
		return obj instanceof DocumentationClassHeader && headerRoot.equals(((DocumentationClassHeader) obj).headerRoot);
	}

	@Override
	public int hashCode() {
		// Every instance shares this hash, which keeps hashCode consistent with the node-based
		// equals.
		return NAME.hashCode();
	}
}
