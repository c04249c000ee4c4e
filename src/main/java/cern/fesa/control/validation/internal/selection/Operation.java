package cern.fesa.control.validation.internal.selection;

/**
 * Base type for operations (e.g unary, binary).
 */

public interface Operation {

}
