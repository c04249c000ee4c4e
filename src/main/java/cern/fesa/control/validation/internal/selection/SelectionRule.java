package cern.fesa.control.validation.internal.selection;

/**
 * This class represents a selection rule for a client command. The class is typically
 * initialized with a user defined selection predicate
 */

public class SelectionRule {

    /**
     * Selection rule operation.
     */
    private final Operation operation;

    /**
     * Create the selection rule with the operation.
     * @param operation The selection rule operation.
     */
    public SelectionRule(final Operation operation) {
        // The rule is only as comparable as its operation: equals and hashCode both delegate to
        // it.
        this.operation = operation;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof SelectionRule) {
            SelectionRule other = (SelectionRule) obj;
            // Two rules are equal when their operation trees are equal, regardless of operation
            // type.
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
