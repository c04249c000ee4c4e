/*
 * For a DesignClass entity, reports an error for each name shared by two of three categories:
 * actions, custom types and custom event sources. execute pairs each category with every later
 * one, checkUnicity collects the names found in both sets, and a set of already reported names,
 * shared by all pairs, makes each clashing name produce a single error. fix changes nothing, and
 * any other entity yields an empty list.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class GloballyUniqueNamesRule implements ValidationRule {

	/** The LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(GloballyUniqueNamesRule.class);

	/**
	 * Names container class used internally to process names mapping.
	 */
	private static class NamesContainer {

		/**
		 * Label placed in the error message; elements and values describe the same category, one
		 * as DOM nodes and one as names.
		 */
		private final String type;
		private final List<Element> elements;
		private final Set<String> values;

		public NamesContainer(String type, List<Element> elements, Set<String> values) {
			this.type = type;
			this.elements = elements;
			this.values = values;
		}

		public String getType() {
			return type;
		}

		public List<Element> getElements() {
			return elements;
		}

		public Set<String> getValues() {
			return values;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cern.fesa.control.validation.internal.ValidationRule#execute(cern.fesa.model.entity.FesaEntity)
	 */
	@Override
	public List<FesaDocumentError> execute(FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<>();

		// Lives for one execute call and is filled by checkUnicity across every pair, so a name
		// clashing in several pairs is reported once.
		Set<String> checkedNames = new HashSet<>();

		try {
			// applies only at Design class level
			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;

				Set<String> actionNames = design.getActionNames();
				List<Element> actions = design.getActionElements();

				Set<String> customTypeNames = design.getCustomTypeNames();
				List<Element> customTypes = design.getCustomTypeElements();

				Set<String> customEventSourcesNames = design.getCustomEventSourceNames();
				List<Element> customEventSources = design.getCustomEventSourceElements();

				// storing names mapping
				NamesContainer[] names = { new NamesContainer("action", actions, actionNames),
						new NamesContainer("custom type", customTypes, customTypeNames),
						new NamesContainer("custom event source", customEventSources, customEventSourcesNames) };

				// checking that no two names are equal
				for (int i = 0; i < names.length; i++) {
					NamesContainer names1 = names[i];

					// j counts down, so pairs come as action/custom event source, action/custom
					// type, then custom type/custom event source; a name used by all three is
					// reported only for the first pair.
					for (int j = names.length - 1; j > i; j--) {
						NamesContainer names2 = names[j];
						List<String> clashing = checkUnicity(names1.getValues(), names2.getValues(), checkedNames);

						for (String name : clashing) {
							String message = "The name \"" + name + "\" is used in a " + names1.getType() + " and a "
									+ names2.getType() + ". ";
							message += "It should be unique.";

							// The culprit is searched in the first category's elements, so for an
							// action/custom type clash the error points at the action.
							Element culprit = XmlUtils.findElementWithAttribute(names1.getElements(), "name", name);

							errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
									XmlUtils.xPathFromNode(culprit)));
						}
					}
				}
			}

		} catch (Exception e) {
			// Errors collected before the exception are still returned.
			LOGGER.error("Could not execute global names rule: " + e.getMessage());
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
	 * Collects the names present in both sets that have not been reported yet.
	 * 
	 * @param set1
	 *            the set1
	 * @param set2
	 *            the set2
	 * @param alreadyCheckedNames
	 *            the already checked names
	 * @return the list
	 */
	private List<String> checkUnicity(Set<String> set1, Set<String> set2, Set<String> alreadyCheckedNames) {
		List<String> clashingNames = new ArrayList<>();

		for (String name : set1) {
			// A name is marked as reported when first found, so a later pair sharing it adds
			// nothing.
			if (set2.contains(name) && (!alreadyCheckedNames.contains(name))) {
				alreadyCheckedNames.add(name);
				clashingNames.add(name);
			}
		}

		return clashingNames;
	}
}
