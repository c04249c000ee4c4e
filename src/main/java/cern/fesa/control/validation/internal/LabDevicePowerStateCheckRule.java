/*
 * Warns when a design class whose header state is anything but "operational" has a
 * DEVICE_POWER_STATE custom type without exactly six element children. execute walks the design's
 * custom type elements and counts the element children of each one with that name. For each
 * mismatch it adds a WARNING that carries the element's XPath. Any exception is logged and the
 * warnings gathered so far are returned, and fix never alters the entity.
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
 * Checks whether custom type DEVICE_POWER_STATE contains exactly six items before switching from rnd to operational
 */
public class LabDevicePowerStateCheckRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabDevicePowerStateCheckRule.class);

    /**
     * {@inheritDoc}
     */
    public List<FesaDocumentError> execute(FesaEntity entity) {

        // The same list is returned on every path, so an entity that is not a DesignClass gets an
        // empty list.
        List<FesaDocumentError> warnings = new LinkedList<FesaDocumentError>();
        try {
            if (!(entity instanceof DesignClass)) {
                return warnings;
            }

            DesignClass design = (DesignClass) entity;
            // A null state would make the equals below throw, which the catch turns into an empty
            // result.
            String state = design.getHeader().getState();

            if (!state.equals("operational")) {
                List<Element> customTypeElements = design.getCustomTypeElements();
                for (Element customTypeElement : customTypeElements) {
                    String customTypeElementName = customTypeElement.getAttribute("name");

                    // The hasChildNodes guard means an empty DEVICE_POWER_STATE, with a count of
                    // zero, never warns.
                    if (customTypeElementName.equals("DEVICE_POWER_STATE") && customTypeElement.hasChildNodes()) {
                        NodeList nodeList = customTypeElement.getChildNodes();

                        int nofItems = 0;
                        // getChildNodes also returns text and comment nodes; with indentation,
                        // five items give eleven nodes but a count of five.
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node node = nodeList.item(i);
                            if (node instanceof Element) {
                                nofItems++;
                            }
                        }
                        // Both fewer and more items trigger it, for example five or seven.
                        if (nofItems != 6) {
                            String message = "When the class design of " + design.getName()
                                    + " is switched to the state operational the DEVICE_POWER_STATE"
                                    + " may not have more than six items.";
                            // Line and column are -1, so the XPath alone locates the element.
                            warnings.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
                                    XmlUtils.xPathFromNode(customTypeElement)));
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Only the message is logged, and warnings added before the failure are still
            // returned.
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
