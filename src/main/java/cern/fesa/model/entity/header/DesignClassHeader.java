/*
 * Design-class header that maps the generic name and version accessors to class-name and the
 * class-*-version elements, and adds two design-only children: a path string and a device-presence
 * setting. The path and presence setters create their element when it is missing and store plain
 * text. The getters read that text back through XPath, converting the presence text into the
 * DevicePresence enum.
 */
package cern.fesa.model.entity.header;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;

public class DesignClassHeader extends Header {
	/**
	 * Whether devices of the class are absent, optional or required
	 */
	public enum DevicePresence implements FesaEntity.AttributeValue {
		NONE("none"),
		OPTIONAL("optional"),
		REQUIRED("required");

		/**
		 * The XML text for the constant; toString returns it for writing and equalsValue matches
		 * it case-sensitively when reading, so a written value reads back as the same constant.
		 */
		private final String name;

		DevicePresence(String name) {
			this.name = name;
		}

		@Override
		public boolean equalsValue(String otherName) {
			return name.equals(otherName);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public DesignClassHeader(Node headerRoot) {
		super(headerRoot);
	}

	public static final String NAME_TAG = "class-name";

	public static final String MAJOR_VERSION_TAG = "class-major-version";

	public static final String MINOR_VERSION_TAG = "class-minor-version";

	public static final String TINY_VERSION_TAG = "class-tiny-version";

	public static final String DEVICE_INSTANCE_TAG = "device-instance";

	public static final String PATH_TAG = "path";

	@Override
	protected String getNameTag() {
		return NAME_TAG;
	}

	@Override
	protected String getMajorVersionTag() {
		return MAJOR_VERSION_TAG;
	}

	@Override
	protected String getMinorVersionTag() {
		return MINOR_VERSION_TAG;
	}

	@Override
	protected String getTinyVersionTag() {
		return TINY_VERSION_TAG;
	}

	public void setPath(String path) throws FesaException {
		try {
			Node pathNode = XmlUtils.getOrCreateChildElement(null, headerRoot,
					PATH_TAG);
			XmlUtils.setNodeValue(pathNode, path);
		} catch (TransformerException e) {
			throw new FesaXmlException("Could not set class path to " + path, headerRoot, e);
		}
	}

	public String getPath() throws FesaException {
		try {
			Node pathNode = XPathAPI.selectSingleNode(headerRoot, PATH_TAG);
			// An absent path element gives an empty string, not null, so callers cannot tell it
			// apart from an empty path.
			if(pathNode==null) return "";
			return pathNode.getTextContent();
		} catch (TransformerException e) {
			throw new FesaXmlException("Could not extract class path", headerRoot, e);
		}
	}

	public void setDevicePresence(DevicePresence presence) throws FesaException {
		try {
			Node presenceNode = XmlUtils.getOrCreateChildElement(null,
					headerRoot, DEVICE_INSTANCE_TAG);
			// Stores the lowercase text from toString, e.g. OPTIONAL is written as 'optional',
			// which getDevicePresence maps back to OPTIONAL.
			XmlUtils.setNodeValue(presenceNode, presence.toString());
		} catch (TransformerException e) {
			throw new FesaXmlException("Could not set device presence to " + presence, headerRoot, e);
		}
	}

	public DevicePresence getDevicePresence() throws FesaException {
		try {
			Node presenceNode = XPathAPI.selectSingleNode(headerRoot, DEVICE_INSTANCE_TAG);
			// Returns null, not a default constant, when the device-instance element is absent.
			if(presenceNode==null) return null;
			String value = presenceNode.getTextContent();
			// Only the exact texts 'none' and 'optional' are matched; any other text, including
			// 'required', an empty element or different case such as 'None', falls through to
			// REQUIRED.
			return DevicePresence.NONE.equalsValue(value) ? DevicePresence.NONE
					: DevicePresence.OPTIONAL.equalsValue(value) ? DevicePresence.OPTIONAL
							: DevicePresence.REQUIRED;
		} catch (TransformerException e) {
			throw new FesaXmlException("Could not extract device presence", headerRoot, e);
		}
	}
}
