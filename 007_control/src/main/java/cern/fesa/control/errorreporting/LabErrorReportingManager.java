package cern.fesa.control.errorreporting;

import cern.fesa.control.resource.CredentialProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files issue-tracker reports over its REST endpoint using HTTP Basic authentication with the
 * stored repository credentials.
 */
public class LabErrorReportingManager implements AutomaticErrorReportingManager{

    private final static Logger LOGGER = LoggerFactory.getLogger(LabErrorReportingManager.class);

    private String PRODUCT = "FESA";
    private String COMPONENT = "FESA3 Eclipse Plug-in";
    private String VERSION = "Plug-In next release";
    private String SEVERITY = "normal";
    private String PRIORITY = "P4";
    private String PLATFORM = "PC";
    private String OS = "Linux";

    private CredentialProvider credentialProvider;
    private String issueTrackerBaseURL;
    private String issueTrackerRESTURL = "/rest/bug";
    private String issueTrackershowBugURL = "/show_bug.cgi?id=";
    private String JSON_CONTENT_TYPE =  "application/json";

    public void setCredentialProvider(CredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    public void setIssueTrackerBaseURL(String issueTrackerBaseURL) {
        this.issueTrackerBaseURL = issueTrackerBaseURL;
    }



    @Override
    public ErrorReportingUtilities.ReportResult reportNewIssue(String summary, String comment, String priority){
        // Starts as "not submitted". Every exit path, including exceptions, returns this object
        // with the outcome filled in.
        ErrorReportingUtilities.ReportResult returnObject = new ErrorReportingUtilities.ReportResult(false, "");

        try {

            HttpPost post ;
            // Both values must be non-null here, because isEmpty is called on them before any
            // request is sent.
            String password = credentialProvider.getPassword();
            String username = credentialProvider.getUserName();

            if (username.isEmpty() || password.isEmpty()) {
                String message = "Username/password missing in FESA repository preferences.";
                LOGGER.info(message);
                returnObject.setSubmitted(false);
                returnObject.setMessage(message);
                return returnObject;
            }

            CloseableHttpClient client = HttpClientBuilder.create().build();
            post = new HttpPost(issueTrackerBaseURL + issueTrackerRESTURL);
            post.setHeader("Accept", JSON_CONTENT_TYPE);
            post.setHeader("Content-Type", JSON_CONTENT_TYPE);

            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
            // Builds the Basic Authorization header up front instead of waiting for a 401
            // challenge.
            post.addHeader(new BasicScheme().authenticate(creds, post, null));

            String gsonString = generateGSONString(summary, comment);
            LOGGER.trace("Sending POST parameters : " + gsonString);
            post.setEntity(new StringEntity(gsonString));
            CloseableHttpResponse response = client.execute(post);
            int responseCode = response.getStatusLine().getStatusCode();

            // The body is read in full before parsing, because the JSON is needed both for the log
            // and for the error or ID fields.
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuffer result = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            // The response and client are closed only on this normal path; an exception skips
            // these calls.
            response.close();
            client.close();
            LOGGER.trace("Response Code : " +  responseCode);

            Gson gson = new Gson();
            // Parsed before the status check, so a body that is not JSON ends in the catch block
            // with the parser's message.
            ErrorReportingUtilities.ResponseCode rc = gson.fromJson(result.toString(),
                    ErrorReportingUtilities.ResponseCode.class);

            if (responseCode == 200) {
                LOGGER.info(result.toString());
                String resultURL = issueTrackerBaseURL + issueTrackershowBugURL + rc.getID();
                // The message carries an HTML link, so the caller is expected to render it as
                // HTML.
                String resultURLlink = new String("<a href=\"" + resultURL + "\">" + resultURL + "</a>");
                String message = "Report created at "  + resultURLlink;
                LOGGER.info(message);
                returnObject.setSubmitted(true);
                returnObject.setMessage(message);
                return returnObject;
            }
            LOGGER.error(result.toString());

            // Reached for any status other than 200, including other 2xx codes.
            String message = "Error: " + rc.getMessage() + ". " + rc.getDocumentation();
            returnObject.setSubmitted(false);
            returnObject.setMessage(message);
            return returnObject;

        } catch (Exception e) {
            e.printStackTrace();
            returnObject.setSubmitted(false);
            returnObject.setMessage(e.getMessage());
            return returnObject;
        }

    }

    @Override
    public boolean reportNewIssue(String summary, String comment, String priority, String product, String component) {
        ErrorReportingUtilities.ReportResult returnObject = new ErrorReportingUtilities.ReportResult(false, "");

        try {
            String password = credentialProvider.getPassword();
            String username = credentialProvider.getUserName();

            if (username.isEmpty() || password.isEmpty()) {
                String message = "Username/password missing in FESA repository preferences.";
                LOGGER.info(message);
                returnObject.setSubmitted(false);
                returnObject.setMessage(message);
                return false;
            }


            // Basic credentials: "user:pass" as UTF-8 bytes, then Base64-encoded.
            String auth = username + ":" + password;
            byte[] bytes = auth.getBytes("UTF-8");
            String encoding = Base64.getEncoder().encodeToString(bytes);
            URL url = new URL(issueTrackerBaseURL + issueTrackerRESTURL);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // add request header
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Basic " + encoding);
            connection.setRequestProperty("Content-Type", JSON_CONTENT_TYPE);

            // Send post request
            String jsonObject = 	  "{\"summary\": \"" + escapeJson(summary) +
                    "\", \"comment\": \"" + escapeJson(comment) +
                    "\", \"priority\": \"" + escapeJson(priority) +
                    "\", \"severity\": \"" + SEVERITY +
                    "\", \"product\": \"" + escapeJson(product) +
                    "\", \"version\": \"" + VERSION +
                    "\", \"rep_platform\": \"" + PLATFORM +
                    "\", \"component\": \"" + escapeJson(component) +
                    "\", \"op_sys\": \"" + OS +
                    "\", \"assigned_to\": \"" + "issue.owner@fesa-lab.example" + "\"}";

            LOGGER.trace("Sending POST parameters : " + jsonObject);

            /* Send request */
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so non-Latin-1 text in the body is
            // altered.
            wr.writeBytes(jsonObject);
            wr.flush();
            wr.close();

            int responseCode = connection.getResponseCode();
            LOGGER.trace("\nSending 'POST' request to URL : " + url);
            LOGGER.trace("Response Code : " + responseCode);
            LOGGER.trace("Response message : " + connection.getResponseMessage());

            /* Get response */
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;


            while ((inputLine = in.readLine()) != null) {

                LOGGER.trace(inputLine);
            }
            in.close();


            if (responseCode == 200) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Escapes a value for use inside a JSON string literal; null stays null.
    private String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        String quoted = new Gson().toJson(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    private String generateGSONString(String summary, String comment) {

        Gson gson;
        GsonBuilder gsonBuilder = new GsonBuilder();

        gson = gsonBuilder.create();

        // Only summary and comment come from the caller; the priority argument of reportNewIssue
        // is not used here, and PRIORITY is always sent.
        Map<String, String> m = new HashMap<>();

        m.put("summary", summary);
        m.put("comment", comment);
        m.put("priority", PRIORITY);
        m.put("severity", SEVERITY);
        m.put("product", PRODUCT);
        m.put("version", VERSION);
        m.put("rep_platform", PLATFORM);
        m.put("component", COMPONENT);
        m.put("op_sys", OS);


        // Gson's output is post-processed, so the body sent is ASCII only.
        String gsonString = gsonEscape(gson.toJson(m));

        return gsonString;
    }

    // Drops the backslash of escaped newlines, carriage returns and tabs, then
    // removes all non-ASCII characters (accents are stripped after normalization).
    private String gsonEscape(String str) {
        String s = "";
        s = str.replaceAll("\\\\n", "\\n");
        s = s.replaceAll("\\\\r", "\\r");
        s = s.replaceAll("\\\\t", "\\t");
        // NFD splits an accented letter into a base letter plus a combining mark, so removing
        // non-ASCII keeps the base letter: é becomes e.
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[^\\x00-\\x7F]", "");
        return s;
    }

}
