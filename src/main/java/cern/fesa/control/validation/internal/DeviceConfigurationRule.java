package cern.fesa.control.validation.internal;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.model.xml.XmlUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Validation rule that keeps the timingDomain, accelerator and acceleratorZone of each timing
 * domain element consistent; it applies only to an InstantiationClass and every other entity
 * yields no errors.
 */
public class DeviceConfigurationRule implements ValidationRule {

    /** The LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceConfigurationRule.class);

    /*
     * (non-Javadoc)
     * @see cern.fesa.control.validation.internal.ValidationRule#execute(cern.fesa.model.entity.FesaEntity)
     */
    @Override
    public List<FesaDocumentError> execute(FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();

        executeRule(entity, false, errors);

        return errors;
    }

    /*
     * (non-Javadoc)
     * @see cern.fesa.control.validation.internal.ValidationRule#fix(cern.fesa.model.entity.FesaEntity)
     */
    @Override
    public boolean fix(FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();

        // The errors gathered while fixing are dropped here; callers that want them must call
        // execute afterwards on the fixed entity.
        return executeRule(entity, true, errors);
    }

    /**
     * Execute rule.
     *
     * @param entity
     *            the entity
     * @param fix
     *            fix
     * @param errors
     *            the errors
     * @return true, if successful
     */
    private boolean executeRule(FesaEntity entity, boolean fix, List<FesaDocumentError> errors) {
        // Any exception inside the rule is logged and swallowed, so a failure returns the
        // modifications made so far and whatever errors were already added.
        boolean modified = false;

        try {
            // applies only at Instantiation class level
            if (entity instanceof InstantiationClass) {
                DeviceConfigurationManager devConf = ServiceLocator
                        .getService(DeviceConfigurationManager.class);

                List<Element> timingDomainElems = ((InstantiationClass) entity)
                        .getTimingDomainElements();

                for (Element timingDomainElem : timingDomainElems) {
                    // The accelerator is looked up as a sibling of the timingDomain element, and
                    // the zone as a sibling of the accelerator element.
                    Element acceleratorElem = entity.getSingleElement(timingDomainElem,
                            "../accelerator");

                    Element acceleratorZoneElem = entity.getSingleElement(acceleratorElem,
                            "../acceleratorZone");

                    // A missing element reads as an empty string, so the checks below treat absent
                    // and blank values alike.
                    String timingDomain = extractValue(timingDomainElem);
                    String accelerator = extractValue(acceleratorElem);
                    String acceleratorZone = extractValue(acceleratorZoneElem);

                    if (fix) {
                        // The timing domain is filled first so that the accelerator step below can
                        // use the new value in the same pass.
                        if (timingDomain.isEmpty() && !accelerator.isEmpty()) {
                            String newTimingDomain = devConf.getTimingDomain(accelerator);

                            if (newTimingDomain != null) {
                                timingDomainElem.setAttribute("value", newTimingDomain);
                                modified = true;
                                // Keeping the local copy in step lets the consistency checks below
                                // see the fixed value and not the old empty one.
                                timingDomain = newTimingDomain;
                            }
                        }

                        if (accelerator.isEmpty() && !timingDomain.isEmpty()) {
                            Set<String> accelerators = devConf.getAccelerators(timingDomain);

                            if (!accelerators.isEmpty()) {
                                // When several accelerators match the timing domain, the first one
                                // the set's iterator returns is taken, so the choice depends on
                                // that set's ordering.
                                accelerator = accelerators.iterator().next();
                                acceleratorElem.setAttribute("value", accelerator);
                                modified = true;
                            }
                        }

                        // A zone that is empty or not valid for the accelerator is replaced by the
                        // first known zone; if the accelerator has no zones, or there is no zone
                        // element, the value is left alone.
                        if (!accelerator.isEmpty() && acceleratorZoneElem != null) {
                            Set<String> zones = devConf.getAcceleratorZones(accelerator);
                            if (!zones.isEmpty() && !zones.contains(acceleratorZone)) {
                                acceleratorZone = zones.iterator().next();
                                acceleratorZoneElem.setAttribute("value", acceleratorZone);
                                modified = true;
                            }
                        }
                    }

                    // check that the selected accelerator
                    // is valid for the timingDomain
                    if (!timingDomain.isEmpty() && !accelerator.isEmpty()) {
                        // These checks run in both modes, so after a fix they report only what
                        // could not be repaired.
                        Set<String> accelerators = devConf.getAccelerators(timingDomain);
                        if (!accelerators.contains(accelerator)) {
                            errors.add(buildError("accelerator", accelerator, "timingDomain",
                                    timingDomain, acceleratorElem));
                        }
                    }

                    // check that the acceleratorZone
                    // is valid for the selected accelerator
                    if (!accelerator.isEmpty() && !acceleratorZone.isEmpty()) {
                        Set<String> zones = devConf.getAcceleratorZones(accelerator);
                        if (!zones.contains(acceleratorZone)) {
                            errors.add(buildError("acceleratorZone", acceleratorZone, "accelerator",
                                    accelerator, acceleratorZoneElem));
                        }
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("Could not execute device configuration rule: " + e.getMessage(), e);
        }

        return modified;
    }

    /**
     * Builds an error message for an invalid combination.
     *
     * @param tag
     *            the tag
     * @param value
     *            the value
     * @param predTag
     *            the pred tag
     * @param predValue
     *            the pred value
     * @param confElement
     *            the conf element
     * @return the fesa document error
     */
    private FesaDocumentError buildError(String tag, String value, String predTag,
            String predValue, Element confElement) {
        // Example: tag "accelerator", value "X", predTag "timingDomain", predValue "Y" gives
        // "accelerator 'X' is not a valid value for timingDomain 'Y'".
        String message = tag + " '" + value + "' is not a valid value for " + predTag + " '"
                + predValue + "'";
        // Line and column are -1 because the error is located by the XPath of the element and not
        // by a position in the file.
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
                XmlUtils.xPathFromNode(confElement));
    }

    /**
     * Extract value.
     *
     * @param element
     *            the element
     * @return the string
     */
    private String extractValue(Element element) {
        String value = "";
        if (element != null) {
            value = element.getAttribute("value");
        }

        return value;
    }
}
