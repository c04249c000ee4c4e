package cern.fesa.control.errorreporting;

import cern.fesa.model.exception.FesaException;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * This class is used to write error reports to the Eclipse log of the plug-in.
 */
public class AutomaticErrorReportProduction {

    /**
     * Must equal the bundle's symbolic name; Platform.getBundle returns null for an unknown id.
     */
    public static final String PLUGIN_ID = "cern.fesa.plugin.ui";

    /**
     * Logs an error report.
     *
     * @param msg
     *            Error Report to be logged
     */
    public static void report(String msg) {

        // Each call looks up the log again, so the class holds no state.
        ILog log = Platform.getLog(Platform.getBundle(PLUGIN_ID));
        IStatus error = new Status(IStatus.ERROR, PLUGIN_ID, msg);
        log.log(error);

    }

    /**
     * Logs an error report based on a given exception.
     *
     * @param e
     *            exception from which to create and log the report
     */
    public static void reportException(Exception e) {
        ILog log = Platform.getLog(Platform.getBundle(PLUGIN_ID));
        // getMessage may be null, and the exception's stack trace is not attached to the status.
        IStatus error = new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage());
        log.log(error);

    }

    /**
     * Logs an error report based on a given FESA exception. Both, error code
     * and message are given.
     *
     * @param e
     *            exception from which to create and log the report
     */
    public static void reportFesaException(FesaException e) {
        ILog log = Platform.getLog(Platform.getBundle(PLUGIN_ID));
        // Message text is "<errorCode>: <message>".
        IStatus error = new Status(IStatus.ERROR, PLUGIN_ID, e.getErrorCode() + ": " + e.getMessage());
        log.log(error);

    }
}
