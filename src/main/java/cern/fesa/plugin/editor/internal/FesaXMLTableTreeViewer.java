package cern.fesa.plugin.editor.internal;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreeViewer;

/**
 * The tree of a FESA document on the design page of its editor, on which the toolbar actions
 * work.
 */
@SuppressWarnings("restriction")
public class FesaXMLTableTreeViewer extends XMLTableTreeViewer {

    /**
     * This adds no behaviour of its own. The type lets the toolbar actions require a FESA viewer.
     */
    public FesaXMLTableTreeViewer(Composite parent) {
        super(parent);
    }
}
