package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Splitmode usage warning
 */
public class LabSplitModeUsageRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabSplitModeUsageRule.class);

    private static final String EXECUTABLE_XPATH = "deploy-unit/executable";

    public List<FesaDocumentError> execute(FesaEntity entity) {

        List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
        
        try {
            if (entity instanceof DeployUnit) {
                // Only executables matching this relative path are inspected; other entity types
                // return an empty list.
                List<Element> executableElements = ((DeployUnit) entity).getElements(EXECUTABLE_XPATH);
                for (Element exe : executableElements) {
                    if (exe.hasChildNodes()) {
                        NodeList nodes = exe.getChildNodes();
                        // Whitespace text nodes count here too, so a single element child with
                        // surrounding whitespace already exceeds one node.
                        if (nodes.getLength() > 1) {
                            // more than one child node means the deploy unit is in split mode
                            Node node = nodes.item(0);
                            // The warning is added only when the first child is an element; a
                            // leading text node suppresses it.
                            if (node instanceof Element) {
                                String message = "FESA release procedure does not work for FESA software in split mode. Please provide your own.";
                                errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
                                        XmlUtils.xPathFromNode(node)));
                            }
                        }
                    }
                }
            }
        } catch (FesaException e) {
            // Only FesaException is caught; other runtime exceptions propagate to the caller.
            LOGGER.error(e.getMessage());
        }

        return errors;
    }

    public boolean fix(FesaEntity entity) {
        return false;
    }

}
