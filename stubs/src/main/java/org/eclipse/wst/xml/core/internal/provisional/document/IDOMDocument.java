package org.eclipse.wst.xml.core.internal.provisional.document;

import org.w3c.dom.Document;

/**
 * Stand-in for the XML editor framework: the DOM document an XML editor edits.
 */
public interface IDOMDocument extends Document {
}
