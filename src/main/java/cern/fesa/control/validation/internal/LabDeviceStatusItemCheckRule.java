/*
 * Warns when a design class whose header state is not "operational" has a DEVICE_STATUS custom
 * type without exactly four element children. The method finds every custom type with that name
 * that has child nodes and counts only the children that are elements. For each one whose count
 * differs from four, it records a WARNING with the element's XPath. Exceptions end the scan and
 * are logged, and fix makes no change.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Checks whether custom type DEVICE_STATUS contains exactly four items before switching from rnd to operational
 */
public class LabDeviceStatusItemCheckRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceStatusItemCheckRule.class);

    /**
     * {@inheritDoc}
     */
    public List<FesaDocumentError> execute(FesaEntity entity) {

        // This list is returned in all cases, so an entity that is not a design class yields no
        // warnings.
        List<FesaDocumentError> warnings = new LinkedList<FesaDocumentError>();
        try {
            if (!(entity instanceof DesignClass)) {
                return warnings;
            }

            DesignClass design = (DesignClass) entity;
            // If getState returned null, the equals call would throw, and the catch would return
            // an empty list.
            String state = design.getHeader().getState();

            if (!state.equals("operational")) {
                List<Element> customTypeElements = design.getCustomTypeElements();
                for (Element customTypeElement : customTypeElements) {
                    String customTypeElementName = customTypeElement.getAttribute("name");

                    // A DEVICE_STATUS element with no child nodes is skipped, so a count of zero
                    // never warns.
                    if (customTypeElementName.equals("DEVICE_STATUS") && customTypeElement.hasChildNodes()) {
                        NodeList nodeList = customTypeElement.getChildNodes();

                        int nofItems = 0;
                        // Whitespace and comment nodes are ignored; four items in an indented file
                        // give nine nodes but a count of four.
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node node = nodeList.item(i);
                            if (node instanceof Element) {
                                nofItems++;
                            }
                        }
                        // Three items or five items both warn.
                        if (nofItems != 4) {
                            String message = "When the class design of " + design.getName()
                                    + " is switched to the state operational the DEVICE_STATUS"
                                    + " may not have more than four items.";
                            // No line or column is known (-1), so the XPath identifies the custom
                            // type.
                            warnings.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
                                    XmlUtils.xPathFromNode(customTypeElement)));
                        }
                    }
                }
            }

        } catch (Exception e) {
            // The loop stops at the first failure, but any warnings already added are kept.
            LOGGER.error("Could not apply device status item warning rule: " + e.getMessage());
        }

        return warnings;
    }

    /**
     * {@inheritDoc}
     */
    public boolean fix(FesaEntity entity) {
        return false;
    }
}
