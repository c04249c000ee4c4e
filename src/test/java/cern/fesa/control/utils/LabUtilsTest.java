/*
 * Tests LabUtils helpers for files, FEC version records, conditions and document states. setUp
 * gives each test a temporary folder, sets the install command to mode 664 and empties the
 * conditions store named by the CONDITIONS_STORE environment variable. tearDown removes what
 * FixedPaths created under fixed absolute paths, then the temporary folder. The conditions test
 * relies on the store's state carrying over from one call to the next: listing, insert, update and
 * download.
 */
package cern.fesa.control.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.deploymentSystem.FixedPaths;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.exception.FesaException;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LabUtilsTest {

    private final FixedPaths fixedPaths = new FixedPaths();
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("lab").toFile();
        // A static setting reset before every test; copies through install therefore end up
        // rw-rw-r--.
        LabParameters.INSTALL_COMMAND = "install -m 664";
        // Emptying the store means no condition file is listed at the start, which the first
        // checks of the conditions test need.
        FileUtils.deleteDirectory(new File(System.getenv("CONDITIONS_STORE")));
    }

    @After
    public void tearDown() throws Exception {
        // Removes only the top folders that FixedPaths had to create, leaving folders that already
        // existed.
        fixedPaths.tidy();
        FileUtils.deleteDirectory(dir);
    }

    @Test
    public void filesDirectoriesAndLinks() throws Exception {
        File source = new File(dir, "a.cfg");
        Files.write(source.toPath(), "a".getBytes());
        File target = LabUtils.createDirectory(new File(dir, "target").getPath());
        assertTrue(target.isDirectory());
        // Directories are created with mode rwxrwxr-x.
        assertEquals("rwxrwxr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(target.toPath())));
        LabUtils.copyFile(source.getPath(), target.getPath());
        // The copy goes through the install command set in setUp, hence mode 664.
        assertEquals("rw-rw-r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(target, "a.cfg").toPath())));
        assertTrue(LabUtils.createDirectoryRecursively(dir + "/r1/r2").isDirectory());
        assertTrue(LabUtils.createDirectoryRecursivelyWithInstall(dir + "/s1/s2").isDirectory());
        File other = new File(dir, "b.txt");
        Files.write(other.toPath(), "b".getBytes());
        LabUtils.copyFiles(new File[] { source, other }, new File(dir, "s1/s2"));
        assertEquals("[a.cfg, b.txt]", new java.util.TreeSet<>(Arrays.asList(new File(dir, "s1/s2").list())).toString());
        // A failed delivery shows a hint dialog, so the closer must be running before the failing
        // copy.
        closeHint();
        try {
            // install cannot copy into a folder that doesn't exist, and this surfaces as a
            // FesaException.
            LabUtils.copyFiles(new File[] { source }, new File(dir, "missing/s3"));
            fail("install cannot copy into a missing directory");
        } catch (FesaException expected) {
            // expected
        }

        LabUtils.createSymbolicLink(dir.getPath(), "a.cfg", "link");
        // The link holds the relative name a.cfg, not an absolute path.
        assertEquals("a.cfg", Files.readSymbolicLink(new File(dir, "link").toPath()).toString());
        LabUtils.removeSymbolicLink(dir.getPath(), "link");
        assertFalse(Files.exists(new File(dir, "link").toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));

        LabUtils.makeFileExecutable(other.getPath(), "+x");
        // The mode may change only after the call returns, so the test polls up to 50 times at 100
        // ms.
        for (int i = 0; i < 50 && !other.canExecute(); i++) {
            Thread.sleep(100);
        }
        assertTrue(other.canExecute());
    }

    /** Closes the hint dialog of a failed delivery as soon as it shows. */
    private static void closeHint() {
        // Polls up to 300 times at 100 ms, about 30 seconds, disposes the first showing window on
        // the event thread and stops; it also stops when interrupted. As a daemon it never keeps
        // the JVM alive.
        Thread closer = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing()) {
                        SwingUtilities.invokeLater(window::dispose);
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
        closer.setDaemon(true);
        closer.start();
    }

    @Test
    public void fecVersionsFileGetsARecordPerDeployment() throws Exception {
        // An absolute path under /common; FixedPaths records the top folder it had to create so
        // tearDown can remove it.
        fixedPaths.folder("/common/export/fesa/local/fec01");
        FesaDocument du = TestDocuments.inProject("MyClass_DU.deploy");
        new LabUtils().editFECversionsTextFile(du, "x86_64", "fec01");
        new LabUtils().editFECversionsTextFile(du, "x86_64", "fec01");
        String versions = new String(Files.readAllBytes(new File("/common/export/fesa/local/fec01/FESA_software.versions").toPath()));
        // Each call appends one record closed by a dashed line, so two calls give two separators,
        // counted as parts minus one.
        assertEquals(2, versions.split("-----------------------------------").length - 1);
        // Each record names the deploy unit and its version, the FESA framework version and the
        // document state.
        assertTrue(versions, versions.contains("\tMyClass_DU (1.0.0), FESA FWK: 7.0.0, development"));
        assertTrue(versions, versions.contains("\tincluded class(es): class-name (0.0.0), "));
    }

    @Test
    public void conditionsGoThroughTheConditionsLoader() throws Exception {
        FesaDocument design = TestDocuments.inProject("MyClass.design");
        File conditions = new File(design.getProjectPath(), "src/MyClass.xml");
        File store = new File(System.getenv("CONDITIONS_STORE"));
        store.mkdirs();
        // A stored name that only begins with MyClass; checkConditionXML still gives false, so it
        // is not taken for MyClass's conditions.
        Files.write(new File(store, "MyClassic.xml").toPath(), "<facilityConditions/>".getBytes());
        assertFalse(LabUtils.checkConditionXML(design));
        // The first call writes src/MyClass.xml with the facility name; the second gives false
        // because the file now exists.
        assertTrue(LabUtils.generateConditionXML(design));
        assertTrue(new String(Files.readAllBytes(conditions.toPath())).contains("<facilityName>MyClass</facilityName>"));
        assertFalse(LabUtils.generateConditionXML(design));

        // Nothing is stored for MyClass yet, so the check and the update both give false.
        assertFalse(LabUtils.checkConditionsForClassInDatabase(design));
        assertFalse(LabUtils.updateConditionXMLinDatabase(design));
        // Insert succeeds once and gives false the second time, when the conditions are already
        // stored.
        assertTrue(LabUtils.insertConditionXMLintoDatabase(design));
        assertFalse(LabUtils.insertConditionXMLintoDatabase(design));
        Files.write(conditions.toPath(), "<facilityConditions><condition name=\"OK\"/><condition name=\"BAD\"/></facilityConditions>".getBytes());
        // After the file is edited to hold OK and BAD, update succeeds and the check finds the
        // stored conditions.
        assertTrue(LabUtils.updateConditionXMLinDatabase(design));
        assertTrue(LabUtils.checkConditionsForClassInDatabase(design));

        // a workspace without the file downloads the stored conditions
        conditions.delete();
        // With the local file gone, generating downloads the stored version, which holds BAD.
        assertTrue(LabUtils.generateConditionXML(design));
        assertTrue(new String(Files.readAllBytes(conditions.toPath())).contains("name=\"BAD\""));

        File tools = fixedPaths.folder("/opt/fesa/tools/conditions");
        Files.copy(new File("stubs/conditions/generateConditionHeader.sh").toPath(), new File(tools, "generateConditionHeader.sh").toPath());
        // The stub script is made executable so that generateConditionHeader can run it.
        new File(tools, "generateConditionHeader.sh").setExecutable(true);
        assertFalse(LabUtils.checkConditionHeader(design));
        assertTrue(LabUtils.generateConditionHeader(design));
        assertTrue(LabUtils.checkConditionHeader(design));
        // The header under src/MyClass/Common gets a define for BAD, prefixed with the upper-cased
        // class name.
        assertTrue(new String(Files.readAllBytes(new File(design.getProjectPath(), "src/MyClass/Common/MyClassmsg.h").toPath()))
                .contains("#define MYCLASS_BAD 1"));

        // listed, but the download fails: nothing is written
        conditions.delete();
        new File(store, "MyClass.xml").delete();
        // A folder in place of the stored file keeps MyClass listed but makes the download fail.
        new File(store, "MyClass.xml").mkdir();
        assertFalse(LabUtils.generateConditionXML(design));
        assertFalse(conditions.exists());
    }

    @Test
    public void statesOfDocumentsAndOfTheDeployUnitOfAnInstance() throws Exception {
        File workspace = Files.createTempDirectory("ws").toFile();
        FesaDocument du = TestDocuments.copy("MyClass_DU.deploy", new File(workspace, "MyClass_DU/src"), "MyClass_DU.deploy");
        FesaDocument instance = TestDocuments.copy("MyClass_DU.instance", new File(workspace, "MyClass_DU/src/test/fec01"),
                "MyClass_DU.instance");
        assertEquals("development", LabUtils.determineFESADocumentState(du));
        // The design in the test project is operational while the copied deploy unit is
        // development.
        assertEquals("operational", LabUtils.determineFESADocumentState(TestDocuments.inProject("MyClass.design")));
        Files.write(du.toPath(), new String(Files.readAllBytes(du.toPath())).replace(">development<", ">operational<").getBytes());
        // After its deploy unit is switched to operational, an instance reports operational both
        // through its deploy unit and as a document.
        assertEquals("operational", LabUtils.determineFESADUState(instance));
        assertEquals("operational", LabUtils.determineFESADocumentState(instance));
        du.delete();
        // With the deploy unit deleted, the instance's deploy-unit state falls back to
        // development.
        assertEquals("development", LabUtils.determineFESADUState(instance));
    }
}
