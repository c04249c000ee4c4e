/*
 * Edits a FESA design-class XML document and, when a field's scalar, array or array2D element or
 * its type attribute is edited in the tree, copies that element into each interface value-item
 * whose data-field-ref names the same field. addToolBarActions adds the property, Rt and, if the
 * configuration enables subsets, subset-definition insertion actions, all bound to the table-tree
 * viewer. documentChanged reads the first selected tree path from tableTreeViewer and builds an
 * XPath from its element segments. It deep-clones the node that XPath matches in a DesignClass
 * wrapper, swaps it in under each referencing value-item, and resets the viewer input. The
 * changedDocumentTimeStamp field carries state between calls and skips events that lie close to
 * one already handled; any exception ends the adaptation and is logged.
 */
package cern.fesa.plugin.editor;

import cern.fesa.control.configuration.ConfigurationManager;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.editor.internal.FesaXMLTableTreeViewer;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.editor.internal.toolbar.RtInsertionAction;
import cern.fesa.plugin.editor.internal.toolbar.SubsetDefinitionInsertionAction;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.wst.xml.core.internal.document.AttrImpl;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The DesignClassEditor class.
 */
@SuppressWarnings("restriction")
public class DesignClassEditor extends FesaEditor implements IDocumentListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(DesignClassEditor.class);
    public static final String ID = "cern.fesa.plugin.editor.designClassEditor"; //$NON-NLS-1$
    private static final String CONTEXT_ID = "cern.fesa.plugin.context.designClass";

    /**
     * Modification stamp of the last handled event; starting at -1 means the first check skips
     * events stamped 0 or 1.
     */
    private long changedDocumentTimeStamp = -1L;

    /**
     * Constructor.
     */
    public DesignClassEditor() {
        super();
        contextId = CONTEXT_ID;
    }

    /**
     * @see FesaEditor.addToolBarActions(IDesignViewer)
     */
    @Override
    protected void addToolBarActions(IDesignViewer viewer) {
        // Keeps the toolbar actions the base editor adds; the design-class actions are appended
        // after them.
        super.addToolBarActions(viewer);

        // The insertion actions need the concrete table-tree viewer, so any other viewer type gets
        // only the base actions.
        if (viewer instanceof FesaXMLTableTreeViewer) {
            FesaXMLTableTreeViewer treeViewer = (FesaXMLTableTreeViewer) viewer;

            PropertyInsertionAction propertyInsertionAction = new PropertyInsertionAction();
            editorWizardManager.add(propertyInsertionAction);
            propertyInsertionAction.setViewer(treeViewer);

            RtInsertionAction rtInsertionAction = new RtInsertionAction();
            editorWizardManager.add(rtInsertionAction);
            rtInsertionAction.setViewer(treeViewer);
            // Refreshes the manager's contributions so the newly added actions appear.
            editorWizardManager.update(true);

            // The subset-definition action is added only when the ConfigurationManager from
            // ServiceLocator reports that subset implementation is enabled.
            ConfigurationManager cfgManager = ServiceLocator.getService(ConfigurationManager.class);
            if (cfgManager.getSubsetImplementation()) {
                SubsetDefinitionInsertionAction subsetInsertionAction = new SubsetDefinitionInsertionAction();
                editorWizardManager.add(subsetInsertionAction);
                editorWizardManager.update(true);

                subsetInsertionAction.setViewer(treeViewer);
            }
            propertyInsertionAction.setViewer(treeViewer);
            rtInsertionAction.setViewer(treeViewer);
        }
    }

    /**
     * @see IDocumentListener#documentAboutToBeChanged(DocumentEvent)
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

        // Any stamp within two of the last handled one counts as the same change: after handling
        // stamp 10, stamps 11 and 12 return here and 13 is processed.
        if (event.getModificationStamp() <= changedDocumentTimeStamp + 2) {
            return; // change already handled
        }
        changedDocumentTimeStamp = event.getModificationStamp();
        // Acts only while the first page is active, since all further input comes from the
        // selection in tableTreeViewer.
        if (getActivePage() == 0) {
            boolean proceed = false;
            // Wraps the viewer's current DOM so nodes can be looked up by XPath and changes made
            // through it reach the same document.
            DesignClass design = new DesignClass((IDOMDocument) tableTreeViewer.getInput());
            String type = "";
            String xpath;

            try {
                ElementImpl element = null;
                if (design instanceof DesignClass) {

                    // Only paths[0] is used, so with a multi-path selection just the first path
                    // counts; an empty selection makes the access throw, and the catch below logs
                    // it.
                    ITreeSelection sel = tableTreeViewer.getStructuredSelection();
                    Object selectedElement = sel.getFirstElement();
                    TreePath[] paths = sel.getPathsFor(selectedElement);

                    /*
                     * Only proceed when the selection lies below a field element
                     */
                    String scalarity = "";
                    String name = "";

                    // Sets proceed when any element on the path, the selection included, is a
                    // field element.
                    for (int k = 0; k < paths[0].getSegmentCount(); k++) {
                        Object object = paths[0].getSegment(k);
                        if (object instanceof ElementImpl) {
                            ElementImpl e = (ElementImpl) object;
                            String tag = e.getNodeName();
                            if (tag.equals("field")) {
                                proceed = true;
                            }
                        }
                    }

                    if (proceed) {

                        // Adaptation runs only when the string form of the last segment is "type"
                        // for an attribute, or scalar, array or array2D for an element.
                        Object last = paths[0].getLastSegment();
                        //alternate for change type in leaf node
                        if (last instanceof AttrImpl && last.toString().equals("type") || last instanceof ElementImpl
                                && (last.toString().equals("scalar") || last.toString().equals("array")
                                        || last.toString().equals("array2D"))) {

                            // Example: element segments equipment-model, data, field with
                            // name="v", scalar give
                            // //equipment-model/data/field[@name="v"]/scalar, which is queried
                            // once the scalar step is added.
                            xpath = "//";
                            Node adaptedNode = null;

                            for (int k = 0; k < paths[0].getSegmentCount(); k++) {

                                Object object = paths[0].getSegment(k);
                                if (object instanceof ElementImpl) {
                                    element = (ElementImpl) object;
                                    String tag = element.getNodeName();

                                    // Field and value-item steps get a name predicate so the XPath
                                    // picks one sibling; the name also keys the value-item search
                                    // below.
                                    if (tag.equals("field") || tag.equals("value-item")) {
                                        name = element.getAttribute("name");
                                        xpath += tag;
                                        xpath += "[@";
                                        xpath += "name";
                                        xpath += "=\"";
                                        xpath += name;
                                        xpath += "\"]";
                                        xpath += "/";
                                    } else {
                                        // The node matched by the XPath so far is deep-cloned, so
                                        // moving the copy into value-items leaves the field's own
                                        // element in place; a null match throws here and is caught
                                        // below.
                                        if (tag.equals("scalar")) {
                                            scalarity = "scalar";
                                            type = getType(element);
                                            // With no field or value-item on the path, the name
                                            // comes from the sibling data-field-ref of this
                                            // element instead.
                                            if (name.isEmpty()) {
                                                name = getFieldRefName(element);
                                            }
                                            xpath += tag;
                                            adaptedNode = design.getSingleNode(xpath);
                                            adaptedNode = adaptedNode.cloneNode(true);
                                            xpath += "/";
                                        } else if (tag.equals("array")) {
                                            scalarity = "array";
                                            type = getType(element);
                                            if (name.isEmpty()) {
                                                name = getFieldRefName(element);
                                            }
                                            xpath += tag;
                                            adaptedNode = design.getSingleNode(xpath);
                                            adaptedNode = adaptedNode.cloneNode(true);
                                            xpath += "/";
                                        } else if (tag.equals("array2D")) {
                                            scalarity = "array2D";
                                            type = getType(element);
                                            if (name.isEmpty()) {
                                                name = getFieldRefName(element);
                                            }
                                            xpath += tag;
                                            adaptedNode = design.getSingleNode(xpath);
                                            adaptedNode = adaptedNode.cloneNode(true);
                                            xpath += "/";
                                        } else if (tag.equals("data-field-ref")) {
                                            name = element.getAttribute("field-name-ref");
                                            xpath += tag;
                                            xpath += "/";
                                        } else {
                                            xpath += tag;
                                            xpath += "/";
                                        }
                                    }
                                }
                            }
                            // Matches data-field-ref elements naming this field inside value-item
                            // elements exactly three levels below interface.
                            String xpathValueItem = "//equipment-model/interface/*/*/*/value-item/data-field-ref[@field-name-ref=\""
                                    + name + "\"]";
                            List<Node> fieldRefs = design.getNodes(xpathValueItem);
                            // Nothing is changed unless a node was cloned and the lookup returned
                            // a list.
                            if (fieldRefs != null && adaptedNode != null) {
                                for (Node valueItem : fieldRefs) {
                                    Node parent = valueItem.getParentNode();
                                    NodeList children = parent.getChildNodes();

                                    if (children != null && adaptedNode != null) {
                                        for (int k = 0; k < children.getLength(); k++) {
                                            Node child = children.item(k);
                                            // Only children with the same tag as the edited
                                            // scalarity are replaced; each gets a fresh clone so
                                            // no node is shared between value-items, and inserting
                                            // before removing keeps the child's position.
                                            if (child.getNodeName().equals(scalarity)) {
                                                parent.insertBefore(adaptedNode.cloneNode(true), child);
                                                parent.removeChild(child);
                                                // Resetting the input and refreshing redraws the
                                                // tree with the replaced nodes.
                                                tableTreeViewer.setInput(design.getXmlDocument());
                                                tableTreeViewer.refresh();
                                                LOGGER.info("Node automatically adapted in {} with type {}",
                                                        xpathValueItem, type);
                                            }
                                        }
                                    } else {
                                        LOGGER.warn("Could not adapt {} to type {}.", xpathValueItem, type);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure, including a missing node or attribute, is logged with its stack
                // trace and the edit stays as typed.
                LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Builds the attribute through the node's owner document; under DOM rules setNamedItem
     * replaces an existing attribute of the same name.
     */
    public static void setAttribute(Node node, String attName, String val) {
        NamedNodeMap attributes = node.getAttributes();
        Node attNode = node.getOwnerDocument().createAttribute(attName);
        attNode.setNodeValue(val);
        attributes.setNamedItem(attNode);
    }

    /*
     * Get the field name referenced by the sibling data-field-ref element
     */
    private static String getFieldRefName(ElementImpl element) {
        // A null element yields an empty name rather than an exception.
        if (element == null) {
            return "";
        }

        String name = "";
        // Scans the element's siblings; if several data-field-ref elements exist, the last one's
        // field-name-ref wins, and with none the result is empty.
        NodeList children = element.getParentNode().getChildNodes();

        if (children != null) {
            for (int j = 0; j < children.getLength(); j++) {
                Node child = children.item(j);
                if (child.getNodeName().equals("data-field-ref")) {
                    NamedNodeMap chAttributes = child.getAttributes();
                    Node nameAttr = chAttributes.getNamedItem("field-name-ref");
                    name = nameAttr.getNodeValue();
                }
            }
        } else {
            return name;
        }

        return name;
    }

    /*
     * Get the type of the field
     */
    private static String getType(ElementImpl element) {
        // Reads the element's type attribute; if it is missing the lookup throws, and the caller's
        // catch logs it.
        if (element == null) {
            return "";
        }

        NamedNodeMap attributes = element.getAttributes();
        return attributes.getNamedItem("type").getNodeValue();
    }

}
