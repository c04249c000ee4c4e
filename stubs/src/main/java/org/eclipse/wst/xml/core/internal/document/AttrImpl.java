package org.eclipse.wst.xml.core.internal.document;

import org.apache.xerces.dom.CoreDocumentImpl;

/**
 * Stand-in for the XML editor framework: an attribute of the editor's DOM, shown by its name.
 */
public class AttrImpl extends org.apache.xerces.dom.AttrImpl {

    private static final long serialVersionUID = 1L;

    public AttrImpl(CoreDocumentImpl ownerDocument, String name) {
        super(ownerDocument, name);
    }

    @Override
    public String toString() {
        return getNodeName();
    }
}
