/*
 * Checks that the error-reporting manager files issues with a local issue-tracker server, which
 * each test starts in setUp and stops in tearDown. Every manager comes from one helper that points
 * it at that server and gives it fixed credentials. Each test then checks both what the manager
 * returns and what the server recorded, using the server's request count to tell whether a call
 * reached it at all.
 */
package cern.fesa.control.errorreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.resource.CredentialProviderMock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tracker.IssueTrackerServer;

public class LabErrorReportingManagerTest {

    private IssueTrackerServer tracker;

    @Before
    public void setUp() throws Exception {
        // The test never fixes an address; managers get the server's real one through getBaseUrl.
        tracker = new IssueTrackerServer(0);
    }

    @After
    public void tearDown() {
        // setUp builds a new server for each test, so issue lists and request counts such as the
        // zero checked below never carry over between tests.
        tracker.stop();
    }

    private LabErrorReportingManager manager(String user, String password) {
        LabErrorReportingManager manager = new LabErrorReportingManager();
        manager.setIssueTrackerBaseURL(tracker.getBaseUrl());
        // Only the user name and password are overridden, so each manager logs in with exactly the
        // strings passed to the helper.
        manager.setCredentialProvider(new CredentialProviderMock() {
            @Override
            public String getUserName() {
                return user;
            }

            @Override
            public String getPassword() {
                return password;
            }
        });
        return manager;
    }

    @Test
    public void reportsAreCreatedAndLinked() {
        // The three-argument overload returns a ReportResult. Its description holds a newline, a
        // carriage return and a tab, so that the checks below can prove they reach the tracker
        // unchanged.
        ErrorReportingUtilities.ReportResult result = manager("alice", "secret").reportNewIssue("Crash", "fails.\nSteps:\r\n\tthen Save", "P2");
        assertTrue(result.getMessage(), result.isSubmitted());
        // The message carries a link to issue 1 on this server, closed by a quote, so it is
        // expected inside an attribute value.
        assertTrue(result.getMessage(), result.getMessage().contains(tracker.getBaseUrl() + "/show_bug.cgi?id=1\""));
        // The three-argument form files the issue under a component it sets itself.
        assertEquals("FESA3 Eclipse Plug-in", tracker.getIssues().get(0).get("component").getAsString());
        assertEquals("fails.\nSteps:\r\n\tthen Save", tracker.getIssues().get(0).get("comment").getAsString());

        // The five-argument form names product and component and returns a plain boolean; the
        // non-ASCII summary must arrive intact.
        assertTrue(manager("alice", "secret").reportNewIssue("Druck zu groß", "again", "P1", "FESA", "Editor"));
        assertEquals("P1", tracker.getIssues().get(1).get("priority").getAsString());
        assertEquals("Druck zu groß", tracker.getIssues().get(1).get("summary").getAsString());
    }

    @Test
    public void emptyCredentialsAreRefusedWithoutARequest() {
        ErrorReportingUtilities.ReportResult result = manager("", "").reportNewIssue("Crash", "on save", "P2");
        assertFalse(result.isSubmitted());
        assertEquals("Username/password missing in FESA repository preferences.", result.getMessage());
        assertFalse(manager("alice", "").reportNewIssue("Crash", "", "P1", "FESA", "Editor"));
        // Both calls are refused before any request, even the one with a user name but an empty
        // password.
        assertEquals(0, tracker.getRequests());
    }

    @Test
    public void errorAnswersAreNotSubmitted() {
        ErrorReportingUtilities.ReportResult result = manager("alice", "secret").reportNewIssue("", "no summary", "P2");
        assertFalse(result.isSubmitted());
        // The server's error text is passed on after an "Error: " prefix, and isSubmitted is
        // false.
        assertEquals("Error: A report needs a summary. See the tracker's REST documentation", result.getMessage());
        assertFalse(manager("alice", "secret").reportNewIssue("", "no summary", "P1", "FESA", "Editor"));
        // Unlike empty credentials, an empty summary is sent, so both calls count as requests.
        assertEquals(2, tracker.getRequests());
    }
}
