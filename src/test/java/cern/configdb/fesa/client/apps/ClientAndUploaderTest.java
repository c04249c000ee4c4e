/*
 * Tests FesaDataManagementClient and the DocumentUploader command-line tool against the DEV_GSI
 * and TEST_GSI environments. The instance helper makes variants of a stored test instance document
 * by swapping its server and FEC text nodes. Server names built from System.nanoTime keep each run
 * apart from units stored by earlier runs. The choose helper starts a background thread that waits
 * for a visible Swing JFileChooser and approves a given file, so the uploader's main can be driven
 * without a user.
 */
package cern.configdb.fesa.client.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import cern.configdb.fesa.client.FesaDataManagementClient.InsertionMode;
import cern.fesa.model.document.TestDocuments;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ClientAndUploaderTest {

    /**
     * Replaces the text nodes >MyClass_DU_S< and >fec01<. For example, instance("server7",
     * "fec02") yields the same document with server7 and fec02 in those places.
     */
    private static String instance(String server, String fec) throws Exception {
        return TestDocuments.read("MyClass_DU.instance").replace(">MyClass_DU_S<", ">" + server + "<")
                .replace(">fec01<", ">" + fec + "<");
    }

    @Test
    public void clientStoresAndExtractsPerEnvironment() throws Exception {
        FesaDataManagementClient dev = FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI);
        // Asking twice for one environment must give the same object; a different environment must
        // give a different one.
        assertSame(dev, FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI));
        FesaDataManagementClient test = FesaDataManagementClient.getInstance(DbEnvironment.TEST_GSI);
        assertNotSame(dev, test);

        String server = "server" + System.nanoTime();
        dev.insertInstantiationUnit(instance(server, "fec01"), "tester");
        assertEquals(instance(server, "fec01"), dev.extractInstantiationUnit("MyClass_DU", server));
        // A unit stored in DEV_GSI is not visible in TEST_GSI, where extraction returns null.
        assertEquals(null, test.extractInstantiationUnit("MyClass_DU", server));
        try {
            // The server now already has a unit, so NORMAL mode is expected to refuse it with
            // IllegalStateException.
            dev.insertInstantiationUnit(instance(server, "fec02"), "tester", InsertionMode.NORMAL);
            fail("NORMAL does not replace");
        } catch (IllegalStateException expected) {
            // expected
        }
        // WIPE mode replaces the stored unit, so the fec02 variant is read back.
        dev.insertInstantiationUnit(instance(server, "fec02"), "tester", InsertionMode.WIPE);
        assertEquals(instance(server, "fec02"), dev.extractInstantiationUnit("MyClass_DU", server));

        try {
            dev.insertInstantiationUnit(instance(server, "fec03"), "tester", null);
            fail("a null mode is refused");
        } catch (IllegalArgumentException expected) {
            // expected
        }
        try {
            // A null environment is expected to throw IllegalArgumentException, not to return a
            // client.
            FesaDataManagementClient.getInstance(null);
            fail("a null environment is refused");
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    /** Chooses the file in the uploader's file chooser as soon as it shows. */
    private static void choose(File file) {
        Thread chooser = new Thread(() -> {
            // Polls up to 300 times at 100 ms, about 30 seconds, then gives up without any error.
            for (int i = 0; i < 300; i++) {
                for (Window window : Window.getWindows()) {
                    // Only windows that are showing are searched, so hidden or disposed windows
                    // are skipped.
                    JFileChooser fileChooser = window.isShowing() ? find(window) : null;
                    if (fileChooser != null) {
                        // The chooser is a Swing component, so the selection and approval are
                        // posted to the Swing event thread.
                        SwingUtilities.invokeLater(() -> {
                            fileChooser.setSelectedFile(file);
                            fileChooser.approveSelection();
                        });
                        // The thread stops after the first chooser it finds, so each upload needs
                        // its own choose call.
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, a thread that is still polling does not keep the JVM alive after the tests.
        chooser.setDaemon(true);
        chooser.start();
    }

    /**
     * Depth-first search of the component tree; returns the first JFileChooser found, or null.
     */
    private static JFileChooser find(Component component) {
        if (component instanceof JFileChooser) {
            return (JFileChooser) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                JFileChooser found = find(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void uploaderSendsTheChosenDocument() throws Exception {
        File dir = Files.createTempDirectory("upload").toFile();
        String server = "server" + System.nanoTime();
        File instance = new File(dir, "fec09.instance");
        Files.write(instance.toPath(), instance(server, "fec09").getBytes());
        File text = new File(dir, "notes.txt");
        Files.write(text.toPath(), "notes".getBytes());

        try {
            // One argument is expected to be too few and to throw IllegalArgumentException.
            DocumentUploader.main(new String[] { "x86_64" });
            fail("missing arguments are refused");
        } catch (IllegalArgumentException expected) {
            // expected
        }

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured here so the uploader's messages can be checked, and it is
        // restored in the finally block even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            // The chooser thread starts before main so it is already polling when the file chooser
            // appears.
            choose(instance);
            DocumentUploader.main(new String[] { "x86_64", "fec09" });
            choose(text);
            // The second upload chooses a .txt file, which the assertions below expect to be
            // refused with a message rather than stored.
            DocumentUploader.main(new String[] { "x86_64", "fec09" });
        } finally {
            System.setOut(out);
        }
        // The instance file chosen in the first upload must be readable from DEV_GSI under
        // MyClass_DU and its unique server.
        assertEquals(instance(server, "fec09"),
                FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI).extractInstantiationUnit("MyClass_DU", server));
        assertTrue(printed.toString(), printed.toString().contains("Inserting an instance file"));
        assertTrue(printed.toString(), printed.toString().contains("Unsupported document type (extension .txt)"));
    }
}
