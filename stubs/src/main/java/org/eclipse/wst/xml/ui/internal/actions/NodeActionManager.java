package org.eclipse.wst.xml.ui.internal.actions;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;

/**
 * Stand-in for the XML editor framework: runs node actions on the DOM shown by a viewer; the
 * viewer shows the result when an action ends.
 */
public class NodeActionManager {

    private final Document model;

    private final Viewer viewer;

    public NodeActionManager(Document model, Viewer viewer) {
        this.model = model;
        this.viewer = viewer;
    }

    public Document getModel() {
        return model;
    }

    public Shell getWorkbenchWindowShell() {
        return viewer.getControl().getShell();
    }

    /**
     * Unlike the XML editor framework, no undo recording begins here.
     */
    public void beginNodeAction(NodeAction action) {
        // edits are applied to the model directly
    }

    public void endNodeAction(NodeAction action) {
        viewer.refresh();
    }
}
