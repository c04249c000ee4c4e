/*
 * Collects a property name and a kind on one page and hands them to PropertyInsertionAction. The
 * kind combo offers the action's own KINDS. performFinish passes the typed name and chosen kind,
 * with the design given to the constructor, to insertProperty and returns true.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Asks the name and kind of the property to insert in a design.
 */
public class PropertyInsertionWizard extends InsertionWizard {

    private final PropertyInsertionAction action;
    private final DesignClass design;
    private Text name;
    private Combo kind;

    public PropertyInsertionWizard(PropertyInsertionAction action, DesignClass design) {
        super("Insert Property");
        this.action = action;
        this.design = design;
    }

    @Override
    protected void createFields(Composite fields) {
        name = text(fields, "Property:");
        // Using the action's KINDS keeps the combo's values equal to the element prefixes that
        // insertProperty builds from them.
        kind = combo(fields, "Kind:", PropertyInsertionAction.KINDS);
    }

    @Override
    public boolean performFinish() {
        // The name is passed unchecked, so an empty field reaches insertProperty as an empty
        // string.
        action.insertProperty(design, name.getText(), kind.getText());
        return true;
    }
}
