package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;

import java.util.List;

/**
 * A rule checked by the {@link JavaValidator} on a FESA entity.
 */
public interface ValidationRule {

    /**
     * Checks the entity.
     * @return the errors found, empty when none
     */
    List<FesaDocumentError> execute(FesaEntity entity);

    /**
     * Fixes what the rule can fix in the entity.
     * @return true when the entity was modified
     */
    boolean fix(FesaEntity entity);
}
