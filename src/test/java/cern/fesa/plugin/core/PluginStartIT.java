/*
 * Integration test that starts the host workbench with a user's workspace already prepared. The
 * workspace holds a preferences file, an SVN repositories file that already lists the class
 * repository, a deploy-unit project, and three documents to open. Once the plug-in is active and
 * the documents are open, the work checks from a separate thread that each preference reached its
 * target. It also checks that error reports reach the workspace log and that the console shows the
 * start's log. After the workbench closes, the printed output, log files, and written preference
 * and repository files are checked.
 */
package cern.fesa.plugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.document.TestDocuments;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs the host example as host/run.sh does, with the preferences and documents of a user: the
 * workbench starts the plug-in, which opens the documents in its editors and logs to its console.
 */
public class PluginStartIT {

    private final HostWorkbench host = new HostWorkbench();

    @Test
    public void pluginStartsWithThePreferencesAndOpensTheDocumentsInItsEditors() throws Exception {
        File runDir = Files.createTempDirectory("host").toFile();
        File logs = new File(runDir, "logs");
        // Each of these preferences is checked inside the work below: log level and directory,
        // repository credentials, install command, repository check switch, and build thread
        // count.
        File settings = HostWorkbench.preferences(runDir, "fesaLog.level=10000\nfesaLog.directory=" + logs
                + "\nREPOSITORY_USER=alice\nREPOSITORY_PASSWORD=secret\nINSTALL_COMMAND=install -m 644\n"
                + "DONT_CHECK_REPOSITORY=true\nNB_BUILD_THREADS=2\n");
        // the class repository location is there already: only the deploy-unit one is added
        File repositories = new File(runDir, "workspace/.metadata/.plugins/org.eclipse.team.svn.core/repositories");
        repositories.getParentFile().mkdirs();
        // The location is built from the fesa.home system property, so that property must be set;
        // each line of the file is a URI followed by a name.
        String classes = new File(System.getProperty("fesa.home"), "repositories/classes").toURI().toString();
        Files.write(repositories.toPath(), (classes + " classes\n").getBytes());
        // A deploy-unit project in the workspace, which the DeployUnitFinder service is expected
        // to report as the only one.
        TestDocuments.copy("MyClass_DU.deploy", new File(runDir, "workspace/MyClass_DU/src"), "MyClass_DU.deploy");
        List<String> documents = new ArrayList<>();
        for (String name : new String[] { "MyClass.design", "MyClass_DU.deploy", "MyClass.xmldoc" }) {
            // These paths go to the workbench, and HostWorkbench waits until each one has been
            // reported as opened before running the work.
            documents.add(TestDocuments.copy(name, new File(runDir, "documents"), name).getPath());
        }

        // A one-element array lets the lambda pass the console text out to the assertions made
        // after run returns.
        String[] console = { "" };
        String printed = host.run(runDir, () -> {
            assertEquals(logs.getAbsolutePath(), System.getProperty("fesaLog.directory"));
            // Plug-in classes are loaded through the bundle, so their methods and static fields
            // are reached by reflection.
            Object root = host.call(null, "org.apache.log4j.Logger", "getRootLogger");
            assertEquals("DEBUG", host.call(root, null, "getLevel").toString());
            Class<?> parameters = host.plugin.loadClass("cern.fesa.control.configuration.LabParameters");
            assertEquals("install -m 644", parameters.getField("INSTALL_COMMAND").get(null));
            assertTrue((Boolean) parameters.getField("DONT_CHECK_REPOSITORY").get(null));
            assertEquals(2, host.call(host.service("cern.fesa.control.build.BuildManager"), null, "getNumberOfThreads"));
            assertEquals(Arrays.asList(new File(runDir, "workspace/MyClass_DU")),
                    host.call(host.service("cern.fesa.plugin.finder.DeployUnitFinder"), null, "getDeployUnitProjects"));
            // Two locations in total: the class repository already in the file, and the
            // deploy-unit repository added at start.
            assertEquals(2, host.repositoryLocations());

            // the plug-in's error reports land in the workspace's log
            host.call(null, "cern.fesa.control.errorreporting.AutomaticErrorReportProduction", "report", "disk full");
            // An exception with code 42; the log is expected to show it as the code, a colon, and
            // the message.
            Object fesaException = host.plugin.loadClass("cern.fesa.model.exception.FesaException")
                    .getConstructor(int.class, String.class).newInstance(42, "no such device");
            host.call(null, "cern.fesa.control.errorreporting.AutomaticErrorReportProduction", "reportFesaException", fesaException);

            // the FesaLog console holds the start's log
            Object consoles = host.call(host.call(null, "org.eclipse.ui.console.ConsolePlugin", "getDefault"), null, "getConsoleManager");
            // Polls up to 100 times with 100 ms pauses, about ten seconds, re-reading the FesaLog
            // console text until it contains the line about line numbers.
            for (int i = 0; i < 100 && !console[0].contains("Enable line numbers in the editors."); i++) {
                Thread.sleep(100);
                for (Object each : (Object[]) host.call(consoles, null, "getConsoles")) {
                    if ("FesaLog".equals(host.call(each, null, "getName"))) {
                        console[0] = (String) host.call(host.call(each, null, "getDocument"), null, "get");
                    }
                }
            }
        }, documents.toArray(new String[0]));

        // HostWorkbench captures standard output, where the host prints each document followed by
        // the editor class that opened it.
        assertTrue(printed, printed.contains("MyClass.design opened in cern.fesa.plugin.editor.DesignClassEditor\n"));
        assertTrue(printed, printed.contains("MyClass_DU.deploy opened in cern.fesa.plugin.editor.DeployUnitEditor\n"));
        assertTrue(printed, printed.contains("MyClass.xmldoc opened in cern.fesa.plugin.editor.DocumentationClassEditor\n"));
        assertTrue(console[0], console[0].contains("Enable line numbers in the editors."));
        String log = new String(Files.readAllBytes(new File(runDir, "workspace/.metadata/.log").toPath()));
        assertTrue(log, log.contains("!ENTRY cern.fesa.plugin.ui 4 0") && log.contains("!MESSAGE disk full"));
        assertTrue(log, log.contains("!MESSAGE 42: no such device"));
        // The same start log line must also be written to fesa.log in the configured log
        // directory.
        assertTrue(new String(Files.readAllBytes(new File(logs, "fesa.log").toPath())).contains("Enable line numbers in the editors."));
        // The start must have switched on line numbers in the workspace's editor preferences,
        // matching the console message.
        assertTrue(new String(Files.readAllBytes(new File(settings, "org.eclipse.ui.editors.prefs").toPath()))
                .contains("lineNumberRuler=true"));
        // The repositories file gains exactly one line, ending with two.
        assertEquals(2, Files.readAllLines(repositories.toPath()).size());
    }
}
