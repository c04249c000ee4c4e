package cern.fesa.control.validation.internal.selection;

/**
 * A unary boolean operation such as !. Examples
 * <ul>
 *   <li>!defined</li>
 * </ul>.
 */
public class UnaryOperation implements Operation {

    /**
     * The operand.
     */
    private Operand operand;

    /**
     * Create the operation with the operand.
     * @param operand The operand.
     */
    public UnaryOperation(final Operand operand) {
        // The operand is the only state, so equality and hash depend on it alone.
        this.operand = operand;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof UnaryOperation) {
            UnaryOperation other = (UnaryOperation) obj;
            // A null operand makes this throw.
            return this.operand.equals(other.operand);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.operand.hashCode();
    }
}
