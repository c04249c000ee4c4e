package cern.fesa.control.validation.internal.selection;

/**
 * A (boolean logic) operation operand. Note that the result of the operation should return a
 * boolean value (true or false).
 */
public class OperationOperand implements Operand {

    /**
     * The operation for this operand.
     */
    private final BinaryOperation operation;

    /**
     * Create an operand with the operation.
     * @param operation The operation.
     */
    public OperationOperand(
            final BinaryOperation operation) {
        // Only binary operations can be nested as operands; a unary operation cannot be wrapped
        // here.
        this.operation = operation;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof OperationOperand) {
            OperationOperand other = (OperationOperand) obj;
            // Equality and hash delegate entirely to the wrapped operation; a null operation
            // throws here.
            return this.operation.equals(other.operation);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.operation.hashCode();
    }
}
