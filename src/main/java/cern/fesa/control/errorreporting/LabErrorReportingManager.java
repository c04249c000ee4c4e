package cern.fesa.control.errorreporting;

import cern.fesa.control.resource.CredentialProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
 * The implementation of the issue tracker automatic error reporting
 * manager.
 */
public class LabErrorReportingManager implements AutomaticErrorReportingManager {

  /**
   * The logging interface.
   */
  private static final Logger LOGGER = LoggerFactory
      .getLogger(LabErrorReportingManager.class);

  /**
   * The PRODUCT name constant.
   */
  private String PRODUCT = "FESA";
  /**
   * The COMPONENT name constant.
   */
  private String COMPONENT = "FESA3 Eclipse Plug-in";
  /**
   * The VERSION value constant.
   */
  private String VERSION = "Plug-In next release";
  /**
   * The SEVERITY value constant.
   */
  private String SEVERITY = "normal";
  /**
   * The PRIORITY value constant.
   */
  private String PRIORITY = "P4";
  /**
   * The PLATFORM constant.
   */
  private String PLATFORM = "PC";
  /**
   * The OS constant.
   */
  private String OS = "Linux";

  /**
   * The credentials associated with the user needed for submitting an error.
   */
  private CredentialProvider credentialProvider;

  /**
   * The base URL of the issue tracker server.
   */
  private String issueTrackerBaseURL;

  /**
   * The service URL for submitting a new error .
   */
  private String issueTrackerRESTURL = "/rest/bug";

  /**
   * The URL mask to create the error report URL.
   */
  private String issueTrackerShowBugURL = "/show_bug.cgi?id=";

  /**
   * The string constant denoting the JSON content type.
   */
  private String JSON_CONTENT_TYPE = "application/json";

  /**
   * Sets the credential provider.
   * @param credentialProvider The credential provider from which to pickup the
   *          user credentials information.
   * 
   */
  public void setCredentialProvider(CredentialProvider credentialProvider) {
    this.credentialProvider = credentialProvider;// Set the credentials
  }

  /**
   * Sets the name of the base URL of the issue tracker.
   * @param issueTrackerBaseURL The name of the base URL pointing to the
   *          issue tracker.
   */
  public void setIssueTrackerBaseURL(String issueTrackerBaseURL) {
    this.issueTrackerBaseURL = issueTrackerBaseURL;// Set the base URL of the
                                                   // tracker
  }

