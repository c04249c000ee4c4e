/*
 * Checked exception that carries an integer error code besides the usual message and cause. Each
 * constructor that takes no code stores -1, so callers can tell "no code given" apart from a real
 * code.
 */
package cern.fesa.model.exception;

public class FesaException extends Exception {

	private static final long serialVersionUID = 5282474727123991544L;

	private final int errorCode;
	
	public FesaException() {
		this.errorCode = -1;
	}

	public FesaException(final int errorCode) {
		this.errorCode = errorCode;
	}

	public FesaException(final String message) {
		super(message);
		this.errorCode = -1;
	}

	public FesaException(final int errorCode, final String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public FesaException(final String message, final Throwable cause) {
		super(message, cause);
		this.errorCode = -1;
	}

	public FesaException(final int errorCode, final String message, final Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
