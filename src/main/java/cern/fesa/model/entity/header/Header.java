/*
 * Wraps a DOM node holding a header and reads or writes its child elements through XPath and
 * XmlUtils, turning transformer and parsing failures into FesaXmlException. Subclasses supply the
 * element names through the four abstract tag methods, and the shared getters and setters resolve
 * those names relative to headerRoot. getVersion assembles a Version from three separate integer
 * children, while the FESA version and state use fixed tags common to all subclasses. Setters
 * create a missing child before writing, whereas getters either fall back to an empty string or
 * throw. Equality and hashing are computed from the name and version read live from the DOM, so
 * they change if the document is edited.
 */
package cern.fesa.model.entity.header;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public abstract class Header {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(DesignClassHeader.class);

	public static final String FESA_VERSION_TAG = "fesa-version";

	private static final String STATE_TAG = "state";

	/**
	 * Root for every relative XPath lookup; no values are cached, so each read reflects the
	 * current DOM.
	 */
	protected final Node headerRoot;

	protected Header(Node headerRoot) {
		this.headerRoot = headerRoot;
	}

	/**
	 * Gets the header root node
	 * 
	 * @return
	 */
	public Node getHeaderRoot() {
		return headerRoot;
	}

	/**
	 * Gets the name of the class
	 * 
	 * @return
	 * @throws FesaException
	 */
	public String getName() throws FesaException {
		try {
			// eval(...).str() converts the result to its string value, so a missing name element
			// yields an empty string rather than an exception.
			return XPathAPI.eval(headerRoot, getNameTag()).str();
		} catch (TransformerException e) {
			throw new FesaXmlException("Could not extract name", headerRoot, e);
		}
	}

	/**
	 * Sets the name of the class
	 * 
	 * @param name
	 * @throws FesaException
	 */
	public void setName(String name) throws FesaException {
		try {
			// Creates the name element if it is absent, so setName on a header without one adds
			// the child before writing its text.
			Node node = XmlUtils.getOrCreateChildElement(null, headerRoot,
					getNameTag());
			XmlUtils.setNodeValue(node, name);
		} catch (TransformerException e) {
			throw new FesaXmlException("Could not set name", headerRoot, e);
		}
	}

	/**
	 * Gets the version
	 * 
	 * @return
	 * @throws FesaException
	 */
	public Version getVersion() throws FesaException {
		// Each component is read by a separate XPath query; if any of the three elements is
		// missing or not an integer, the whole call fails with that component's exception.
		return new Version(getMajorVersion(), getMinorVersion(),
				getTinyVersion());
	}

	/**
	 * Sets the version
	 * 
	 * @param version
	 * @throws FesaException
	 */
	public void setVersion(Version version) throws FesaException {
		// All three elements are obtained before any text is written, so a failure while creating
		// one leaves every component's text unchanged; values are written as decimal strings, e.g.
		// major 2, minor 1, tiny 0 are stored as '2', '1' and '0'.
		try {
			Node major = XmlUtils.getOrCreateChildElement(null, headerRoot,
					getMajorVersionTag());
			Node minor = XmlUtils.getOrCreateChildElement(null, headerRoot,
					getMinorVersionTag());
			Node tiny = XmlUtils.getOrCreateChildElement(null, headerRoot,
					getTinyVersionTag());

			XmlUtils.setNodeValue(major, String.valueOf(version.major));
			XmlUtils.setNodeValue(minor, String.valueOf(version.minor));
			XmlUtils.setNodeValue(tiny, String.valueOf(version.tiny));
		} catch (DOMException | TransformerException e) {
			throw new FesaXmlException("Could not set version", headerRoot, e);
		}
	}

	/**
	 * Gets the major version
	 * 
	 * @return
	 * @throws FesaException
	 */
	public int getMajorVersion() throws FesaException {
		try {
			// selectSingleNode returns null when the element is absent; the resulting
			// NullPointerException, like a NumberFormatException from text such as '2a', is caught
			// by the broad catch and rethrown as FesaXmlException. Text '3' gives 3.
			return Integer.parseInt(XPathAPI.selectSingleNode(headerRoot,
					getMajorVersionTag()).getTextContent());
		} catch (Exception e) {
			throw new FesaXmlException("Could not extract major version",
					headerRoot, e);
		}
	}

	public int getMinorVersion() throws FesaException {
		try {
			return Integer.parseInt(XPathAPI.selectSingleNode(headerRoot,
					getMinorVersionTag()).getTextContent());
		} catch (Exception e) {
			throw new FesaXmlException("Could not extract minor version",
					headerRoot, e);
		}
	}

	public int getTinyVersion() throws FesaException {
		try {
			return Integer.parseInt(XPathAPI.selectSingleNode(headerRoot,
					getTinyVersionTag()).getTextContent());
		} catch (Exception e) {
			throw new FesaXmlException("Could not extract tiny version",
					headerRoot, e);
		}
	}

	/**
	 * Gets the FESA version stored in the header
	 * 
	 * @return
	 */
	public Version getFesaVersion() throws FesaException {
		try {
			// The fesa-version text is handed to Version's string constructor; an absent element
			// becomes an empty string before parsing.
			return new Version(XPathAPI.eval(headerRoot, FESA_VERSION_TAG)
					.str());
		} catch (TransformerException e) {
			throw new FesaXmlException("Could not extract FESA version",
					headerRoot, e);
		}
	}

	/**
	 * Sets the FESA version stored in the header
	 * 
	 * @param version
	 * @throws FesaException
	 */
	public void setFesaVersion(Version version) throws FesaException {
		try {
			Node node = XmlUtils.getOrCreateChildElement(null, headerRoot,
					FESA_VERSION_TAG);
			XmlUtils.setNodeValue(node, version.toString());
		} catch (TransformerException e) {
			throw new FesaXmlException("Could not set FESA version", headerRoot,
					e);
		}
	}

	protected String getStateTag() {
		return STATE_TAG;
	}

	/**
	 * Gets state of FESA design document
	 * 
	 * @return
	 * @throws FesaException
	 */
	public String getState() throws FesaException {
		try {
			Node stateNode = XPathAPI.selectSingleNode(headerRoot,
					STATE_TAG);
			// An absent state element gives an empty string, unlike the version getters, which
			// throw.
			if (stateNode == null)
				return "";
			return stateNode.getTextContent();
		} catch (TransformerException e) {
			throw new FesaException("Could not get state of FESA design document", e);
		}
	}

	/**
	 * Each subclass names the child elements for its kind of header; the base getters and setters
	 * evaluate these names as relative XPath paths from headerRoot.
	 */
	abstract protected String getNameTag();

	abstract protected String getMajorVersionTag();

	abstract protected String getMinorVersionTag();

	abstract protected String getTinyVersionTag();

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Header) {
			Header other = (Header) obj;
			try {
				// Headers are equal when both name and version match, so headers of different
				// subclasses can compare equal if their values coincide; a read failure on either
				// side is logged and treated as unequal.
				return getName().equals(other.getName())
						&& getVersion().equals(other.getVersion());
			} catch (FesaException e) {
				LOGGER.error("Error checking equality of class tags", e);
				return false;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		try {
			// XORs the name and version hashes so equal headers hash equally; if either read
			// fails, the constant 1 is returned.
			return getName().hashCode() ^ getVersion().hashCode();
		} catch (FesaException e) {
			LOGGER.error("Error calculating hash code", e);
			return 1;
		}
	}
}
