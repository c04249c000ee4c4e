/*
 * Groups two data holders used in error reporting: ResponseCode, whose fields can only be read,
 * and ReportResult, which pairs a mutable submission flag with a message.
 */
package cern.fesa.control.errorreporting;

/**
 * ResponseCode is a non-static inner class, so creating one needs an enclosing
 * ErrorReportingUtilities instance.
 */
public class ErrorReportingUtilities {

    // structure returned by the API
    public class ResponseCode {

        private int id;
        private String message;
        private String error;
        private String documentation;

        private int code;

        // default constructor
        public ResponseCode() {
            // This class has no setters, so a ResponseCode built here keeps -1 for id and code and
            // empty strings for the text fields.
            this.id = -1;
            this.message = "";
            this.error = "";
            this.documentation = "";
            this.code = -1;
        }

        public int getID() {
            return this.id;
        }

        public String getMessage() {
            return this.message;
        }

        public String getError() {
            return this.error;
        }

        public String getDocumentation() {
            return this.documentation;
        }

        public int getCode() {
            return this.code;
        }
    }


    /**
     * This class is static, so it can be created without an ErrorReportingUtilities instance.
     */
    public static class ReportResult {
        private boolean submitted;
        private String message;

        /**
         * Both values are stored as given, and the message may be null.
         */
        public ReportResult(boolean submitted, String message) {
            this.submitted = submitted;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setSubmitted(boolean submitted) {
            this.submitted = submitted;
        }

        public boolean isSubmitted() {
            return submitted;
        }
    }
}
