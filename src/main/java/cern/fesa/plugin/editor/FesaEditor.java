package cern.fesa.plugin.editor;

import cern.fesa.plugin.editor.internal.FesaXMLTableTreeViewer;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;

/**
 * Base of the FESA document editors: an XML editor whose design page shows the document in a
 * FesaXMLTableTreeViewer under a toolbar of insertion actions, and which hears every change of
 * the document's text.
 */
@SuppressWarnings("restriction")
public abstract class FesaEditor extends XMLMultiPageEditorPart implements IDocumentListener {

    /** The key-binding context active in the editor */
    protected String contextId;

    /** The design page's viewer */
    protected FesaXMLTableTreeViewer tableTreeViewer;

    /** The design page's toolbar, holding the editor's insertion actions */
    protected ToolBarManager editorWizardManager;

    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        // This runs after super.createPartControl, so the source document is fetched once the
        // pages are built. The editor itself is then registered as the listener for every text
        // change.
        getSourceDocument().addDocumentListener(this);
        // A context is activated only when the editor has a site and contextId has been set.
        // Otherwise no key-binding context is activated.
        if (getSite() != null && contextId != null) {
            getSite().getService(IContextService.class).activateContext(contextId);
        }
    }

    @Override
    protected IDesignViewer createDesignViewer(Composite parent) {
        return new FesaXMLTableTreeViewer(parent);
    }

    /**
     * Adds the editor's actions to the design page's toolbar.
     */
    @Override
    protected void addToolBarActions(IDesignViewer viewer) {
        // The cast relies on the viewer coming from createDesignViewer, which only ever builds
        // FesaXMLTableTreeViewer instances.
        tableTreeViewer = (FesaXMLTableTreeViewer) viewer;
        editorWizardManager = getDesignToolBarManager();
    }
}
