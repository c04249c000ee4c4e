package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;

import java.util.LinkedList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * Implements a SAX handler for validation errors
 */
public class FesaHandler implements ErrorHandler {

    /**
     * The LOGGER.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FesaHandler.class);

    /**
     * Current parsing node
     */
    private static final String CURRENT_NODE = "http://apache.org/xml/properties/dom/current" +
            "-element-node";

    /**
     * Parent DOMParser used to retrieve current processed node
     */
    private final DOMParser parser;

    /**
     * The file name.
     */
    private final String fileName;

    /**
     * List of errors (warnings, errors and fatal errors)
     */
    private List<FesaDocumentError> errors;

    /**
     * Constructor
     *
     * @param fesaDocument a FESA document
     * @param parser       a Xerses DOM parser
     */
    public FesaHandler(FesaDocument fesaDocument, DOMParser parser) {
        // The parser is kept so that each error can be tied to the DOM element being built when it
        // was reported.
        this.parser = parser;
        fileName = fesaDocument.getName();
        errors = new LinkedList<FesaDocumentError>();
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
     */
    @Override
    public void warning(SAXParseException e) throws SAXException {
        addError(FesaDocumentError.ErrorLevel.WARNING, e);
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
     */
    @Override
    public void error(SAXParseException e) throws SAXException {
        addError(FesaDocumentError.ErrorLevel.ERROR, e);
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
     */
    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        addError(FesaDocumentError.ErrorLevel.FATAL, e);
    }

    /**
     * Gets the errors.
     *
     * @return list of errors
     */
    public final List<FesaDocumentError> getErrors() {
        return errors;
    }

    /**
     * Add the new error to the list
     *
     * @param level the level
     * @param e     Associated SAX exception
     */
    private void addError(FesaDocumentError.ErrorLevel level, SAXParseException e) {
        // Try getting current parsed element
        Element element = null;
        try {
            // Xerces exposes the element under construction through this property; if it is not
            // available the element stays null.
            element = (Element) parser.getProperty(CURRENT_NODE);
        } catch (SAXNotRecognizedException | SAXNotSupportedException e1) {
            LOGGER.error("Could not get current parsed element: {}", e1.getMessage());
        }

        FesaDocumentError error = null;

        // Compose error message
        String file = e.getSystemId();
        // A system id that does not end with this document's name is taken to come from an
        // included file and reported as text only, with no element.
        if (!file.endsWith(fileName)) {
            error = new FesaDocumentError(level, "Error in included file: " + file + " at " + e
                    .getLineNumber() + ":" + e.getColumnNumber() + " => " + e.getMessage(), -1, -1,
                    null);
        } else {
            // Errors in the document itself keep the parse exception and, when known, the current
            // element for locating.
            error = new FesaDocumentError(level, e, element);
        }

        errors.add(error);
    }
}
