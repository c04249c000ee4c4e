package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Applies a set of validation rules to a FESA entity.
 */
public class JavaValidator {

    /** The Rules. */
    private Set<ValidationRule> rules = Collections.emptySet();

    /**
     * Sets the rules.
     * 
     * @param rules
     *            the rules
     */
    public void setRules(Set<ValidationRule> rules) {
        // Defaults to the empty set, so validate does nothing until rules are set.
        this.rules = rules;
    }

    /**
     * Validate.
     * 
     * @param entity
     *            the entity
     * @param attemptToFix
     *            the attempt to fix
     * @param errors
     *            the errors
     * @return true, if successful
     */
    public boolean validate(FesaEntity entity, boolean attemptToFix, List<FesaDocumentError> errors) {
        boolean modified = false;

        for (ValidationRule rule : rules) {
            if (attemptToFix) {
                // Each rule fixes the entity before it is checked, so the errors reflect the state
                // after that rule's fix; rules run in the set's iteration order.
                modified |= rule.fix(entity);
            }
            errors.addAll(rule.execute(entity));
        }

        return modified;
    }
}
