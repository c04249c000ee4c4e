package org.eclipse.wst.xml.ui.internal.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;

/**
 * Stand-in for the XML editor framework: an action that edits the nodes of an XML editor's DOM.
 */
public abstract class NodeAction extends Action {

    protected NodeAction(String text) {
        super(text);
    }

    /**
     * @return the description of the edit, for undo
     */
    public abstract String getUndoDescription();

    /**
     * @return true when the model may be edited
     */
    public boolean validateEdit(Document model, Shell shell) {
        return model != null;
    }
}
