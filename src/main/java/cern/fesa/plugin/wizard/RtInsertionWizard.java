/*
 * Collects a logical event, its type, an RT action with an abstract flag and a scheduling unit,
 * then hands them to RtInsertionAction.insertRT. The event-type combo lists
 * DesignClass.LogicalEventType values by toString in declaration order, with the first
 * preselected. Like the other insertion wizards, finish returns true, so the dialog closes after
 * the call.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.editor.internal.toolbar.RtInsertionAction;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Asks the logical event, the RT action and the scheduling unit to insert in a design.
 */
public class RtInsertionWizard extends InsertionWizard {

    private final RtInsertionAction action;
    private final DesignClass design;
    private Text eventName;
    private Combo eventType;
    private Button abstractAction;
    private Text actionName;
    private Text unitName;

    public RtInsertionWizard(RtInsertionAction action, DesignClass design) {
        super("Insert RT");
        this.action = action;
        this.design = design;
    }

    @Override
    protected void createFields(Composite fields) {
        eventName = text(fields, "Logical event:");
        eventType = combo(fields, "Event type:",
                Arrays.stream(DesignClass.LogicalEventType.values()).map(Object::toString).toArray(String[]::new));
        actionName = text(fields, "RT action:");
        // An empty label takes the first grid column so the checkbox sits in the second column,
        // under the RT action field, and the scheduling-unit row that follows stays aligned.
        new Label(fields, SWT.NONE);
        abstractAction = new Button(fields, SWT.CHECK);
        abstractAction.setText("Abstract RT action");
        unitName = text(fields, "Scheduling unit:");
    }

    @Override
    public boolean performFinish() {
        // The argument order differs from the page order: the abstract flag comes before the
        // action name.
        action.insertRT(design, eventName.getText(), eventType.getText(), abstractAction.getSelection(), actionName.getText(),
                unitName.getText());
        return true;
    }
}
