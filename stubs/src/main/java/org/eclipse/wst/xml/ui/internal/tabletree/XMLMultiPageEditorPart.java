/*
 * Loads the file into an editor DOM at init, then builds a design tab and a source tab; each DOM
 * change marks the editor dirty and queues one refresh of both tabs on the display thread, and
 * saving writes the DOM back to the file.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.wst.xml.core.internal.document.DocumentImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.w3c.dom.events.EventTarget;

/**
 * Stand-in for the XML editor framework: a multi-page XML editor with a design page (a toolbar
 * above the tree of the document) and a read-only source page showing the document's text. The
 * document is an editor DOM; its changes reach the source page and the design page together,
 * once the current edit is done.
 */
public class XMLMultiPageEditorPart extends EditorPart {

    private File file;
    private IDOMDocument model;
    private final Document sourceDocument = new Document();
    private CTabFolder folder;
    private ToolBarManager designToolBarManager;
    private IDesignViewer designViewer;
    private boolean dirty;
    private boolean updatePending;

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        if (site != null) {
            setSite(site);
        }
        setInput(input);
        file = input instanceof IURIEditorInput ? new File(((IURIEditorInput) input).getURI())
                : ((IPathEditorInput) input).getPath().toFile();
        try {
            model = DocumentImpl.parse(file);
        } catch (Exception e) {
            throw new PartInitException("Could not open " + file + ": " + e.getMessage(), e);
        }
        setPartName(file.getName());
        ((EventTarget) model).addEventListener("DOMSubtreeModified", event -> modelChanged(), true);
    }

    @Override
    public void createPartControl(Composite parent) {
        folder = new CTabFolder(parent, SWT.BOTTOM);
        Composite design = new Composite(folder, SWT.NONE);
        design.setLayout(new GridLayout());
        designToolBarManager = new ToolBarManager(SWT.FLAT);
        designToolBarManager.createControl(design);
        designViewer = createDesignViewer(design);
        designViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ((XMLTableTreeViewer) designViewer).setInput(model);
        addToolBarActions(designViewer);
        CTabItem designItem = new CTabItem(folder, SWT.NONE);
        designItem.setText("Design");
        designItem.setControl(design);

        TextViewer source = new TextViewer(folder, SWT.H_SCROLL | SWT.V_SCROLL);
        source.setEditable(false);
        source.setDocument(sourceDocument);
        sourceDocument.set(toText());
        CTabItem sourceItem = new CTabItem(folder, SWT.NONE);
        sourceItem.setText("Source");
        sourceItem.setControl(source.getControl());
        folder.setSelection(0);
    }

    /**
     * @return the viewer of the design page
     */
    protected IDesignViewer createDesignViewer(Composite parent) {
        return new XMLTableTreeViewer(parent);
    }

    /**
     * Lets the editor add actions to the design page's toolbar.
     */
    protected void addToolBarActions(IDesignViewer viewer) {
    }

    protected ToolBarManager getDesignToolBarManager() {
        return designToolBarManager;
    }

    /**
     * @return the text of the document, as the source page shows it
     */
    protected IDocument getSourceDocument() {
        return sourceDocument;
    }

    /**
     * @return the page shown: 0 the design page, 1 the source page, -1 before the editor shows
     */
    protected int getActivePage() {
        return folder == null || folder.isDisposed() ? -1 : folder.getSelectionIndex();
    }

    private void modelChanged() {
        if (!dirty) {
            dirty = true;
            firePropertyChange(PROP_DIRTY);
        }
        if (!updatePending && folder != null) {
            updatePending = true;
            Display.getCurrent().asyncExec(() -> {
                updatePending = false;
                if (!folder.isDisposed()) {
                    sourceDocument.set(toText());
                    ((XMLTableTreeViewer) designViewer).refresh();
                }
            });
        }
    }

    private String toText() {
        try {
            java.io.StringWriter text = new java.io.StringWriter();
            transformer().transform(new DOMSource(model), new StreamResult(text));
            return text.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Could not show " + file, e);
        }
    }

    private static Transformer transformer() throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        return transformer;
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        try {
            // Saving serializes the whole DOM with indentation, so the file's own layout is lost,
            // unlike the real editor, which saves the source page's text.
            transformer().transform(new DOMSource(model), new StreamResult(file));
            dirty = false;
            firePropertyChange(PROP_DIRTY);
        } catch (Exception e) {
            throw new IllegalStateException("Could not save " + file, e);
        }
    }

    @Override
    public void doSaveAs() {
        // not allowed
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void setFocus() {
        if (folder != null) {
            folder.setFocus();
        }
    }
}
