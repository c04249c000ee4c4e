/*
 * Collects a subset name and a selection of the design's properties for
 * SubsetDefinitionInsertionAction. createFields fills a multi-select list with the name attribute
 * of each property element of the design. performFinish passes the selected names, in a new list,
 * and the subset name to insertProperties.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.toolbar.SubsetDefinitionInsertionAction;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

/**
 * Asks the name of a subset and the properties of the design it holds.
 */
public class SubsetInsertionWizard extends InsertionWizard {

    private final SubsetDefinitionInsertionAction action;
    private final DesignClass design;
    private Text subset;
    private List properties;

    public SubsetInsertionWizard(SubsetDefinitionInsertionAction action, DesignClass design) {
        super("Insert Subset Definition");
        this.action = action;
        this.design = design;
    }

    @Override
    protected void createFields(Composite fields) {
        subset = text(fields, "Subset:");
        new Label(fields, SWT.NONE).setText("Properties:");
        // Multi-selection lets one subset take several properties; the list fills both directions
        // and scrolls vertically.
        properties = new List(fields, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        properties.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // If reading the properties fails, the list keeps only the names added so far and the page
        // still opens.
        try {
            for (Element property : design.getPropertyElements()) {
                properties.add(property.getAttribute(DesignClass.NAME_ATTR));
            }
        } catch (FesaException e) {
            // The error is shown by appending its message to the window title rather than by
            // throwing.
            setWindowTitle(getWindowTitle() + ": " + e.getMessage());
        }
    }

    @Override
    public boolean performFinish() {
        // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList that
        // insertProperties may resize. With nothing selected, an empty list is passed.
        action.insertProperties(design, new ArrayList<>(Arrays.asList(properties.getSelection())), subset.getText());
        return true;
    }
}
