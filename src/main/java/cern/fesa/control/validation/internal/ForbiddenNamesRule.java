package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Reports reserved action, property and event source names in a DesignClass; any other entity
 * yields no errors, and this rule has nothing to fix.
 */
public class ForbiddenNamesRule implements ValidationRule {

    /** The LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(ForbiddenNamesRule.class);

    /** The Constant ON_DEMAND_EVENT_SOURCE_NAME_RESERVED. */
    public static final String ON_DEMAND_EVENT_SOURCE_NAME_RESERVED = "OnDemandEventSource";

    /*
     * (non-Javadoc)
     * @see cern.fesa.control.validation.internal.ValidationRule#execute(cern.fesa.model.entity.FesaEntity)
     */
    @Override
    public List<FesaDocumentError> execute(FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();

        try {
            // applies only at Design class level
            if (entity instanceof DesignClass) {
                DesignClass design = (DesignClass) entity;

                // checks the usage of the Status property and the GetStatus action
                checkStatusProperty(design, errors);

                // checking actions and properties
                String[] forbiddenActionNames = { "GetAlarmProperty" , "GetGlobalAlarmProperty" , "GetAlarmDetailsProperty"};
                String[] forbiddenPropertyNames = { "Alarm" , "GlobalAlarm" , "AlarmDetails"};

                Set<String> actionNames = design.getActionNames();
                Set<String> propertyNames = design.getUserPropertyNames();

                for (String name : forbiddenActionNames) {
                    if (actionNames.contains(name)) {
                        // The reserved names are matched exactly, with case taken into account.
                        errors.add(generateError("action", design.getActionByName(name), name));
                    }
                }

                for (String name : forbiddenPropertyNames) {
                    if (propertyNames.contains(name)) {
                        errors.add(generateError("property", design.getPropertyByName(name), name));
                    }
                }

                // checking OnDemandEventSource (reserved by FESA)

                List<Element> eventSources = design.getEventSourceElements();

                for (Element eventSource : eventSources) {
                    // Only on-demand event sources named OnDemandEventSource are reported; other
                    // kinds of event source may use that name.
                    if (eventSource.getNodeName().equals("on-demand-event-source")) {
                        if (eventSource.getAttribute("name")
                                .equals(ON_DEMAND_EVENT_SOURCE_NAME_RESERVED)) {
                            errors.add(generateError("on-demand-event-source",
                                    design.getEventSourceByName(ON_DEMAND_EVENT_SOURCE_NAME_RESERVED),
                                    ON_DEMAND_EVENT_SOURCE_NAME_RESERVED));
                        }
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("Could not execute forbidden names rule: " + e.getMessage());
        }

        return errors;

    }

    /*
     * (non-Javadoc)
     * @see cern.fesa.control.validation.internal.ValidationRule#fix(cern.fesa.model.entity.FesaEntity)
     */
    @Override
    public boolean fix(FesaEntity entity) {
        // Nothing to fix
        return false;
    }

    /**
     * Checks if the property "Status" is allowed for the design.
     *
     * @param design the design
     * @param errors the errors
     * @throws FesaException the fesa exception
     */
    private void checkStatusProperty(DesignClass design, List<FesaDocumentError> errors)
            throws FesaException {
        // allowed properties are:
        //  - if no property is defined by the user, the status property is fine
        //  - GSI-Status-Property (it's a special predefined property in FESA)
        // If "Status" is the name of a custom property, it may be used as long
        // as GetStatus is not used as the name of an action.

        // general strategy: first, search for Status property and determine if it is the GSI
        // status property or not. It will be used later to validate usage of "Status" and
        // "GetStatus".

        boolean hasStatusProperty = false;

        // Only the first property named Status is examined, because the loop stops there.
        List<Element> properties = design.getPropertyElements();
        for (Element property : properties) {
            if (property.getAttribute("name").equals("Status")) {
                // A GSI-Status-Property named Status is allowed, but it makes a GetStatus action
                // an error and not a warning.
                if (property.getNodeName().equals("GSI-Status-Property")) {
                    // the property Status is the GSI status property. Only GetStatus
                    // is discouraged;
                    hasStatusProperty = true;
                } else {
                    // the name Status is also discouraged
                    String message = "The use of \"Status\" as a property name is discouraged.\n";
                    message += "FESA provides a GSI-Status-Property which uses this name.\n";
                    message += "The \"Status\" cannot be used if the design contains another property named Status.";

                    errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
                            XmlUtils.xPathFromNode(property)));
                }

                // no need to continue the search
                break;
            }
        }

        // check usage of GetStatus
        if (design.getActionNames().contains("GetStatus")) {
            String actionXpath = XmlUtils.xPathFromNode(design.getActionByName("GetStatus"));

            // With the GSI status property present, GetStatus is an error; without it, the action
            // only earns a warning.
            if (hasStatusProperty) {
                // GetStatus becomes illegal since GSI-Status-Property is provided by FESA
                String message = "\"GetStatus\" is a reserved action name, used by" +
                        " GSI-Status-Property.\n";
                message += "Please choose a different action name.";

                errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, actionXpath));
            } else {
                // only a warning is raised
                String message = "The use of \"GetStatus\" as an action name is discouraged.\n";
                message += "It is used by FESA for the GSI-Status-Property.\n";
                message += "The status-property cannot be used if the design contains an action named GetStatus.";

                errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, actionXpath));
            }
        }
    }

    /**
     * Generate error.
     *
     * @param nodeKind the node kind
     * @param element the element
     * @param name the name
     * @return the fesa document error
     */
    private FesaDocumentError generateError(String nodeKind, Element element, String name) {
        String message = "\"" + name + "\" is a reserved " + nodeKind + " name.\n";
        message += "Please rename this " + nodeKind + ".";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
                XmlUtils.xPathFromNode(element));
    }
}
