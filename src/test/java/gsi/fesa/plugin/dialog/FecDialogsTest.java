/*
 * Tests the FEC configuration and FEC selection dialogs by opening them without blocking on a
 * shared shell, finding their widgets by a walk of the widget tree and firing Selection events on
 * them. The configuration test prepares files through FixedPaths and
 * DeploymentSystemTest.baseFile, builds a FEC with preset values and reads back the
 * FECconfigResult after OK or Cancel. The selection test writes three FEC folders of instance
 * documents, of which only one validates, and checks the table's validity column and the FECs the
 * dialog returns. tearDown disposes the shell, and with it any dialog left open, and tidies the
 * prepared paths.
 */
package gsi.fesa.plugin.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.deploymentSystem.DeploymentSystemTest;
import cern.fesa.control.deploymentSystem.FixedPaths;
import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.entity.FesaEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Test;

public class FecDialogsTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own paths and
     * shell, both released in tearDown.
     */
    private final FixedPaths fixedPaths = new FixedPaths();
    /**
     * Display.getDefault creates the display on this thread if none exists yet.
     */
    private final Shell shell = new Shell(Display.getDefault());

    @After
    public void tearDown() throws Exception {
        shell.dispose();
        fixedPaths.tidy();
    }

    /** The controls of a type in the dialog, in creation order. */
    private static <T extends Control> List<T> controls(Control control, Class<T> type, List<T> found) {
        // Pre-order walk, so index 0 of the result is the first matching control created.
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                controls(child, type, found);
            }
        }
        return found;
    }

    /**
     * The first button whose text matches exactly, mnemonic ampersands included; fails the test if
     * there is none.
     */
    private static Button button(Dialog dialog, String text) {
        for (Button button : controls(dialog.getShell(), Button.class, new ArrayList<>())) {
            if (button.getText().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void click(Button button) {
        // notifyListeners does not change a selection, so check and radio buttons are toggled
        // first, as a real click would; push buttons are only notified.
        if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
            button.setSelection(!button.getSelection());
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Builds a FEC with preset values and returns its dialog still open, since
     * setBlockOnOpen(false) lets open() return at once.
     */
    private FecConfigurationDialog configurationDialog(String name) {
        FEC fec = new FEC(name);
        // Only the last path segment, img-b, is expected to appear in the image combo.
        fec.setOs("boot/img-b");
        fec.setFesaVersion("7.1.0");
        // The timing combo is expected to show saft-3.0, the folder holding the script.
        fec.setTiming("/common/usr/fesa/scripts/saft-3.0/timing.sh");
        fec.setState("dev");
        fec.setUserComfort("true");
        FecConfigurationDialog dialog = new FecConfigurationDialog(shell, name, fec);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    @Test
    public void configurationDialogPreselectsAndReturnsTheChoices() throws Exception {
        DeploymentSystemTest.baseFile(fixedPaths);
        FecConfigurationDialog dialog = configurationDialog("fec01");
        // at its initial size the dialog shows all its controls
        for (Control control : controls(dialog.getShell(), Control.class, new ArrayList<>())) {
            if (control.getParent() != null) {
                Rectangle bounds = control.getBounds();
                // A control lies wholly inside its parent's client area only when the intersection
                // equals its own bounds; the control's toString names any clipped one in the
                // failure message.
                assertEquals(control.toString(), bounds, control.getParent().getClientArea().intersection(bounds));
            }
        }
        List<Combo> combos = controls(dialog.getShell(), Combo.class, new ArrayList<>());
        assertEquals("img-b", combos.get(0).getText());
        assertEquals("7.1.0", combos.get(1).getText());
        assertEquals("saft-3.0", combos.get(2).getText());
        assertTrue(button(dialog, "DEV").getSelection());
        // The first version entry is expected to be 7.0.0, as the result below shows.
        combos.get(1).select(0);
        click(button(dialog, "PRO"));
        // A programmatic setSelection on a radio does not clear the other radios of its group, so
        // DEV is cleared by hand.
        button(dialog, "DEV").setSelection(false);
        // The FEC was preset with user comfort true, so this toggle is expected to give a false
        // misc value.
        click(button(dialog, "User Comfort (nice shortcuts)"));
        click(button(dialog, "OK"));
        FECconfigResult result = dialog.getFecConfigResult();
        assertEquals("img-b", result.getOsImage().getName());
        assertEquals("7.0.0", result.getFesaVersion().getFESAversion());
        assertEquals("production", result.getState());
        assertFalse(result.getMisc().isValue());

        // For this FEC the image combo is expected to show img-a and be disabled, despite the
        // img-b preset.
        dialog = configurationDialog("asl740");
        Combo image = controls(dialog.getShell(), Combo.class, new ArrayList<>()).get(0);
        assertEquals("img-a", image.getText());
        assertFalse(image.isEnabled());
        click(button(dialog, "Cancel"));
        // Cancel is expected to leave no result.
        assertNull(dialog.getFecConfigResult());
    }

    @Test
    public void selectionDialogListsFecsWithTheirValidity() throws Exception {
        File du = Files.createTempDirectory("MyClass_DU").toFile();
        File schema = new File(du, "instance.xsd");
        // The schema accepts any content under instantiation-unit, because processContents skip
        // stops validation of the children, so instances that point at it validate.
        Files.write(schema.toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='instantiation-unit'>"
                + "<xs:complexType><xs:sequence><xs:any processContents='skip' maxOccurs='unbounded'/></xs:sequence>"
                + "</xs:complexType></xs:element></xs:schema>").getBytes());
        List<File> fecs = new ArrayList<>();
        for (String name : new String[] { "fec01", "fec02", "fec03" }) {
            FesaDocument instance = TestDocuments.copy("MyClass_DU.instance", new File(du, "src/test/" + name), "MyClass_DU.instance");
            // fec02 keeps the schema reference of the copied resource and is expected to be
            // invalid.
            if (!name.equals("fec02")) {
                FesaEntity entity = instance.read();
                entity.setSchema(schema);
                instance.write(entity);
            }
            // The FEC is the folder holding its instance document.
            fecs.add(instance.getParentFile());
        }
        // a FEC is valid only when all its instances are
        TestDocuments.copy("MyClass_DU.instance", fecs.get(2), "Other.instance");
        FecSelectionDialog dialog = new FecSelectionDialog(shell, fecs, "MyClass_DU");
        dialog.setBlockOnOpen(false);
        dialog.open();
        Table table = controls(dialog.getShell(), Table.class, new ArrayList<>()).get(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getItemCount(); i++) {
            // Each row renders as name=validity from columns 0 and 1; the rows are sorted because
            // the table order is not asserted.
            rows.add(table.getItem(i).getText(0) + "=" + table.getItem(i).getText(1));
        }
        rows.sort(null);
        assertEquals(Arrays.asList("fec01=true", "fec02=false", "fec03=false"), rows);

        click(button(dialog, "Select all valid FECs"));
        // Selecting all valid FECs is expected to disable the table for manual choice.
        assertFalse(table.isEnabled());
        // Toggles the update check box on, which isUpdateBinaryAndConfigFiles reports after OK.
        click(button(dialog, "Update binary and configuration files"));
        click(button(dialog, "OK"));
        List<String> selected = new ArrayList<>(dialog.getSelectedFECs());
        selected.sort(null);
        assertEquals(Arrays.asList("fec01"), selected);
        assertTrue(dialog.isUpdateBinaryAndConfigFiles());

        // one invalid FEC selected alone is filtered too
        dialog = new FecSelectionDialog(shell, fecs.subList(1, 2), "MyClass_DU");
        dialog.setBlockOnOpen(false);
        dialog.open();
        controls(dialog.getShell(), Table.class, new ArrayList<>()).get(0).select(0);
        click(button(dialog, "OK"));
        assertTrue(dialog.getSelectedFECs().isEmpty());
    }
}
