package cern.fesa.control.finder;

import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.exception.FesaException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Utility class to easily locate scheduling units within a deploy unit.
 */
public class SchedulingUnitFinder {

    /**
     * Returns the 'include' element referencing a scheduling unit with the specified qualified name.
     *
     * @param du
     *         DeployUnit
     * @param qualifiedSuName
     *         e.g. examples.FesaElementFactory::TestScheduler
     * @return The element, or null if it cannot be found.
     */
    public Element getIncludedSchedulingUnitElement(DeployUnit du, String qualifiedSuName) throws FesaException {
        // Linear scan over the included elements; the first element whose name attribute matches
        // exactly wins, so duplicates after it are ignored.
        List<Element> includedSus = du.getIncludedSchedulingUnitElements();
        for (Element su : includedSus) {
            // getAttribute returns an empty string, never null, for a missing attribute, so this
            // comparison cannot throw on elements without a name.
            if (su.getAttribute("name").equals(qualifiedSuName)) {
                return su;
            }
        }
        return null;
    }

    /**
     * Returns the 'include' element for the specified scheduling unit.
     *
     * @param du
     *         DeployUnit
     * @param className
     *         e.g. examples.FesaElementFactory
     * @param suName
     *         e.g. TestScheduler
     * @return The element, or null if it cannot be found.
     */
    public Element getIncludedSchedulingUnitElement(DeployUnit du, String className, String suName) throws FesaException {
        // Joins with "::", e.g. "examples.FesaElementFactory" and "TestScheduler" give
        // "examples.FesaElementFactory::TestScheduler".
        return getIncludedSchedulingUnitElement(du, className + "::" + suName);
    }

    /**
     * Returns in a list all the 'include' elements for the scheduling unit used in all 'scheduling-unit' scheduling for a
     * concurrency layer of the specified name.
     *
     * @param du
     *         DeployUnit
     * @param concurrencyLayerName
     *         e.g. FESA2
     * @return The list of elements.
     * @throws FesaException
     *         if no concurrency layer with the specified name exists.
     */
    public List<Element> getIncludedSchedulingUnitElements(DeployUnit du, String concurrencyLayerName) throws FesaException {
        Element layer = du.getConcurrencyLayerByName(concurrencyLayerName);
        // An unknown layer name is an error here, unlike a missing scheduling unit, which yields
        // null.
        if (layer == null) {
            throw new FesaException("No concurrency layer named " + concurrencyLayerName + " was found.");
        }

        List<Element> suRefs = du.getElements(layer, "scheduling-unit");

        List<Element> sus = new ArrayList<>();

        for (Element suRef : suRefs) {
            String suRefName = suRef.getAttribute("scheduling-unit-name-ref");
            // Unresolved references add null, so the list stays the same length and order as the
            // references but may contain null entries.
            sus.add(getIncludedSchedulingUnitElement(du, suRefName));
        }

        return sus;
    }
}
