/*
 * Checked exception for XML failures that keeps the DOM node at fault and, when built from a
 * cause, the line and column read from that cause. Constructors without a cause use a shared
 * locator holding -1 for both positions. Constructors with a cause ask getLocator, which reads
 * positions from a TransformerException's SourceLocator or from a SAXParseException wrapped inside
 * a SAXException. Constructors without a Node argument leave the node null.
 */
package cern.fesa.model.exception;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class FesaXmlException extends FesaException {

	private static final long serialVersionUID = -3771563679155188992L;

	/**
	 * Immutable line and column pair; the no-argument form stands for an unknown position with -1
	 * in both fields.
	 */
	private static class Locator {
		public final int lineNumber;
		public final int columnNumber;

		public Locator() {
			this.lineNumber = -1;
			this.columnNumber = -1;
		}

		public Locator(SourceLocator sourceLocator) {
			this.lineNumber = sourceLocator.getLineNumber();
			this.columnNumber = sourceLocator.getColumnNumber();
		}

		public Locator(SAXParseException e) {
			this.lineNumber = e.getLineNumber();
			this.columnNumber = e.getColumnNumber();
		}
	}

	/**
	 * One instance shared by every exception whose position is unknown, so -1 from getLineNumber
	 * or getColumnNumber means no position was found.
	 */
	private static Locator UNKNOWN_LOCATOR = new Locator();

	private final Locator locator;

	private final Node errorNode;

	public FesaXmlException(final Node errorNode) {
		this.locator = UNKNOWN_LOCATOR;
		this.errorNode = errorNode;
	}

	public FesaXmlException(final int errorCode, final Node errorNode) {
		super(errorCode);
		this.locator = UNKNOWN_LOCATOR;
		this.errorNode = errorNode;
	}

	public FesaXmlException(final String message, final Node errorNode) {
		super(message);
		this.locator = UNKNOWN_LOCATOR;
		this.errorNode = errorNode;
	}

	public FesaXmlException(final int errorCode, final String message, final Node errorNode) {
		super(errorCode, message);
		this.locator = UNKNOWN_LOCATOR;
		this.errorNode = errorNode;
	}

	public FesaXmlException(final String message, final Throwable cause) {
		super(message, cause);
		this.locator = getLocator(cause);
		this.errorNode = null;
	}

	public FesaXmlException(final String message, final Node errorNode, final Throwable cause) {
		super(message, cause);
		this.locator = getLocator(cause);
		this.errorNode = errorNode;
	}

	public FesaXmlException(final int errorCode, final String message, final Throwable cause) {
		super(errorCode, message, cause);
		this.locator = getLocator(cause);
		this.errorNode = null;
	}

	public FesaXmlException(final int errorCode, final String message, final Node errorNode, final Throwable cause) {
		super(errorCode, message, cause);
		this.locator = getLocator(cause);
		this.errorNode = errorNode;
	}

	public int getLineNumber() {
		return locator.lineNumber;
	}

	public int getColumnNumber() {
		return locator.columnNumber;
	}

	public Node getErrorNode() {
		return errorNode;
	}

	/**
	 * For a SAXException only the exception it wraps is examined, not the SAXException itself. Any
	 * other cause type, a null cause, or a TransformerException without a locator yields
	 * UNKNOWN_LOCATOR.
	 */
	private Locator getLocator(final Throwable cause) {
		if (cause instanceof TransformerException) {
			final SourceLocator sourceLocator = ((TransformerException) cause).getLocator();

			if (sourceLocator != null) {
				return new Locator(sourceLocator);
			}
		} else if (cause instanceof SAXException) {
			final Exception e = ((SAXException) cause).getException();

			if (e instanceof SAXParseException) {
				return new Locator((SAXParseException) e);
			}
		}

		return UNKNOWN_LOCATOR;
	}
}
