package cern.fesa.control.validation.internal.selection;

/**
 * Field selection operand.
 */
public class FieldSelectionOperand implements Operand {

    /**
     * The field type.
     */
    private final FieldType fieldType;

    /**
     * The field name.
     */
    private final String fieldName;

    /**
     * The selection type.
     */
    private final SelectionType selectionType;

    /**
     * The selection value.
     */
    private final String selectionValue;

    /**
     * Field type.
     */
    public enum FieldType {
        /**
         * Field from normal space.
         */
        NORMAL,

        /**
         * Field from base space.
         */
        BASE,

        /**
         * Field from hardware space.
         */
        HW
    }

    /**
     * The selection type.
     */
    public enum SelectionType {
        /**
         * Selection without an explicitly given value.
         */
        IMPLICIT,

        /**
         * Selection with an explicitly given value.
         */
        EXPLICIT
    }

    /**
     * Create a field selection based on an explicitly defined value.
     * @param fieldType The field type.
     * @param fieldName The name.
     * @param selectionValue The explicit field value.
     */
    public FieldSelectionOperand(
            final FieldType fieldType,
            final String fieldName,
            final String selectionValue) {
        this.fieldType = fieldType;
        this.fieldName = fieldName;
        // Explicit selections always carry the given value, which may itself be null.
        this.selectionType = SelectionType.EXPLICIT;
        this.selectionValue = selectionValue;
    }

    /**
     * Create a field selection based on an implicitly defined value.
     * @param fieldType The field type.
     * @param fieldName The name.
     */
    public FieldSelectionOperand(
            final FieldType fieldType,
            final String fieldName) {
        this.fieldType = fieldType;
        this.fieldName = fieldName;
        this.selectionType = SelectionType.IMPLICIT;
        // The implicit form stores a non-null value, so equals and hashCode can dereference it
        // without a null check.
        this.selectionValue = "";
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof FieldSelectionOperand) {
            FieldSelectionOperand other = (FieldSelectionOperand) obj;
            // All four fields take part, so an implicit and an explicit selection on the same
            // field are never equal. A null field name or a null explicit value makes this throw.
            return this.fieldType.equals(other.fieldType)
                    && this.fieldName.equals(other.fieldName)
                    && this.selectionType.equals(other.selectionType)
                    && this.selectionValue.equals(other.selectionValue);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal operands always hash alike.
        return this.fieldType.hashCode()
                ^ this.fieldName.hashCode()
                ^ this.selectionType.hashCode()
                ^ this.selectionValue.hashCode();
    }
}
