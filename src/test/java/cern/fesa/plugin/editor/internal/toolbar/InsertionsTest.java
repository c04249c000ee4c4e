/*
 * Exercises the toolbar insertion actions on a design document read from the MyClass.design test
 * resource, both by calling each action directly and by driving its wizard. Each test loads a
 * fresh DesignClass through design(), performs insertions and checks the resulting XML by XPath,
 * mostly by comparing the element lists that names() renders. The wizard test opens each
 * WizardDialog without blocking and uses finish() to fill its Text fields, select every entry of
 * its SWT lists and fire Finish, so it needs a Display on the test thread.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.wizard.PropertyInsertionWizard;
import cern.fesa.plugin.wizard.RtInsertionWizard;
import cern.fesa.plugin.wizard.SubsetInsertionWizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class InsertionsTest {

    /**
     * Each call parses the resource anew, so insertions made in one test never show in another
     * test's document.
     */
    private static DesignClass design() throws Exception {
        return new DesignClass(XmlUtils.buildDocument(TestDocuments.read("MyClass.design")));
    }

    private static String names(DesignClass design, String xPath) throws Exception {
        List<String> names = new ArrayList<>();
        for (org.w3c.dom.Element element : design.getElements(xPath)) {
            // Renders each matched element, in document order, as its tag plus ":name" when it has
            // a name attribute; a logical-event named Tick gives "logical-event:Tick", while an
            // on-demand-event-source without a name gives only its tag.
            names.add(element.getNodeName() + (element.hasAttribute("name") ? ":" + element.getAttribute("name") : ""));
        }
        return names.toString();
    }

    @Test
    public void insertRtAddsEventActionUnitAndSources() throws Exception {
        DesignClass design = design();
        RtInsertionAction action = new RtInsertionAction();
        // One insertion per event type; only the on-demand call passes true, and the assertions
        // expect that one alone to produce an abstract-rt-action.
        action.insertRT(design, "Start", "timer", false, "Acquire2", "AcquireUnit2");
        action.insertRT(design, "Ask", "on-demand", true, "Answer", "AnswerUnit");
        action.insertRT(design, "Watch", "on-subscription", false, "Notify", "NotifyUnit");
        action.insertRT(design, "Own", "custom", false, "Handle", "HandleUnit");
        // Tick, Acquire and SetSetting come from the resource, and the new entries are expected
        // after them in call order.
        assertEquals("[logical-event:Tick, logical-event:Start, logical-event:Ask, logical-event:Watch, logical-event:Own]",
                names(design, "/*/events/logical-events/*"));
        assertEquals("[rt-action:Acquire, server-action:SetSetting, rt-action:Acquire2, abstract-rt-action:Answer, rt-action:Notify, "
                + "rt-action:Handle]", names(design, "/*/actions/*"));
        // The expected list holds timer-event-source:Timer four times, so sources with an existing
        // name are expected to be added again rather than merged.
        assertEquals("[timer-event-source:Timer, custom-event-source:Custom, timing-event-source:Timing, timer-event-source:Timer, "
                + "on-demand-event-source, timing-event-source:Timing, timer-event-source:Timer, on-subscription-event-source:OnSubscription, "
                + "timing-event-source:Timing, timer-event-source:Timer, custom-event-source:Custom]", names(design, "/*/events/sources/*"));
        // The scheduling unit is expected to reference both the action and the event by their
        // names.
        assertEquals("on-demand", design.getSingleElement("//logical-event[@name='Ask']").getAttribute("type"));
        assertNotNull(design.getSingleNode("//scheduling-unit[@name='AnswerUnit']/rt-action-ref[@rt-action-name-ref='Answer']"));
        assertNotNull(design.getSingleNode("//scheduling-unit[@name='AnswerUnit']/logical-event-ref[@logical-event-name-ref='Ask']"));
    }

    @Test
    public void insertPropertiesAddsTheSubsetAndItsConfigurationField() throws Exception {
        DesignClass design = design();
        // Arrays.asList gives a fixed-size list; the copy passed in is a resizable ArrayList.
        new SubsetDefinitionInsertionAction().insertProperties(design, new ArrayList<>(Arrays.asList("Setting", "Status")), "Fast");
        assertEquals("[subset:Fast]", names(design, "/*/interface/subset-interfaces/*"));
        assertEquals("[property, property]", names(design, "//subset[@name='Fast']/*"));
        assertEquals("setting", design.getSingleElement("//subset/property[@property-name-ref='Setting']").getAttribute("type"));
        // Setting is expected to list its value item current under items, while Status gets no
        // items element at all.
        assertNotNull(design.getSingleNode("//subset/property[@property-name-ref='Setting']/items/value-item[@value-item-name-ref='current']"));
        assertNull(design.getSingleNode("//subset/property[@property-name-ref='Status']/items"));
        // The subset is also expected to add a configuration field named subset: a char array with
        // a dim1 and a default.
        assertEquals("char", design.getSingleElement("/*/data/device-data/configuration/subset/array").getAttribute("type"));
        assertNotNull(design.getSingleNode("/*/data/device-data/configuration/subset[@name='subset']/array/dim1"));
        assertEquals("[array, default]", names(design, "/*/data/device-data/configuration/subset/*"));

        // The type argument decides the interface group: acquisition places Power under
        // acquisition as an acquisition-property.
        new PropertyInsertionAction().insertProperty(design, "Power", "acquisition");
        assertEquals("[acquisition-property:Power]", names(design, "/*/interface/device-interface/acquisition/*[@name='Power']"));
    }

    /** Opens the wizard, fills its text fields in order and presses Finish. */
    private static void finish(IWizard wizard, String... texts) {
        // The dialog's parent shell; disposing it at the end also disposes the wizard's shell if
        // Finish left it open.
        Shell shell = new Shell(Display.getDefault());
        WizardDialog dialog = new WizardDialog(shell, wizard);
        // Without this, open() would run the event loop until the dialog closes and the test could
        // never reach its controls.
        dialog.setBlockOnOpen(false);
        dialog.open();
        // Controls are collected parent first, in creation order, so the texts fill the Text
        // fields in the order the pages create them.
        List<Control> controls = controls(dialog.getShell(), new ArrayList<>());
        int t = 0;
        for (Control control : controls) {
            // Text fields beyond the given texts keep their content, and texts beyond the number
            // of fields are ignored.
            if (control instanceof Text && t < texts.length) {
                ((Text) control).setText(texts[t++]);
            } else if (control instanceof org.eclipse.swt.widgets.List) {
                ((org.eclipse.swt.widgets.List) control).selectAll();
            }
        }
        for (Control control : controls) {
            // Mnemonic ampersands are stripped so a label such as "&Finish" still matches.
            if (control instanceof Button && ((Button) control).getText().replace("&", "").equals("Finish")) {
                // Calls the Selection listeners directly, as a real click would, without needing
                // OS input events.
                control.notifyListeners(SWT.Selection, new Event());
            }
        }
        shell.dispose();
    }

    /**
     * Pre-order walk: a composite is added before its children, and found is filled and returned.
     */
    private static List<Control> controls(Control control, List<Control> found) {
        found.add(control);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                controls(child, found);
            }
        }
        return found;
    }

    @Test
    public void wizardsPerformTheirInsertion() throws Exception {
        // Makes sure a Display exists on this thread before the wizards are built.
        Display.getDefault();
        DesignClass design = design();
        // The texts fill the event, action and unit names; no type is typed, and the event is
        // expected to get type timing.
        finish(new RtInsertionWizard(new RtInsertionAction(), design), "Go", "Run", "RunUnit");
        assertEquals("timing", design.getSingleElement("//logical-event[@name='Go']").getAttribute("type"));
        assertNotNull(design.getSingleNode("//scheduling-unit[@name='RunUnit']/rt-action-ref[@rt-action-name-ref='Run']"));
        finish(new PropertyInsertionWizard(new PropertyInsertionAction(), design), "Voltage");
        assertNotNull(design.getSingleNode("/*/interface/device-interface/setting/setting-property[@name='Voltage']"));
        // finish selects every entry of the wizard's lists, so the subset is expected to hold
        // three properties.
        finish(new SubsetInsertionWizard(new SubsetDefinitionInsertionAction(), design), "All");
        assertEquals("[property, property, property]", names(design, "//subset[@name='All']/*"));
    }
}