  @Override
  public ErrorReportingUtilities.ReportResult reportNewIssue(String summary,
      String comment, String priority) {

    // This defaults to not submitted with an empty message. Every path below overwrites both
    // fields before returning.
    ErrorReportingUtilities.ReportResult returnObject =
        new ErrorReportingUtilities.ReportResult(false, "");// Create the
                                                            // default return
                                                            // object
    try {
      // Throws if no credential provider was set, or if either value is null. The catch below
      // turns that into a failed result.
      String password = credentialProvider.getPassword();// Get the password
      String username = credentialProvider.getUserName();// and the username
                                                         // from the
                                                         // credential provider

      if (!username.isEmpty() && !password.isEmpty()) {// Only if we have a
                                                    // username and a password

        CloseableHttpClient client = HttpClientBuilder.create().build();// Create
                                                                        // the
                                                                        // HTTP
                                                                        // client

        HttpPost post = new HttpPost(issueTrackerBaseURL + issueTrackerRESTURL);// Create
                                                                                // the
                                                                                // POST
                                                                                // using
                                                                                // the
                                                                                // base
                                                                                // URL
                                                                                // concatenated
                                                                                // with
                                                                                // the
                                                                                // API
                                                                                // URL
        // add request header
        post.setHeader("Accept", JSON_CONTENT_TYPE);// Set the JSON accepted
                                                    // content type
        post.setHeader("Content-Type", JSON_CONTENT_TYPE);// Set the JSON
                                                          // content type

        UsernamePasswordCredentials creds =
            new UsernamePasswordCredentials(username, password);
        // Preemptive Basic authentication: the header is sent with the first request instead of
        // waiting for a challenge.
        post.addHeader(new BasicScheme().authenticate(creds, post, null));// Set
                                                                          // the
                                                                          // basic
                                                                          // authentication

        String gsonString = generateGSONString(summary, comment);// Create the
                                                                // JSON
                                                                // string
        LOGGER.trace("Sending POST parameters : " + gsonString);

        // The JSON has already been reduced to ASCII by gsonEscape, so the entity's default
        // charset cannot alter it.
        post.setEntity(new StringEntity(gsonString));// Set it as entity

        CloseableHttpResponse response = client.execute(post);// Execute the
                                                              // request

        int responseCode = response.getStatusLine().getStatusCode();// Get the
                                                                    // response
                                                                    // code

        BufferedReader rd =
            new BufferedReader(new InputStreamReader(response.getEntity()
                .getContent()));// Read the response into a string
        // Lines are joined without separators. That is harmless for JSON, but line breaks inside
        // the body are lost.
        StringBuffer result = new StringBuffer();
        String line = "";
        while ((line = rd.readLine()) != null) {
          result.append(line);
        }

        // The response and client are closed only on this path. An exception thrown earlier leaves
        // them open.
        response.close();// Close it
        client.close();// Close the client

        LOGGER.trace("Response Code : " + responseCode);

        // The body is parsed before the status is checked, so both the success and error branches
        // can read fields from it.
        Gson gson = new Gson();
        ErrorReportingUtilities.ResponseCode rc =// Get the response string into a a JSON object
            gson.fromJson(result.toString(), ErrorReportingUtilities.ResponseCode.class);

        // Only 200 counts as success. Any other code, including 201, is reported as an error.
        if (responseCode == 200) {// If the result was successful

          LOGGER.info(result.toString());// Log the result

          String resultURL =// Create the URL to access the newly created report
              issueTrackerBaseURL + issueTrackerShowBugURL + rc.getID();
          // The message carries an HTML anchor, so its consumer must render or strip markup.
          String resultURLlink =
              "<a href=\"" + resultURL + "\">" + resultURL + "</a>";

          String message = "Report created at " + resultURLlink;// Create the
                                                                // return
                                                                // message
          LOGGER.info(message);// Log it

          returnObject.setSubmitted(true);// Set the submission state as
                                          // successful
          returnObject.setMessage(message);// Set the return message
          return returnObject;
        } else {
          LOGGER.error(result.toString());

          // Uses the tracker's error message and documentation fields. If either is absent, the
          // text shows "null".
          String message =// Create the error message
              "Error: " + rc.getMessage() + ". " + rc.getDocumentation();

          returnObject.setSubmitted(false);// Set the submission result
          returnObject.setMessage(message);
          return returnObject;// Return the result object
        }
      } else {
        String message =// Generate the error message 
            "Username/password missing in FESA repository preferences.";
        LOGGER.info(message);

        returnObject.setSubmitted(false);// Set the error report submission
                                         // result
        returnObject.setMessage(message);// Set the return message
        return returnObject;// Return the object
      }

    } catch (Exception e) {// Catch all exception

      // Every failure, including network errors and JSON parse errors, ends up as a not-submitted
      // result with the exception message.
      e.printStackTrace();
      returnObject.setSubmitted(false);// Set the result
      returnObject.setMessage(e.getMessage());// Set the message
      return returnObject;// Return the object
    }
  }

