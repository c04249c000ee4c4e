/*
 * Documentation-class editor that keeps FesaEditor's behaviour, sets its own context id in the
 * constructor and leaves both document-change callbacks empty, so edits are not adapted
 * automatically.
 */
package cern.fesa.plugin.editor;

import org.eclipse.jface.text.DocumentEvent;

/**
 * The DocumentationClassEditor class.
 */
public class DocumentationClassEditor extends FesaEditor  {
    public static final String ID = "cern.fesa.plugin.editor.documentationClassEditor"; //$NON-NLS-1$
    private static final String CONTEXT_ID = "cern.fesa.plugin.context.documentationClass";

    /**
     * Constructor.
     */
    public DocumentationClassEditor() {
        super();
        // Replaces the inherited contextId value with the documentation-class context.
        contextId = CONTEXT_ID;
    }

    /**
     * @see FesaEditor.documentAboutToBeChanged(DocumentEvent)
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
