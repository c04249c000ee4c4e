package cern.fesa.control.validation.internal.selection;

/**
 * A binary operation (e.g and, or).
 */
public class BinaryOperation implements Operation {

    /**
     * The operation type.
     */
    private final BinaryOperation.Type type;

    /**
     * The first operand.
     */
    private final Operand operand1;

    /**
     * The second operand.
     */
    private final Operand operand2;

    /**
     * The operation type.
     */
    public enum Type {
        /**
         * And.
         */
        AND,
        /**
         * Or.
         */
        OR;
    }

    /**
     * Create the operation.
     * @param type The operation type.
     * @param operand1 The first operand.
     * @param operand2 The second operand.
     */
    public BinaryOperation(final BinaryOperation.Type type, final Operand operand1, final Operand operand2) {
        this.type = type;
        this.operand1 = operand1;
        this.operand2 = operand2;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof BinaryOperation) {
            BinaryOperation other = (BinaryOperation) obj;
            // Operands are compared by position, so AND(a, b) does not equal AND(b, a). All three
            // fields must be non-null or this throws.
            return this.type.equals(other.type)
                    && this.operand1.equals(other.operand1)
                    && this.operand2.equals(other.operand2);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // XOR of the three parts keeps the hash consistent with equals. Swapping the operands
        // gives the same hash even though such operations are not equal.
        return this.type.hashCode()
                ^ this.operand1.hashCode()
                ^ this.operand2.hashCode();
    }
}
