/*
 * Instantiation-class header that reads its name from the deploy-unit-name element with an
 * 'Instance' suffix. It keeps its version as a single deploy-unit-version text element instead of
 * three integer children, and the major, minor and tiny getters all derive from that one parsed
 * Version.
 */
package cern.fesa.model.entity.header;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;

/**
 * The header of an instantiation class
 * 
 */
public class InstantiationClassHeader extends Header {

	public static final String XPATH_DU_VERSION = "deploy-unit-version";

	/**
	 * Constructor
	 */
	public InstantiationClassHeader(Node headerRoot) {
		super(headerRoot);
	}

	@Override
	public String getName() throws FesaException {
		// E.g. a deploy-unit-name of 'Foo' yields 'FooInstance'; setName is inherited, so it
		// writes the bare name without the suffix.
		return super.getName() + "Instance";
	}

	@Override
	public Version getVersion() throws FesaException {
		try {
			return new Version(XPathAPI.selectSingleNode(headerRoot, XPATH_DU_VERSION)
					.getTextContent());
		} catch (Exception e) {
			throw new FesaXmlException("Could not extract instance version", headerRoot, e);
		}
	}

	@Override
	public void setVersion(Version version) throws FesaException {
		try {
			// Only an existing deploy-unit-version element is updated; unlike the base setter, it
			// is not created if missing, and any exception is wrapped.
			Node node = XPathAPI.selectSingleNode(headerRoot, XPATH_DU_VERSION);
			XmlUtils.setNodeValue(node, version.toString());
		} catch (Exception e) {
			throw new FesaXmlException("Could not set instance version", headerRoot, e);
		}
	}

	@Override
	public int getMajorVersion() throws FesaException {
		// Each component getter re-reads and reparses the whole version element.
		return getVersion().major;
	}

	@Override
	public int getMinorVersion() throws FesaException {
		return getVersion().minor;
	}

	@Override
	public int getTinyVersion() throws FesaException {
		return getVersion().tiny;
	}

	@Override
	protected String getNameTag() {
		return DeployUnitHeader.NAME_TAG;
	}

	/**
	 * These null tags are never reached, since every base method that uses a version tag is
	 * overridden here.
	 */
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

}
