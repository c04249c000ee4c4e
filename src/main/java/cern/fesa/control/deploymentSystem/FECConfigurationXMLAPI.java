/*
 * Reads the catalog of OS images, FESA versions, timing versions and misc items from a fixed XML
 * file and turns each section into a list of helper objects. Every getter follows the same path:
 * getOrCreateInfoFile locates the file and creates an empty one if it is absent, getDocument
 * parses it, and an XPath query selects the children of one section under the root. The attributes
 * of each selected child fill one object. Nothing is shared or cached, so each call re-reads the
 * file and sees its current contents. Failures to create, parse or query the file are logged and
 * yield an empty list.
 */
package cern.fesa.control.deploymentSystem;

import cern.fesa.control.deploymentSystem.helpers.FESAversions;
import cern.fesa.control.deploymentSystem.helpers.Misc;
import cern.fesa.control.deploymentSystem.helpers.OSImage;
import cern.fesa.control.deploymentSystem.helpers.TimingVersions;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class FECConfigurationXMLAPI {

	private static final Logger LOGGER = LoggerFactory.getLogger(FECConfigurationXMLAPI.class);
	
	/**
	 * Absolute path read by every getter and not configurable. The process needs read access to
	 * it, and write access to its directory when the file must be created.
	 */
	private static final String DB_FILE = "/common/usr/fesa/binary-repository/fec_configuration_base.xml";
	
	// tags used in the xml file
	private static final String NAME_TAG = "name";
	private static final String DESCRIPTION_TAG = "description";
	
	private static final String STATE_PRO_TAG = "state_pro";
	private static final String STATE_DEV_TAG = "state_dev";
	private static final String LINK_NAME_TAG = "link_name";
	private static final String SCRIPT_TAG = "script";
	private static final String SCRIPT_PRO_TAG = "scriptPro";
	private static final String SCRIPT_DEV_TAG = "scriptDev";

	// structure items of the DS info XML
	private static final String ROOT = "//root";
	private static final String OS_IMAGES_TAG = "os-images";
	private static final String FESA_VERSIONS_TAG = "FESAversions";
	private static final String TIMING_VERSIONS_TAG = "timing-versions";
	private static final String SAFTLIB_TAG = "SAFTlib";
	private static final String DRIVERS_TAG = "drivers";
	private static final String MISC_TAG = "misc";
	
	/**
	 * Returns the information file. If it does not exist yet, an empty file is created.
	 * 
	 * @return the information file, or null if it could not be created
	 */
	public static File getOrCreateInfoFile(){
		// A freshly created file is empty, so parsing it in getDocument fails and yields null, and
		// the getters list nothing.
		File file = new File(DB_FILE);
		if(!file.exists()) {
			try
			{
				file.createNewFile();
			}
			catch(Exception e)
			{
				LOGGER.error(e.getMessage());
			}
		}
		// createNewFile failures are only logged, so this second check decides the result: an
		// existing file is returned, otherwise null, which getDocument then receives.
		if (file.exists()){
			return file;
		}
		return null;
	}

	/**
	 * Parses the file with XmlUtils and reports any exception only through the log, returning null
	 * instead.
	 */
	public static Document getDocument(File file){
		
		try {
      return XmlUtils.buildDocument(file);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;

	}

  
	/**
	 * Parses the information document and returns a list of operating system images.
	 * @return List<OSImage>
	 */
	public static List<OSImage> getOSImages(){
		
		List<OSImage> osImages = new ArrayList<OSImage>();
		File dbFile = getOrCreateInfoFile();
		Document document = getDocument(dbFile);
		// An empty or unreadable file lists nothing.
		if (document == null) {
			return osImages;
		}
		Element parent = document.getDocumentElement();
		try {
			// The * step selects only the element children of os-images; text and comment nodes
			// are left out.
			NodeList nl = XPathAPI.selectNodeList(parent, ROOT+File.separator+OS_IMAGES_TAG+File.separator+"*");
			for(int i=0; i<nl.getLength(); i++){
				// Children without attributes are skipped. A child that has attributes but lacks
				// one of name, link_name, script or description makes getNamedItem return null.
				// The resulting NullPointerException is not caught by the TransformerException
				// handler.
				if(nl.item(i).hasAttributes()) {
					NamedNodeMap nm = nl.item(i).getAttributes();
					OSImage osImage = new OSImage(nm.getNamedItem(NAME_TAG).getNodeValue(),
							nm.getNamedItem(LINK_NAME_TAG).getNodeValue(),
							nm.getNamedItem(SCRIPT_TAG).getNodeValue(),
							nm.getNamedItem(DESCRIPTION_TAG).getNodeValue());
					osImages.add(osImage);
				}
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage());
		}
		return osImages;		
	}
	
	
	/**
	 * Parses the information document and returns a list of FESA versions.
	 * @return List<FESAversions>
	 */
	public static List<FESAversions> getFESAVersions(){
		List<FESAversions> fesaVersions = new ArrayList<FESAversions>();
		File dbFile = getOrCreateInfoFile();
		Document document = getDocument(dbFile);
		if (document == null) {
			return fesaVersions;
		}
		Element parent = document.getDocumentElement();
		try {
			// Each FESA version must carry name, link_name, scriptPro, scriptDev, state_pro,
			// state_dev and description attributes.
			NodeList nl = XPathAPI.selectNodeList(parent, ROOT+File.separator+FESA_VERSIONS_TAG+File.separator+"*");
			for(int i=0; i<nl.getLength(); i++){
				if(nl.item(i).hasAttributes()) {
					NamedNodeMap nm = nl.item(i).getAttributes();
					if(nm != null && nm.getLength() > 0) {
						FESAversions fv = new FESAversions(nm.getNamedItem(NAME_TAG).getNodeValue(),
							nm.getNamedItem(LINK_NAME_TAG).getNodeValue(),
							nm.getNamedItem(SCRIPT_PRO_TAG).getNodeValue(),
							nm.getNamedItem(SCRIPT_DEV_TAG).getNodeValue(),
							nm.getNamedItem(STATE_PRO_TAG).getNodeValue(),
							nm.getNamedItem(STATE_DEV_TAG).getNodeValue(),
							nm.getNamedItem(DESCRIPTION_TAG).getNodeValue());
						fesaVersions.add(fv);
					}
				}
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage());
		}
		return fesaVersions;
	}
	
	/**
	 * Parses the information document and returns a list of Timing-versions.
	 * @return List<TimingVersions>
	 */
	public static List<TimingVersions> getTimingVersions(){
		List<TimingVersions> timingVersions = new ArrayList<TimingVersions>();
		File dbFile = getOrCreateInfoFile();
		Document document = getDocument(dbFile);
		if (document == null) {
			return timingVersions;
		}
		Element parent = document.getDocumentElement();
		try {
			NodeList nl = XPathAPI.selectNodeList(parent, 
				ROOT+File.separator+TIMING_VERSIONS_TAG+File.separator+SAFTLIB_TAG+File.separator+"*");
			for(int i=0; i<nl.getLength(); i++){
				if(nl.item(i).hasAttributes()) {
					NamedNodeMap nm = nl.item(i).getAttributes();
					TimingVersions tv = new TimingVersions(nm.getNamedItem(NAME_TAG).getNodeValue(),
						nm.getNamedItem(LINK_NAME_TAG).getNodeValue(),
						nm.getNamedItem(SCRIPT_TAG).getNodeValue(),
						nm.getNamedItem(DESCRIPTION_TAG).getNodeValue());		
					timingVersions.add(tv);
				}
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage());
		}
		return timingVersions;

	}
	
	/**
	 * Parses the information document and returns a list of items for tag=misc.
	 * @return List<Misc>
	 */
	public static List<Misc> getMiscItems(){		
		List<Misc> miscItems = new ArrayList<Misc>();
		File dbFile = getOrCreateInfoFile();
		Document document = getDocument(dbFile);
		if (document == null) {
			return miscItems;
		}
		Element parent = document.getDocumentElement();
		try {
			NodeList nl = XPathAPI.selectNodeList(parent, 
				ROOT+File.separator+MISC_TAG+File.separator+"*");
			for(int i=0; i<nl.getLength(); i++){
				if(nl.item(i).hasAttributes()) {
					NamedNodeMap nm = nl.item(i).getAttributes();
					// No description attribute is read here. The second argument is fixed to
					// false, link_name is passed as both the third and the fifth argument, and
					// script fills the fourth.
					Misc mi = new Misc(nm.getNamedItem(NAME_TAG).getNodeValue(),
	              false,
	              nm.getNamedItem(LINK_NAME_TAG).getNodeValue(),
	              nm.getNamedItem(SCRIPT_TAG).getNodeValue(),
	              nm.getNamedItem(LINK_NAME_TAG).getNodeValue());		
					miscItems.add(mi);
				}
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage());
		}
		return miscItems;

	}

}
