/*
 * Carries one problem found in a FESA document as an immutable value. The four constructors fill
 * it from plain text, from a FesaXmlException, or from a SAX parse error plus the node it
 * concerns. The last two get the XPath through XmlUtils only when a node is given.
 */
package cern.fesa.model.document;

import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

/**
 * An error found in a FESA document, with its level, its position (-1 when unknown) and the XPath
 * of the node concerned (null when unknown).
 */
public class FesaDocumentError {

    public enum ErrorLevel {
        /**
         * A FATAL error makes the Validator skip the Java rules, so only parse failures should use
         * it.
         */
        WARNING, ERROR, FATAL
    }

    private final ErrorLevel level;
    private final String message;
    private final int lineNumber;
    private final int columnNumber;
    private final String xPath;

    public FesaDocumentError(ErrorLevel level, String message, int lineNumber, int columnNumber, String xPath) {
        this.level = level;
        this.message = message;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.xPath = xPath;
    }

    /**
     * For errors with no position or node, such as messages of caught exceptions.
     */
    public FesaDocumentError(ErrorLevel level, String message) {
        this(level, message, -1, -1, null);
    }

    public FesaDocumentError(FesaXmlException e) {
        this(ErrorLevel.ERROR, e.getMessage(), e.getLineNumber(), e.getColumnNumber(), xPathOf(e.getErrorNode()));
    }

    public FesaDocumentError(ErrorLevel level, SAXParseException e, Node node) {
        this(level, e.getMessage(), e.getLineNumber(), e.getColumnNumber(), xPathOf(node));
    }

    private static String xPathOf(Node node) {
        return node == null ? null : XmlUtils.xPathFromNode(node);
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getXPath() {
        return xPath;
    }

    @Override
    public String toString() {
        return level + (lineNumber >= 0 ? " at " + lineNumber + ":" + columnNumber : "")
                + (xPath != null ? " (" + xPath + ")" : "") + ": " + message;
    }
}
