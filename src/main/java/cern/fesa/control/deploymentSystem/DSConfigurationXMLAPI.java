package cern.fesa.control.deploymentSystem;

import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the deployment-system info file, which records the last configuration the
 * deployment system gave each FEC: one fec element per FEC under the root, its choices as
 * attributes, the way FECConfigurationXMLAPI reads its base file.
 */
public class DSConfigurationXMLAPI {

	private static final Logger LOGGER = LoggerFactory.getLogger(DSConfigurationXMLAPI.class);

	/**
	 * Absolute path. Creating the file needs write access to this directory.
	 */
	private static final String DS_FILE = "/common/usr/fesa/binary-repository/ds_info.xml";

	private static final String ROOT_TAG = "root";
	private static final String FEC_TAG = "fec";
	private static final String NAME_TAG = "name";
	private static final String OS_IMAGE_TAG = "os_image";
	private static final String FESA_VERSION_TAG = "fesa_version";
	private static final String STATE_TAG = "state";
	private static final String TIMING_VERSION_TAG = "timing_version";
	private static final String USER_COMFORT_TAG = "user_comfort";

	/**
	 * Returns the info file. If it does not exist yet, it is created with an empty root.
	 *
	 * @return the info file, or null if it could not be created
	 */
	public static File getOrCreateInfoFile() {
		File file = new File(DS_FILE);
		if (!file.exists()) {
			try {
				// The new file holds only "<root/>". A write failure is logged, and the check
				// below then returns null.
				XmlUtils.writeDocument(file, XmlUtils.buildDocument("<" + ROOT_TAG + "/>"));
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}
		return file.exists() ? file : null;
	}

	/**
	 * Returns null on any build or read failure. Only the exception message is logged.
	 */
	public static Document getDocument(File file) {
		try {
			return XmlUtils.buildDocument(file);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Records the configuration of the FEC in the document, replacing the one recorded before.
	 *
	 * @return the document, and whether the configuration differs from the one recorded before
	 *         (so that binaries are to be copied)
	 */
	public static DSConfigResult insertFECconfiguration(Document document, String fec, FECconfigResult fcr) {
		Element fecElement = document.createElement(FEC_TAG);
		fecElement.setAttribute(NAME_TAG, fec);
		// Every getter of fcr must return a non-null value. Otherwise a NullPointerException
		// leaves this method before the document is changed.
		fecElement.setAttribute(OS_IMAGE_TAG, fcr.getOsImage().getName());
		fecElement.setAttribute(FESA_VERSION_TAG, fcr.getFesaVersion().getFESAversion());
		fecElement.setAttribute(STATE_TAG, fcr.getState());
		fecElement.setAttribute(TIMING_VERSION_TAG, fcr.getTimingVersion().getTimingVersion());
		fecElement.setAttribute(USER_COMFORT_TAG, String.valueOf(fcr.getMisc().isValue()));

		Element root = document.getDocumentElement();
		// Starts true, so a FEC recorded for the first time counts as changed.
		boolean changed = true;
		// This matches fec elements at any depth. replaceChild needs a direct child of root, so
		// recorded entries must sit directly under it.
		NodeList recorded = root.getElementsByTagName(FEC_TAG);
		for (int i = 0; i < recorded.getLength(); i++) {
			Element previous = (Element) recorded.item(i);
			if (previous.getAttribute(NAME_TAG).equals(fec)) {
				// isEqualNode compares attributes regardless of their order. The entry counts as
				// unchanged only if the same attributes carry the same values.
				changed = !previous.isEqualNode(fecElement);
				// Only the first entry with this name is replaced, and any later duplicate stays.
				root.replaceChild(fecElement, previous);
				return new DSConfigResult(document, changed);
			}
		}
		root.appendChild(fecElement);
		return new DSConfigResult(document, changed);
	}
}
