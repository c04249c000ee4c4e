/*
 * Base for the one-page insertion wizards. A subclass passes a title, fills the page in
 * createFields and does the insertion in performFinish. addPages adds a single page whose
 * createControl builds a two-column grid, calls createFields, and only then sets the title and
 * control. The text and combo helpers each add a label and then a widget, so each call fills
 * exactly one grid row.
 */
package cern.fesa.plugin.wizard;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A wizard of one page of labelled fields, whose finish inserts what the page holds.
 */
public abstract class InsertionWizard extends Wizard {

    private final String title;

    protected InsertionWizard(String title) {
        this.title = title;
        setWindowTitle(title);
    }

    @Override
    public void addPages() {
        addPage(new WizardPage(title) {
            @Override
            public void createControl(Composite parent) {
                Composite fields = new Composite(parent, SWT.NONE);
                // In the two-column grid, each label and its widget make one row. A widget placed
                // without a label needs an empty placeholder first, or every later row shifts.
                fields.setLayout(new GridLayout(2, false));
                // Subclass fields exist only after this call, which happens when the page's
                // control is created; performFinish reads them.
                createFields(fields);
                setTitle(title);
                setControl(fields);
            }
        });
    }

    /**
     * Creates the page's fields in a two-column composite.
     */
    protected abstract void createFields(Composite fields);

    protected static Text text(Composite fields, String label) {
        new Label(fields, SWT.NONE).setText(label);
        Text text = new Text(fields, SWT.BORDER);
        // The text field fills the second column and takes any extra width.
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    protected static Combo combo(Composite fields, String label, String[] items) {
        new Label(fields, SWT.NONE).setText(label);
        Combo combo = new Combo(fields, SWT.READ_ONLY);
        combo.setItems(items);
        // The first item is preselected, so getText returns it unless the user picks another.
        combo.select(0);
        return combo;
    }
}
