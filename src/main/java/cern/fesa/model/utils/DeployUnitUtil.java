/*
 * Copies a design class's name and its major, minor and tiny version numbers into the XML of a
 * deploy-unit document, then writes that XML back to the deploy unit's file. Both methods read the
 * class document, parse the deploy-unit file into a DOM, change the text of elements found by tag
 * name, and overwrite the file. Any exception is logged at error level and swallowed. The inject
 * method overwrites every matching element, while the update method only touches the version
 * elements at the same position as the first class-name element whose text equals the class name.
 */
package cern.fesa.model.utils;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import org.apache.xerces.dom.DeferredElementImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeployUnitUtil {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(DeployUnitUtil.class);
	
	/**
	 * Every class-name element gets this class's name and every version element gets this class's
	 * number, so a deploy unit that lists several classes ends up naming this one class in each
	 * entry. A class document that does not read as a DesignClass raises a ClassCastException,
	 * which is only logged. The file is not written when the error occurs before writeDocument.
	 */
	public static void injectClassInformationIntoDeployUnit(final FesaDocument fesaClass, final FesaDocument deployUnit) {
		
		try {
			
			final FesaEntity entity = fesaClass.read();
			
			final DesignClass cl = (DesignClass) entity;
			
			final String className = cl.getName();
			// Derived name used only in log messages; class "Foo" gives "Foo_DU".
			final String deployUnitName = className +"_DU";
			
			
			final Document docDU = XmlUtils.buildDocument(deployUnit.getAbsoluteFile());
			
			final NodeList classNameNodes = docDU.getElementsByTagName("class-name");
			
			if(classNameNodes != null) {
				for(int i = 0; i < classNameNodes.getLength(); i++) {
					final Node n = classNameNodes.item(i);
					// Only nodes whose implementation is the Xerces deferred element are edited;
					// nodes of any other implementation class are left unchanged.
					if(n instanceof DeferredElementImpl) {
						LOGGER.info("Inject FESA class {} into deploy-unit {}", className, deployUnitName);
						n.setTextContent(className);
					}
				}
			}	
			
			final NodeList majorVersionNodes = docDU.getElementsByTagName("class-major-version");
			final NodeList minorVersionNodes = docDU.getElementsByTagName("class-minor-version");
			final NodeList tinyVersionNodes = docDU.getElementsByTagName("class-tiny-version");
			
			// The class document is read a second time here, just to obtain its version.
			final Version classVersion = fesaClass.read().getVersion();
			
			if(majorVersionNodes != null) {
				for(int i = 0; i < majorVersionNodes.getLength(); i++) {
					final Node n = majorVersionNodes.item(i);
					if(n instanceof DeferredElementImpl) {
						LOGGER.trace("Inject FESA class major version {} into deploy-unit {}", classVersion.major, deployUnitName);
						n.setTextContent(String.valueOf(classVersion.major));
					}
				}
			}
			
			if(minorVersionNodes != null) {
				for(int i = 0; i < minorVersionNodes.getLength(); i++) {
					final Node n = minorVersionNodes.item(i);
					if(n instanceof DeferredElementImpl) {
						LOGGER.trace("Inject FESA class minor version {} into deploy-unit {}", classVersion.minor, deployUnitName);
						n.setTextContent(String.valueOf(classVersion.minor));
					}
				}
			}
			
			if(tinyVersionNodes != null) {
				for(int i = 0; i < tinyVersionNodes.getLength(); i++) {
					final Node n = tinyVersionNodes.item(i);
					if(n instanceof DeferredElementImpl) {
						LOGGER.trace("Inject FESA class tiny version {} into deploy-unit {}", classVersion.tiny, deployUnitName);
						n.setTextContent(String.valueOf(classVersion.tiny));
					}
				}
			}
			
			XmlUtils.writeDocument(deployUnit.getAbsoluteFile(), docDU);
			
			
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}
	
	/**
	 * Returns true only if at least one version element was changed and writing the file did not
	 * throw. It returns false for a null argument or any exception. Elements are paired by
	 * document order: if the matching class-name is the second one (index 1), only the second
	 * class-major-version, class-minor-version and class-tiny-version elements are rewritten.
	 */
	public static boolean updateClassInformationInDeployUnit(final FesaDocument fesaClass, final FesaDocument deployUnit) {
		
		if(fesaClass == null || deployUnit == null) {
			return false;
		}
		
		boolean isOK = false;
		
		try {
			
			final FesaEntity entity = fesaClass.read();
			
			final DesignClass cl = (DesignClass) entity;
			
			final String className = cl.getName();
			final String deployUnitName = className +"_DU";
			
			// Stays -1 when no class-name element matches, so no version element is touched and
			// isOK stays false, yet the document is still written back to the file.
			int indexClassFound = -1;
			
			final Document docDU = XmlUtils.buildDocument(deployUnit.getAbsoluteFile());
			
			final NodeList classNameNodes = docDU.getElementsByTagName("class-name");
			
			if(classNameNodes != null) {
				for(int i = 0; i < classNameNodes.getLength(); i++) {
					final Node n = classNameNodes.item(i);
					// The match is exact and case-sensitive, and the break keeps the first match
					// when several elements carry the same name.
					if(n instanceof DeferredElementImpl && n.getTextContent().equals(className)) {
						indexClassFound = i;
						LOGGER.debug("FESA class {} found at index {}", className, indexClassFound);
						break;
					}
				}
			}	
			
			final NodeList majorVersionNodes = docDU.getElementsByTagName("class-major-version");
			final NodeList minorVersionNodes = docDU.getElementsByTagName("class-minor-version");
			final NodeList tinyVersionNodes = docDU.getElementsByTagName("class-tiny-version");
			
			final Version classVersion = fesaClass.read().getVersion();
			
			if(majorVersionNodes != null) {
				for(int i = 0; i < majorVersionNodes.getLength(); i++) {
					final Node n = majorVersionNodes.item(i);
					if(n instanceof DeferredElementImpl && indexClassFound == i) {
						LOGGER.trace("Inject FESA class major version {} into deploy-unit {}", classVersion.major, deployUnitName);
						n.setTextContent(String.valueOf(classVersion.major));
						isOK = true;
					}
				}
			}
			
			if(minorVersionNodes != null) {
				for(int i = 0; i < minorVersionNodes.getLength(); i++) {
					final Node n = minorVersionNodes.item(i);
					if(n instanceof DeferredElementImpl && indexClassFound == i) {
						LOGGER.trace("Inject FESA class minor version {} into deploy-unit {}", classVersion.minor, deployUnitName);
						n.setTextContent(String.valueOf(classVersion.minor));
						isOK = true;
					}
				}
			}
			
			if(tinyVersionNodes != null) {
				for(int i = 0; i < tinyVersionNodes.getLength(); i++) {
					final Node n = tinyVersionNodes.item(i);
					if(n instanceof DeferredElementImpl && indexClassFound == i) {
						LOGGER.trace("Inject FESA class tiny version {} into deploy-unit {}", classVersion.tiny, deployUnitName);
						n.setTextContent(String.valueOf(classVersion.tiny));
						isOK = true;
					}
				}
			}
			
			XmlUtils.writeDocument(deployUnit.getAbsoluteFile(), docDU);
			
			
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			isOK = false;
		}
		
		return isOK;
	}

}