  /**
   * Unlike the other overload, this one reports only a boolean, takes the priority, product and
   * component from its caller, and assigns the issue to a fixed owner.
   */
  @Override
  public boolean
      reportNewIssue(
          String summary, String comment, String priority,
          String product, String component) {

    ErrorReportingUtilities.ReportResult returnObject =
        new ErrorReportingUtilities.ReportResult(false, "");// Create a result
                                                            // object
    try {
      String password = credentialProvider.getPassword();// Get the password
      String username = credentialProvider.getUserName();// and the username
                                                         // from the
                                                         // credential provider

      if (!username.isEmpty() && !password.isEmpty()) {// Only if we have a
                                                    // username and a password

        String auth = username + ":" + password;
        // Basic authentication requires base64 of "user:pass". For example, "a:b" encodes to
        // "YWI6Yg==". Using UTF-8 explicitly keeps non-ASCII credentials consistent across
        // platforms.
        byte[] bytes = auth.getBytes("UTF-8");// Get the authentication string
                                              // from username:password
        String encoding = Base64.getEncoder().encodeToString(bytes);// Encode
                                                                    // it as
                                                                    // base64
                                                                    // string

        URL url = new URL(issueTrackerBaseURL + issueTrackerRESTURL);// Create
                                                                     // the URL
                                                                     // to send
                                                                     // the
                                                                     // report
        HttpURLConnection connection =// Try to open a connection
            (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");// It's a "POST"
        connection.setDoOutput(true);// Output will be provided
        connection.setRequestProperty(// Set the authentication
            "Authorization",
            "Basic " + encoding);
        connection.setRequestProperty(// Using a JSON object in UTF-8
            "Content-Type", JSON_CONTENT_TYPE + "; charset=UTF-8");

        // Generate the JSON string that will be sent as POST parameter,
        // letting Gson escape the values
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("summary", summary);
        fields.put("comment", comment);
        fields.put("priority", priority);
        fields.put("severity", SEVERITY);
        fields.put("product", product);
        fields.put("version", VERSION);
        fields.put("rep_platform", PLATFORM);
        fields.put("component", component);
        fields.put("op_sys", OS);
        fields.put("assigned_to", "issue.owner@tracker.example");
        // serializeNulls makes a null argument appear as an explicit JSON null instead of dropping
        // the key. Unlike generateGSONString, the output is not reduced to ASCII here.
        String jsonObject = new GsonBuilder().serializeNulls().create().toJson(fields);
        LOGGER.trace("Sending POST parameters : " + jsonObject);

        connection.setDoOutput(true);// Once again set the output parameter
                                     // (may be no needed)
        DataOutputStream wr =
            new DataOutputStream(connection.getOutputStream());// Create a
                                                               // data stream
                                                               // for writing
        wr.write(jsonObject.getBytes(StandardCharsets.UTF_8));// Write the generated JSON object
        wr.flush();
        wr.close();// Flush and close

        // Calling getResponseCode sends the request, so the body must be fully written and closed
        // before this point.
        int responseCode = connection.getResponseCode();// Get the response
                                                        // code
        LOGGER.trace("\nSending 'POST' request to URL : " + url);
        LOGGER.trace("Response Code : " + responseCode);

        LOGGER
        .trace("Response message : " + connection.getResponseMessage());

        // getInputStream throws for error status codes, so a non-2xx response ends in the catch
        // and returns false without this body being read.
        BufferedReader in =// Read the response (stream into a string)
            new BufferedReader(new InputStreamReader(
                connection.getInputStream()));
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
          LOGGER.trace(inputLine);
        }
        in.close();

        if (responseCode == 200) {
          return true;
        } else {
          return false;
        }

      } else {
        String message =
            "Username/password missing in FESA repository preferences.";
        LOGGER.info(message);

        // returnObject is filled in but never returned. Callers of this overload only see false.
        returnObject.setSubmitted(false);
        returnObject.setMessage(message);

        return false;
      }
    } catch (Exception e) {

      e.printStackTrace();
      return false;
    }
  }

  /**
   * Creates the JSON string object from the given summary and comment.
   * @param summary The summary that will be part of the error report.
   * @param comment The comment that will be send part of the error report.
   * @return The JSON string object with the summary and comments set.
   */
  private String generateGSONString(String summary, String comment) {

    Gson gson = new GsonBuilder().create();
    Map<String, String> m = new HashMap<String, String>();// Create a key/value
                                                          // store

    m.put("summary", summary);// Set the summary
    m.put("comment", comment);// Set the comment

    m.put("priority", PRIORITY);

    m.put("severity", SEVERITY);

    m.put("product", PRODUCT);

    m.put("version", VERSION);

    m.put("rep_platform", PLATFORM);

    m.put("component", COMPONENT);

    m.put("op_sys", OS);

    // Gson has already escaped control characters. gsonEscape then strips anything non-ASCII from
    // the whole JSON text.
    return gsonEscape(gson.toJson(m));// JSONize it and strip all
                                      // non-ASCII characters
  }

  /**
   * Rewrites escape sequences and removes non-ASCII characters from the given
   * string.
   * @param str The string to escape.
   * @return The escaped string.
   */
  private String gsonEscape(String str) {

    // The regex matches a backslash followed by n, and the replacement writes the same escape
    // again, so an escaped newline reaches the tracker as such. The two lines below do the same
    // for "r" and "t".
    String s = str.replaceAll("\\\\n", "\\\\n");// Replace the new line
    s = s.replaceAll("\\\\r", "\\\\r");// Replace the carriage return

    s = s.replaceAll("\\\\t", "\\\\t");// Replace the tabs

    // NFD splits accented letters into a base letter plus a combining mark. The mark is then
    // removed as non-ASCII, so "é" becomes "e" instead of disappearing entirely.
    s = Normalizer.normalize(s, Normalizer.Form.NFD);// Decompose accented
                                                     // characters

    s = s.replaceAll("[^\\x00-\\x7F]", "");// Remove all non-ASCII characters

    return s;
  }

}
