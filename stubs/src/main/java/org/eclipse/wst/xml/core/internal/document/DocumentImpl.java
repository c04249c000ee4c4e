/*
 * Parses a file into this Xerces document class with mutation events on, so edits fire DOM events.
 */
package org.eclipse.wst.xml.core.internal.document;

import java.io.File;
import java.io.IOException;

import org.apache.xerces.parsers.DOMParser;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Stand-in for the XML editor framework: the editor's DOM, a Xerces DOM whose elements and
 * attributes are ElementImpl and AttrImpl, and which reports its changes as DOM mutation events.
 */
public class DocumentImpl extends org.apache.xerces.dom.DocumentImpl implements IDOMDocument {

    private static final long serialVersionUID = 1L;

    /**
     * Parses the file into an editor DOM.
     */
    public static DocumentImpl parse(File file) throws SAXException, IOException {
        DOMParser parser = new DOMParser();
        parser.setFeature("http://xml.org/sax/features/namespaces", false);
        parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        parser.setProperty("http://apache.org/xml/properties/dom/document-class-name", DocumentImpl.class.getName());
        parser.parse(file.toURI().toString());
        DocumentImpl document = (DocumentImpl) parser.getDocument();
        document.mutationEvents = true;
        return document;
    }

    @Override
    public Element createElement(String tagName) {
        return new ElementImpl(this, tagName);
    }

    /**
     * The namespace URI is dropped here, unlike the DOM method, which gives the element that
     * namespace.
     */
    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName) {
        return createElement(qualifiedName);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName, String localpart) {
        return createElement(qualifiedName);
    }

    @Override
    public Attr createAttribute(String name) {
        return new AttrImpl(this, name);
    }

    @Override
    public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
        return createAttribute(qualifiedName);
    }

    @Override
    public Attr createAttributeNS(String namespaceURI, String qualifiedName, String localpart) {
        return createAttribute(qualifiedName);
    }
}
