/*
 * Adds a named setting or acquisition property to the design being edited. run checks that the
 * model may be edited, then opens a marker for a node action on the manager. It wraps the viewer's
 * input as a DesignClass and opens PropertyInsertionWizard in a dialog that blocks until closed,
 * then closes the marker. When the wizard finishes, it calls back insertProperty on this same
 * action. insertProperty finds or creates the interface and device-interface elements, then the
 * kind element, and puts the new property under it. Any failure while editing the DOM is logged
 * and not rethrown.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.wizard.PropertyInsertionWizard;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Toolbar action that opens a wizard and, through insertProperty, adds a setting or acquisition
 * property to the device interface of the design.
 */
@SuppressWarnings("restriction")
public class PropertyInsertionAction extends BaseToolBarAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyInsertionAction.class);
    /**
     * The same text serves as the action's label and as its undo description.
     */
    private static final String INSERT_PROPERTY = "Insert Property";

    /** The kinds of property the action inserts */
    public static final String[] KINDS = { "setting", "acquisition" };

    public PropertyInsertionAction() {
        super(INSERT_PROPERTY);
        this.setImageDescriptor(UIPreferences.INSERT_PROPERTY);
    }

    @Override
    public String getUndoDescription() {
        return INSERT_PROPERTY;
    }

    @Override
    public void run() {
        super.run();
        // When the edit is refused, nothing happens: no node action is started and no wizard
        // opens.
        if (this.validateEdit(this.manager.getModel(), this.manager.getWorkbenchWindowShell())) {
            // beginNodeAction and endNodeAction bracket the whole dialog, so whatever the wizard's
            // finish inserts falls inside one node action.
            this.manager.beginNodeAction(this);
            // This cast requires the viewer's input to be an IDOMDocument.
            DesignClass design = new DesignClass((IDOMDocument) this.viewer.getInput());
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            // Passing this action lets the wizard's performFinish reach insertProperty with the
            // design built just above.
            new WizardDialog(shell, new PropertyInsertionWizard(this, design)).open();
            this.manager.endNodeAction(this);
        }
    }

    /**
     * Inserts a property, e.g. interface/device-interface/setting/setting-property[@name].
     *
     * @param kind setting or acquisition
     */
    public void insertProperty(DesignClass design, String name, String kind) {
        try {
            Element root = design.getXmlDocument().getDocumentElement();
            Element deviceInterface = getOrCreateChildElement(getOrCreateChildElement(root, "interface"), "device-interface");
            // The kind string is used both as the element name and as the prefix of the property
            // element, so "acquisition" gives acquisition/acquisition-property.
            Element property = createCompleteElement(getOrCreateChildElement(deviceInterface, kind), kind + "-property");
            property.setAttribute("name", name);
        } catch (Exception e) {
            // Only the message is logged; the wizard's finish still returns true and the dialog
            // closes as if it had succeeded.
            LOGGER.error("Could not insert property: {}", e.getMessage());
        }
    }
}
