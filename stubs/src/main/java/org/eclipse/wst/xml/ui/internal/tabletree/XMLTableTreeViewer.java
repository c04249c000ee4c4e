/*
 * Shows one tree column in which attributes are rows labelled name = value, and text and other
 * non-element children are left out, unlike the real design view, which has a second column for
 * values and text.
 */
package org.eclipse.wst.xml.ui.internal.tabletree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the XML editor framework: the design page's tree of the document, each element
 * with its attributes and then its child elements.
 */
public class XMLTableTreeViewer extends TreeViewer implements IDesignViewer {

    public XMLTableTreeViewer(Composite parent) {
        super(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                return input instanceof Document ? new Object[] { ((Document) input).getDocumentElement() } : new Object[0];
            }

            @Override
            public Object[] getChildren(Object parent) {
                List<Node> children = new ArrayList<>();
                if (parent instanceof Element) {
                    NamedNodeMap attributes = ((Element) parent).getAttributes();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        children.add(attributes.item(i));
                    }
                    for (Node child = ((Node) parent).getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child instanceof Element) {
                            children.add(child);
                        }
                    }
                }
                return children.toArray();
            }

            @Override
            public Object getParent(Object node) {
                return node instanceof Attr ? ((Attr) node).getOwnerElement() : ((Node) node).getParentNode();
            }

            @Override
            public boolean hasChildren(Object node) {
                return getChildren(node).length > 0;
            }
        });
        setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object node) {
                return node instanceof Attr ? ((Attr) node).getName() + " = " + ((Attr) node).getValue() : ((Node) node).getNodeName();
            }
        });
    }
}
