/*
 * Adds one WARNING for each acquisition-property or setting-property element in a design class
 * whose header state is not "operational". The method reads the design's property elements and
 * filters them by node name. Each warning names the property and carries its XPath. Other entity
 * types give an empty list, exceptions are logged with the partial list returned, and fix does
 * nothing.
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

/**
 * Implements a validation rule, which verifies that no non-GSI properties are defined on switching
 * from rnd to operational
 */
public class LabNonGSIPropertyUsageWarningRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabNonGSIPropertyUsageWarningRule.class);

    /**
     * {@inheritDoc}
     */
    public List<FesaDocumentError> execute(FesaEntity entity) {

        // This list is returned empty for entities that are not designs, and partially filled if
        // an exception interrupts the loop.
        List<FesaDocumentError> warnings = new LinkedList<FesaDocumentError>();

        try {
            if (!(entity instanceof DesignClass)) {
                return warnings;
            }

            DesignClass design = (DesignClass) entity;
            String state = design.getHeader().getState();

            if (!state.equals("operational")) {

                // Property elements of other node names pass through the loop without a warning.
                List<Element> propertyElements = design.getPropertyElements();
                for (Element propertyElement : propertyElements) {

                    // The name is read before filtering because it is only needed in the message;
                    // a missing attribute yields an empty string from the DOM.
                    String propertyName = propertyElement.getAttribute("name");

                    // The node names must match exactly and are case-sensitive.
                    if (propertyElement.getNodeName().equals("acquisition-property")
                            || propertyElement.getNodeName().equals("setting-property")) {

                        String message = "When the class design of " + design.getName()
                                + " is switched to the state operational non GSI-properties such as " + propertyName
                                + " are not allowed anymore.";

                        // The position is unknown (-1), so the XPath points at the property
                        // element.
                        warnings.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
                                XmlUtils.xPathFromNode(propertyElement)));
                    }

                }
            }

        } catch (Exception e) {
            LOGGER.error("Could not apply non-GSI property warning rule: " + e.getMessage());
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
