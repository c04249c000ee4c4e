package cern.fesa.control.errorreporting;

import cern.fesa.model.exception.FesaException;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Simple class to generate log entries in case of exceptions.
 * 
 */
public class AutomaticErrorReportProduction {
	/**
	 * The UI Plugin ID.
	 */
	public static final String PLUGIN_ID = "cern.fesa.plugin.ui";
    
    /**
     * Sends the given error message as a log entry.
     * @param msg The message to display in the log.
     */
	public static void report(final String msg) {

		// The log is looked up on every call, so each report goes to whatever bundle is registered
		// under the plug-in ID at that moment. Every entry is logged with ERROR severity.
		final ILog log = Platform.getLog(Platform.getBundle(PLUGIN_ID));
		final IStatus status = new Status(IStatus.ERROR,
				PLUGIN_ID, msg);
		log.log(status);
	}
	
    /**
     * Takes the given exception and sends the exception message as log entry.
     * @param e The exception to get the message from.
     */
	public static void reportException(final Exception e) {

		// Only the message is logged, never the stack trace. An exception with no message gives a
		// status with a null message.
		final ILog log = Platform.getLog(Platform.getBundle(PLUGIN_ID));
		final IStatus status = new Status(IStatus.ERROR,
				PLUGIN_ID, e.getMessage());
		log.log(status);
	}
	
   /**
    * Takes the given exception and sends the exception message as log entry.
    * It also sends the  fesa exception specific error code to the log.
    * @param e The fesa exception to get the message from.
    */
    public static void reportFesaException(final FesaException e) {

        // The entry is logged as "code: message", for example "42: Device not found", so the code
        // stays readable without the exception object.
        final ILog log = Platform.getLog(Platform.getBundle(PLUGIN_ID));
        final IStatus status = new Status(IStatus.ERROR,
                PLUGIN_ID, e.getErrorCode() + ": " + e.getMessage());
        log.log(status);
    }
	
	
	
}
