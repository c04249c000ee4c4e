package org.eclipse.wst.xml.core.internal.document;

import org.apache.xerces.dom.CoreDocumentImpl;

/**
 * Stand-in for the XML editor framework: an element of the editor's DOM, shown by its tag name.
 */
public class ElementImpl extends org.apache.xerces.dom.ElementImpl {

    private static final long serialVersionUID = 1L;

    public ElementImpl(CoreDocumentImpl ownerDocument, String name) {
        super(ownerDocument, name);
    }

    @Override
    public String toString() {
        return getNodeName();
    }
}
