package cern.fesa.control.validation.internal.selection;

/**
 * This interface defines the base type for all operands to be used for
 * implicit/explicit selections.
 */

public interface Operand {

}
