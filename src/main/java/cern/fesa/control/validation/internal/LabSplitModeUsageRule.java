/*
 * For a deploy unit, each executable element found by the deploy-unit/executable path that has at
 * least two child elements produces one WARNING. That warning is located at the executable's first
 * child element. Entities that are not deploy units yield an empty list. Only FesaException is
 * caught and logged, so other exceptions reach the caller, and fix never changes anything.
 */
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
                // The catch shows that this lookup can throw FesaException, which ends the scan
                // and keeps the errors found so far.
                List<Element> executableElements = ((DeployUnit) entity).getElements(EXECUTABLE_XPATH);
                for (Element exe : executableElements) {
                    // An executable with no child nodes is skipped before the child-element
                    // lookups.
                    if (exe.hasChildNodes()) {
                        // Only element children count; the whitespace of an indented file does not.
                        if (XmlUtils.getChildElement(exe, 1) != null) {
                            // more than one child element means the deploy unit is in split mode
                            Node node = XmlUtils.getFirstChildElement(exe);
                            // The instanceof test also rejects a null result, so no warning is
                            // built without a node to locate.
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
            // Only the exception message is logged.
            LOGGER.error(e.getMessage());
        }

        return errors;
    }

    public boolean fix(FesaEntity entity) {
        return false;
    }

}
