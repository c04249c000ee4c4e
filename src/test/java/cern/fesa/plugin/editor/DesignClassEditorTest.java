/*
 * Tests the design class editor without a running workbench. A stub input wraps a document file,
 * and the editor builds its controls on a bare shell. The type of a field's scalar is changed
 * while that attribute is selected in the tree viewer. After pending SWT events are dispatched,
 * every value item referring to the field must carry the new type.
 */
package cern.fesa.plugin.editor;

import static org.junit.Assert.assertEquals;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.entity.DesignClass;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IURIEditorInput;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DesignClassEditorTest {

    /** The editor's input: a file */
    static IURIEditorInput input(FesaDocument document) {
        // A minimal input that answers only from the document file, returning null for the image,
        // the persistable form and every adapter.
        return new IURIEditorInput() {
            public URI getURI() {
                return document.toURI();
            }

            public boolean exists() {
                return document.exists();
            }

            public ImageDescriptor getImageDescriptor() {
                return null;
            }

            public String getName() {
                return document.getName();
            }

            public IPersistableElement getPersistable() {
                return null;
            }

            public String getToolTipText() {
                return document.getPath();
            }

            public <T> T getAdapter(Class<T> adapter) {
                return null;
            }
        };
    }

    static void processEvents() {
        // readAndDispatch returns false once no event is waiting, so the loop ends only when
        // everything queued by the edit has run.
        while (Display.getDefault().readAndDispatch()) {
            // dispatch
        }
    }

    @Test
    public void valueItemsFollowTheTypeOfTheirField() throws Exception {
        String itemDouble = "<value-item name='%s'><data-field-ref field-name-ref='current'/><scalar type='double'/></value-item>";
        // The sample's value item for current is replaced by two double items, current and copy,
        // both referring to the field current, so a type change has two items to follow.
        String content = TestDocuments.read("MyClass.design").replaceFirst("(?s)<value-item name=\"current\">.*?</value-item>",
                String.format(itemDouble, "current") + String.format(itemDouble, "copy"));
        FesaDocument design = TestDocuments.write(java.nio.file.Files.createTempDirectory("editor").toFile(), "MyClass.design", content);
        Shell shell = new Shell(Display.getDefault());
        DesignClassEditor editor = new DesignClassEditor();
        editor.init(null, input(design));
        editor.createPartControl(shell);
        assertEquals(3, editor.editorWizardManager.getItems().length);

        // the user edits the type attribute of the field's scalar on the design page
        DesignClass model = new DesignClass((org.w3c.dom.Document) editor.tableTreeViewer.getInput());
        Element scalar = (Element) model.getSingleNode("//field[@name='current']/scalar");
        List<Object> path = new ArrayList<>();
        // The tree path runs from the root element down to the scalar, root first, and then ends
        // with the type attribute node.
        for (Node node = scalar; node instanceof Element; node = node.getParentNode()) {
            path.add(0, node);
        }
        path.add(scalar.getAttributeNode("type"));
        editor.tableTreeViewer.setSelection(new TreeSelection(new TreePath(path.toArray())), true);
        // The attribute is changed directly in the DOM while it is selected, and the events this
        // queues are then dispatched.
        scalar.setAttribute("type", "int32_t");
        processEvents();

        List<Element> items = model.getElements("//value-item/scalar");
        assertEquals(2, items.size());
        // Every value item referring to current has followed the field from double to int32_t.
        for (Element item : items) {
            assertEquals("int32_t", item.getAttribute("type"));
        }
        // Disposing the shell also disposes the editor's controls built on it, since SWT allows
        // one display per thread for later tests.
        shell.dispose();
    }
}
