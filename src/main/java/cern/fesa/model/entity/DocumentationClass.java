package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DocumentationClassHeader;

import org.w3c.dom.Document;

/**
 * Represents a FESA class documentation (root tag class-documentation); its header is the root
 * element itself.
 */
public class DocumentationClass extends FesaEntity {

    public static final String ROOT_TAG = "class-documentation";

    public DocumentationClass(Document xmlDocument) {
        super(xmlDocument);
    }

    @Override
    public DocumentationClassHeader getHeader() {
        // The header wraps the root element itself. No lookup can fail, so unlike the other
        // entities this never throws.
        return new DocumentationClassHeader(xmlDocument.getDocumentElement());
    }
}
