package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.editor.internal.FesaXMLTableTreeViewer;

import javax.xml.transform.TransformerException;

import org.eclipse.wst.xml.ui.internal.actions.NodeAction;
import org.eclipse.wst.xml.ui.internal.actions.NodeActionManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the design page's toolbar actions, which insert elements in the document the viewer
 * shows.
 */
@SuppressWarnings("restriction")
public abstract class BaseToolBarAction extends NodeAction {

    /** Runs the action's edits on the viewer's document */
    protected NodeActionManager manager;

    /** The viewer whose document the action edits */
    protected FesaXMLTableTreeViewer viewer;

    protected BaseToolBarAction(String text) {
        super(text);
    }

    /**
     * Call this before run, since manager and viewer stay null until then. The viewer's input must
     * be a Document, or the cast throws ClassCastException.
     */
    public void setViewer(FesaXMLTableTreeViewer viewer) {
        this.viewer = viewer;
        this.manager = new NodeActionManager((Document) viewer.getInput(), viewer);
    }

    /**
     * @return the first child element with the tag, created when there is none
     */
    protected Element getOrCreateChildElement(Element parent, String tag) throws TransformerException {
        return XmlUtils.getOrCreateChildElement(null, parent, tag);
    }

    /**
     * @return the first child element with the tag and the name attribute, created when there is none
     */
    protected Element getOrCreateChildElement(Element parent, String tag, String name) {
        // The name goes into the XPath unescaped; e.g. tag "subset" and name "A" give
        // subset[@name='A'].
        Element element = XmlUtils.getSingleElement(null, parent, tag + "[@name='" + name + "']");
        if (element == null) {
            // A new named element is appended only when none matches, so repeated calls with the
            // same name return the same element.
            element = XmlUtils.createChildElement(parent, tag);
            element.setAttribute("name", name);
        }
        return element;
    }

    /**
     * @return a new element with the tag, appended to the parent
     */
    protected Element createCompleteElement(Element parent, String tag) {
        return XmlUtils.createChildElement(parent, tag);
    }

    /**
     * Removes the element from the document; a null element is ignored.
     */
    protected void removeElement(Element element) {
        if (element != null) {
            XmlUtils.removeNode(element);
        }
    }
}
