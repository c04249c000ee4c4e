/*
 * Deploy-unit editor that keeps FesaEditor's behaviour apart from its own editor ID and context
 * id, and leaves both document-change callbacks empty, so edits to a deploy-unit document trigger
 * no automatic adaptation.
 */
package cern.fesa.plugin.editor;

import org.eclipse.jface.text.DocumentEvent;

/**
 * The DeployUnitEditor class.
 */
public class DeployUnitEditor extends FesaEditor {
    public static final String ID = "cern.fesa.plugin.editor.deployUnitEditor"; //$NON-NLS-1$    
    private static final String CONTEXT_ID = "cern.fesa.plugin.context.deployUnit";

    /**
     * Constructor.
     */
    public DeployUnitEditor() {
        super();
        // Set after super() so this editor's context id replaces the value held in the inherited
        // contextId field.
        contextId = CONTEXT_ID;
    }

    /**
     * @see FesaEditor#documentAboutToBeChanged(DocumentEvent)
     */
    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {
        // No implementation
    }

    /**
     * @see FesaEditor#documentChanged(DocumentEvent)
     */
    @Override
    public void documentChanged(DocumentEvent event) {
        // No implementation
    }
}
