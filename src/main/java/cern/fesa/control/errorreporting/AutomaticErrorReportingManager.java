/*
 * Declares issue reporting: the five-argument form returns a flag, while the three-argument form
 * returns a result carrying a message.
 */
package cern.fesa.control.errorreporting;

public interface AutomaticErrorReportingManager {

    public boolean  reportNewIssue(String title, String message, String details, String category, String version);

    public ErrorReportingUtilities.ReportResult reportNewIssue(String title, String message, String details);
}
