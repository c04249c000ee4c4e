/*
 * Bundles a DOM document with a copyBinary flag so one call can return both.
 * DSUtilities.storeFECConfiguration reads only the document and writes it back to the info file.
 */
package cern.fesa.control.deploymentSystem;

import org.w3c.dom.Document;

public class DSConfigResult {
	
	Document document;
	boolean copyBinary = false;
		
	public DSConfigResult(Document document, boolean copyBinary){
		this.document = document;
		this.copyBinary = copyBinary;
	}
	
	public Document getDocument() {
		return document;
	}
	public void setDocument(Document document) {
		this.document = document;
	}

	public boolean isCopyBinary() {
		return copyBinary;
	}

	public void setCopyBinary(boolean copyBinary) {
		this.copyBinary = copyBinary;
	}

}
